/*
 * Runs a ClusteringJob through the cluster event channel and waits for its results. process
 * registers the job and a reply counter under the job's id, then raises a START_JOB event on
 * "cf:clusteringEventMsg". A START_JOB handled here runs job.process with this node's cluster info
 * and re-raises the event as END_JOB, with the result and with propagation on. For a local END_JOB
 * event, each reply is counted and handed to the registered job. When the count reaches the
 * cluster size, the thread waiting in process is woken. Both maps are keyed by job id, so two jobs
 * running at once with the same id share a counter.
 */
package fenlevex.service.distributed;

import fenlevex.CoreApplication;
import fenlevex.log.Logger;
import fenlevex.service.event.EventObject;
import fenlevex.service.event.listener.AbstractFrameworkEventListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ClusteringProcessor extends AbstractFrameworkEventListener {
	private static final String START_JOB="cl:START_JOB";
	private static final String END_JOB ="cl:END_JOB";
	/** Results counted per waiting job; removed once every node's result is in. */
	private Map<String ,AtomicInteger> countMap= new ConcurrentHashMap<>();
	private Map<String ,ClusteringJob > jobMap= new ConcurrentHashMap<>();
	
	public String getEventScopes() {
		return "cf:clusteringEventMsg";
	}
	private ClusteringInfo getClusteringInfo() {
		ClusteringService cs = (ClusteringService)CoreApplication.getInstance().getBean("fenlevex.clusteringService");
		return cs.getClusteringInfo();
	}
	/**
	 * The method is synchronized, so replies are counted one at a time. The wait in process
	 * happens outside this lock.
	 */
	public synchronized void raiseEvent(String eventName , EventObject eventSource) {
		Object key=eventSource.get("cf.df");
		if( START_JOB.equals(key)) {
			ClusteringInfo ci = getClusteringInfo();
			ClusteringJob job = (ClusteringJob)eventSource.get("job");
			Object result = job.process(ci);
			eventSource.put("cf.df",END_JOB);
			eventSource.put("result",result );
			eventSource.setPropagation(true);
			CoreApplication.getInstance().getFrameworkEventManager().raiseEvent("cf:clusteringEventMsg",eventSource);
		} else if ( eventSource.isLocalEvent() && END_JOB.equals(key) )  {
			ClusteringInfo ci = getClusteringInfo();
			ClusteringJob job = (ClusteringJob)eventSource.get("job");
			AtomicInteger count = countMap.get(job.getId());
			// The job in the event may be a different instance. The registered one is looked up by
			// id, so receiveResult and notify reach the object that process waits on.
			job = jobMap.get(job.getId());
			if (count == null || job == null) {
				return; // the job has all its results, or process has timed out
			}
			count.addAndGet(1);
			job.receiveResult(ci, eventSource.get("result"));
			// With a cluster size of 3, the third reply removes the counter and notifies the
			// waiter. Any later reply finds no counter and is dropped at the null check.
			if ( count.get() == ci.getSize()) {
				synchronized (job ) {
					countMap.remove(job.getId());
					job.notify();
				}
				
			}
		}
	}
	
	public void process(ClusteringJob job,long timeout) throws InterruptedException {
		long t1=System.currentTimeMillis();
		jobMap.put( job.getId(),job);
		try {
			job.init();
			countMap.put(job.getId(), new AtomicInteger());
			EventObject obj = new EventObject();
			obj.put("cf.df",START_JOB);
			obj.put("job",job);
			CoreApplication.getInstance().getFrameworkEventManager().raiseEvent("cf:clusteringEventMsg",obj);
			//-- 작업 대기 
			synchronized (job ) {
				// If every reply arrived during raiseEvent, the counter is already gone, and
				// waiting would last the full timeout. Checking under the job lock pairs with the
				// notify block, so a wake-up between the check and the wait cannot be lost.
				if (countMap.containsKey(job.getId())) {
					// Returns on notify or after timeout ms. By Object.wait rules, a timeout of 0
					// waits with no limit.
					job.wait(timeout); 
				}
			}
		}  finally {
			// Clearing both entries on every exit, including a timeout, makes later replies for
			// this id be ignored.
			jobMap.remove(job.getId());
			countMap.remove(job.getId());
			long t2=System.currentTimeMillis();
			Logger.info.println("<ClusteringProcessor> process:"+job.getId()+" elapsed time:"+(t2-t1));
		}
	}
	
	
}
