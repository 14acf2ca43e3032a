/*
 * Checks the WebuserCounter user count as session create and destroy events go through the
 * application's framework event manager. The application is shared and the count is static, so
 * every check is made against the value read when the test starts. The first test shows that a
 * repeated session id counts once. The second runs four threads of 5000 distinct ids each, so a
 * lost update would show in the totals.
 */
package fenlevex.service.monitor;

import static org.junit.Assert.assertEquals;

import fenlevex.RunningApplication;
import fenlevex.CoreApplication;
import fenlevex.service.event.EventObject;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.junit.ClassRule;
import org.junit.Test;

public class WebuserCounterTest {

	@ClassRule
	public static final RunningApplication APP = new RunningApplication("home/config.xml");

	/**
	 * The session proxy only answers getId, and every other method returns null. The session event
	 * is stored under the key "httpSessionEvent" in the event object passed with the event.
	 */
	private static void raise(String eventName, String sessionId) {
		HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
				new Class<?>[] { HttpSession.class }, (p, m, a) -> "getId".equals(m.getName()) ? sessionId : null);
		EventObject e = new EventObject();
		e.put("httpSessionEvent", new HttpSessionEvent(session));
		CoreApplication.getInstance().getFrameworkEventManager().raiseEvent(eventName, e);
	}

	@Test
	public void countsSessionsFromCreateAndDestroyEvents() {
		int before = WebuserCounter.getUserCount();
		raise("cf:webuserSessionCreate", "s1");
		// s1 is created a second time, and the expected before + 2 shows that it is not counted
		// again.
		raise("cf:webuserSessionCreate", "s1");
		raise("cf:webuserSessionCreate", "s2");
		assertEquals(before + 2, WebuserCounter.getUserCount());
		raise("cf:webuserSessionDestory", "s1");
		assertEquals(before + 1, WebuserCounter.getUserCount());
		raise("cf:webuserSessionDestory", "s2");
		assertEquals(before, WebuserCounter.getUserCount());
	}

	@Test
	public void countsSessionsOfManyThreads() throws Exception {
		int before = WebuserCounter.getUserCount();
		for (String eventName : new String[] { "cf:webuserSessionCreate", "cf:webuserSessionDestory" }) {
			Thread[] threads = new Thread[4];
			for (int t = 0; t < threads.length; t++) {
				// The prefix keeps ids unique across threads, for example t2-17, giving 4 × 5000 =
				// 20000 distinct sessions.
				String prefix = "t" + t + "-";
				(threads[t] = new Thread(() -> {
					for (int i = 0; i < 5000; i++)
						raise(eventName, prefix + i);
				})).start();
			}
			for (Thread t : threads)
				t.join();
			// After the create pass the count must be before + 20000. After the destroy pass it
			// must be back to before.
			assertEquals(eventName, before + (eventName.endsWith("Create") ? 20000 : 0), WebuserCounter.getUserCount());
		}
	}
}
