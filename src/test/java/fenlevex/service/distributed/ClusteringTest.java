/*
 * Runs a two-node cluster. Before the tests it starts a second JVM that runs CoreApplication
 * console on the same cluster config and captures that JVM's output into other. It then starts the
 * application in this JVM and waits until both sides report two nodes. The tests raise events, run
 * ClusteringJobs through the ClusteringProcessor and start extra ClusteringService instances. They
 * wait through waitFor on conditions that other threads change, and statusChanges records each
 * status change event as VMID and size. stop shuts down this application and kills the child
 * process.
 */
package fenlevex.service.distributed;

import static org.junit.Assert.*;

import fenlevex.CoreApplication;
import fenlevex.service.event.EventObject;
import fenlevex.service.event.listener.AbstractFrameworkEventListener;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** This JVM and a second one started on src/test/resources/cluster form a cluster of two. */
public class ClusteringTest {

	private static final String CONFIG = "src/test/resources/cluster/config.xml";

	/**
	 * A StringBuffer, because the reader thread appends to it while test threads read it.
	 */
	private static final StringBuffer other = new StringBuffer();

	/**
	 * A copy-on-write list, because the event callback adds to it from a different thread than the
	 * one that checks it.
	 */
	private static final List<String> statusChanges = new CopyOnWriteArrayList<String>();

	private static Process node;

	private static CoreApplication app;

	/**
	 * A job that answers rank/size on each node it runs on. results collects what receiveResult
	 * gets, so with two nodes it ends up holding 0/2 and 1/2.
	 */
	public static class RankJob implements ClusteringJob {
		final List<String> results = new CopyOnWriteArrayList<String>();

		String id = "rank";

		/**
		 * Milliseconds that process waits before answering, so that jobs run at the same time
		 * overlap.
		 */
		long sleep;

		public String getId() {
			return id;
		}

		public void init() {
		}

		public Object process(ClusteringInfo info) {
			try {
				Thread.sleep(sleep);
			} catch (InterruptedException e) {
			}
			return info.getRank() + "/" + info.getSize();
		}

		public void receiveResult(ClusteringInfo info, Object result) {
			results.add((String) result);
		}
	}

	private static void listen(String scope, Consumer<EventObject> got) {
		AbstractFrameworkEventListener l = new AbstractFrameworkEventListener() {
			public void raiseEvent(String eventName, EventObject event) {
				got.accept(event);
			}
		};
		// Only events whose name falls within this scope reach the listener.
		l.setEventScopes(scope);
		app.getFrameworkEventManager().registFrameworkEventListener(l);
	}

