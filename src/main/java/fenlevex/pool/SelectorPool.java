package fenlevex.pool;

import fenlevex.log.Logger;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs Selector jobs on pool threads, each again after the delay its last round returned.
 */
public class SelectorPool {

	private final ScheduledThreadPoolExecutor executor;

	/**
	 * @param name thread name prefix
	 * @param min threads started at once
	 * @param max most threads; more are made on demand, and any thread idle for a minute ends
	 */
	public SelectorPool(String name, int min, int max) {
		AtomicInteger seq = new AtomicInteger();
		// Core size is max, since a ScheduledThreadPoolExecutor never grows past its core size.
		// Threads are named from the prefix, e.g. "io-1", "io-2".
		this.executor = new ScheduledThreadPoolExecutor(max, r -> new Thread(r, name + "-" + seq.incrementAndGet()));
		this.executor.setKeepAliveTime(60, TimeUnit.SECONDS);
		// With core time-out on, even the min prestarted threads end after a minute idle.
		this.executor.allowCoreThreadTimeOut(true);
		// Waiting rounds are dropped at shutdown instead of run.
		this.executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		for (int i = 0; i < min; i++) {
			// prestartCoreThread starts nothing once all core threads run, so a min above max
			// starts only max threads.
			this.executor.prestartCoreThread();
		}
	}

	/**
	 * Runs the selector now.
	 */
	public void addSelector(Selector selector) {
		addSelector(selector, 0L);
	}

	/**
	 * Runs the selector first after delay ms.
	 */
	public void addSelector(Selector selector, long delay) {
		schedule(new Job(selector), delay);
	}

	private void schedule(Job job, long delay) {
		try {
			// Each round is a one-shot schedule, not a fixed-delay task, so every round can choose
			// its own delay.
			executor.schedule(job, delay, TimeUnit.MILLISECONDS);
		} catch (RejectedExecutionException e) {
			// the pool is stopped
		}
	}

	public int getJobQueueSize() {
		return executor.getQueue().size();
	}

	public int getPoolThreadSize() {
		return executor.getPoolSize();
	}

	public int getRunningObjectCount() {
		return executor.getActiveCount();
	}

	/**
	 * Stops the pool: no new round starts, running rounds get up to waitTime ms to end and are
	 * interrupted after that.
	 */
	public void stopWaitingJob(long waitTime) {
		executor.shutdown();
		try {
			executor.awaitTermination(waitTime, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// Keeps the interrupt flag for the caller; shutdownNow still runs.
			Thread.currentThread().interrupt();
		}
		// Interrupts rounds still running after the wait. Waiting rounds were already dropped by
		// the policy set in the constructor.
		executor.shutdownNow();
	}

	/**
	 * One scheduled round of a selector; it schedules the next one.
	 */
	private final class Job implements Runnable {
		private final Selector selector;

		Job(Selector selector) {
			this.selector = selector;
		}

		@Override
		public void run() {
			long delay;
			try {
				delay = selector.runSelectJob();
			} catch (InterruptedException e) {
				// An interrupt, as from shutdownNow, ends the job without another round.
				return;
			} catch (Exception e) {
				// A failing selector is taken out of the pool.
				Logger.err.println("<f:SelectorPool> " + selector.getClass().getName() + " ended", e);
				return;
			}
			// A negative delay or a stopped pool ends the job here.
			if (delay >= 0 && !executor.isShutdown()) {
				schedule(this, delay);
			}
		}
	}
}
