/*
 * Checks SelectorPool's rescheduling. A Selector's return value is the delay in ms before its next
 * run, and a negative value ends it. A start delay holds back the first run, and stopWaitingJob
 * prevents further runs. Each test gets a fresh pool, and tearDown stops it.
 */
package fenlevex.pool;

import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class SelectorPoolTest {

	private final SelectorPool pool = new SelectorPool("test", 1, 2);

	/** Counts its runs; returns 50 until the given number of runs, then -1. */
	private static Selector counter(AtomicInteger runs, int last) {
		// With last 3, runs 1 and 2 return 50 and run 3 returns -1, which gives three runs about
		// 50 ms apart.
		return () -> runs.incrementAndGet() < last ? 50 : -1;
	}

	@After
	public void tearDown() {
		pool.stopWaitingJob(1000);
	}

	@Test
	public void rerunsAfterDelayUntilNegative() throws Exception {
		AtomicInteger runs = new AtomicInteger();
		pool.addSelector(counter(runs, 3));
		Thread.sleep(60);
		// At 60 ms the 50 ms pauses allow at most two runs.
		assertTrue(runs.get() < 3);
		Thread.sleep(500);
		assertEquals(3, runs.get());
	}

	@Test
	public void firstRunWaitsForDelay() throws Exception {
		AtomicInteger runs = new AtomicInteger();
		pool.addSelector(counter(runs, 1), 300);
		Thread.sleep(150);
		assertEquals(0, runs.get());
		Thread.sleep(400);
		assertEquals(1, runs.get());
	}

	@Test
	public void stopWaitingJobEndsTheJobs() throws Exception {
		AtomicInteger runs = new AtomicInteger();
		pool.addSelector(counter(runs, Integer.MAX_VALUE));
		Thread.sleep(120);
		pool.stopWaitingJob(1000);
		int stopped = runs.get();
		assertTrue(stopped > 0);
		Thread.sleep(200);
		// No run follows the stop, although the selector would keep returning 50.
		assertEquals(stopped, runs.get());
	}
}