	private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		boolean ok = false;
		// Polls every 50 ms up to 600 times, about 30 seconds, and stops early once done is true.
		for (int i = 0; i < 600 && !(ok = done.getAsBoolean()); i++)
			Thread.sleep(50);
		assertTrue(what + ", status changes " + statusChanges + ", other node:\n" + other, ok);
	}

	@BeforeClass
	public static void startTwoNodes() throws Exception {
		// Uses the same java binary and class path as this JVM, so the child runs the same code.
		// The config path is passed as a system property, and stderr is merged into the stream
		// read below.
		node = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-DFENLEVEX_CONFIG_FILE=" + CONFIG, "fenlevex.CoreApplication", "console").redirectErrorStream(true).start();
		new Thread(() -> {
			try (InputStream in = node.getInputStream()) {
				// Reads the child's output until the stream ends, appending each byte as a char.
				for (int c; (c = in.read()) >= 0;)
					other.append((char) c);
			} catch (Exception e) {
			}
		}).start();
		// The absolute path of the same config the child uses.
		app = CoreApplication.getInstance(new File(CONFIG).getAbsolutePath());
		app.startup();
		// The listener is registered after startup, so it sees only the status changes that happen
		// from here on.
		listen("cf:clusteringStatusChange", e -> {
			ClusteringInfo info = (ClusteringInfo) e.get("cf.df");
			statusChanges.add(info.getVMID() + " " + info.getSize());
		});
		ClusteringService cs = (ClusteringService) app.getBean("fenlevex.clusteringService");
		waitFor("two nodes here", () -> cs.getClusteringInfo() != null && cs.getClusteringInfo().getSize() == 2);
		// The child's log must also show a [+] line ending in 2 : 1 before the tests start.
		waitFor("two nodes there", () -> other.toString().matches("(?s).*\\[\\+\\] \\S+ 2 : 1.*"));
	}

	@AfterClass
	public static void stop() throws Exception {
		if (app != null)
			app.shutdown();
		if (node != null)
			node.destroyForcibly().waitFor();
	}

	@Test
	public void statusNodesSeeEachOtherAndDrop() throws Exception {
		ClusteringService[] nodes = new ClusteringService[3];
		for (int i = 0; i < 3; i++) {
			nodes[i] = new ClusteringService();
			// Each service gets its own VMID, n0:0 to n2:2, and all three use the same multicast
			// URI.
			nodes[i].setVmId("n" + i + ":" + i);
			nodes[i].setClusteringMulticastUri("udp://239.1.1.1:17781");
			nodes[i].start();
		}
		try {
			waitFor("three nodes", () -> {
				for (ClusteringService n : nodes)
					if (n.getClusteringInfo() == null || n.getClusteringInfo().getSize() != 3)
						return false;
				return true;
			});
			for (int i = 0; i < 3; i++)
				assertEquals(i, nodes[i].getClusteringInfo().getRank());
			assertEquals("RUNNING", nodes[2].getStatusText());
			nodes[2].stop();
			assertEquals("STOP", nodes[2].getStatusText());
			waitFor("n2 dropped", () -> nodes[0].getClusteringInfo().getSize() == 2 && nodes[1].getClusteringInfo().getSize() == 2);
			// Entries are VMID and size, so n0:0 2 means n0 reported the cluster shrinking to two.
			waitFor("status change", () -> statusChanges.contains("n0:0 2") && statusChanges.contains("n1:1 2"));
		} finally {
			// Stops all three services, including n2 a second time.
			for (ClusteringService n : nodes)
				n.stop();
		}
	}

	@Test
	public void eventReachesEveryNode() throws Exception {
		List<EventObject> got = new CopyOnWriteArrayList<EventObject>();
		listen("test:hello", got::add);
		EventObject event = new EventObject();
		// The pid makes the text unique to this run, so the search in the child's log can match
		// only this event.
		event.put("cf.df", "hello " + ProcessHandle.current().pid());
		app.getFrameworkEventManager().raiseEvent("test:hello", event);
		waitFor("event back here", () -> got.size() == 1);
		assertEquals("RUNNING", ((ClusteringEventService) app.getBean("fenlevex.clusteringEventService")).getStatusText());
		EventObject back = got.get(0);
		// The event that comes back is a different object, marked local and not propagating, but
		// it carries the same cf.df value.
		assertNotSame(event, back);
		assertFalse(back.isPropagation());
		assertTrue(back.isLocalEvent());
		assertEquals(event.get("cf.df"), back.get("cf.df"));
		waitFor("logged there", () -> other.indexOf("receive java.lang.String " + event.get("cf.df")) >= 0);
	}

	@Test
	public void jobRunsOnEveryNode() throws Exception {
		ClusteringProcessor processor = (ClusteringProcessor) app.getBean("fenlevex.clusteringProcessor");
		RankJob job = new RankJob();
		long t = System.currentTimeMillis();
		// process blocks until the results arrive or 20 s pass, so returning sooner means both
		// nodes answered.
		processor.process(job, 20000);
		assertTrue(System.currentTimeMillis() - t < 20000);
		List<String> results = new ArrayList<String>(job.results);
		Collections.sort(results);
		// One result per node, sorted: ranks 0 and 1 in a cluster of size 2.
		assertEquals(List.of("0/2", "1/2"), results);
	}

	/**
	 * A serializable value that is not a String; an event carrying it does not reach the listener,
	 * while the String event raised after it does.
	 */
	static class Other implements java.io.Serializable {
	}

	@Test
	public void eventOfAnotherClassIsDropped() throws Exception {
		List<Object> got = new CopyOnWriteArrayList<Object>();
		listen("test:other", e -> got.add(e.get("cf.df")));
		for (Object value : new Object[] { new Other(), "after" }) {
			EventObject event = new EventObject();
			event.put("cf.df", value);
			app.getFrameworkEventManager().raiseEvent("test:other", event);
		}
		// Waiting for the later String event gives the earlier event time to arrive before the
		// list is checked.
		waitFor("the event after it", () -> got.contains("after"));
		assertEquals(List.of("after"), got);
	}

	/** The job cannot be serialized, so it runs here only; it raises the other node's result itself. */
	@Test
	public void resultsBeforeTheWaitAndAfterTheJob() throws Exception {
		ClusteringProcessor processor = (ClusteringProcessor) app.getBean("fenlevex.clusteringProcessor");
		EventObject end = new EventObject();
		// process raises this END_JOB message before computing its own result, so the other node's
		// result arrives before process starts waiting.
		end.put("cf.df", "cl:END_JOB");
		RankJob job = new RankJob() {
			public Object process(ClusteringInfo info) {
				processor.raiseEvent("cf:clusteringEventMsg", end);
				return super.process(info);
			}
		};
		end.put("job", job);
		long t = System.currentTimeMillis();
		processor.process(job, 3000);
		// Finishing under 3 s with two results means both the early result and this node's own
		// result were taken.
		assertTrue(System.currentTimeMillis() - t < 3000);
		assertEquals(2, job.results.size());
		// Raises the same message again after the job has finished.
		processor.raiseEvent("cf:clusteringEventMsg", end);
	}

	@Test
	public void twoJobsAtOnce() throws Exception {
		ClusteringProcessor processor = (ClusteringProcessor) app.getBean("fenlevex.clusteringProcessor");
		RankJob[] jobs = { new RankJob(), new RankJob() };
		// Different ids keep the two jobs' results apart.
		jobs[1].id = "rank2";
		// 300 ms in each process makes the two jobs overlap.
		jobs[0].sleep = jobs[1].sleep = 300;
		// This local other hides the static other field within this method.
		Thread other = new Thread(() -> {
			try {
				processor.process(jobs[1], 5000);
			} catch (InterruptedException e) {
			}
		});
		long t = System.currentTimeMillis();
		other.start();
		processor.process(jobs[0], 5000);
		other.join();
		// Both jobs finish within the 5 s limit, and each gets exactly two results, so neither job
		// took the other's answers.
		assertTrue(System.currentTimeMillis() - t < 5000);
		assertEquals(2, jobs[0].results.size());
		assertEquals(2, jobs[1].results.size());
	}
}
