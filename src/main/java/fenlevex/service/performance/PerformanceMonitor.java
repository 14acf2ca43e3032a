package fenlevex.service.performance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named meter of executions per second ("webpage", "bld").
 */
public class PerformanceMonitor {

	/**
	 * Monitors are never removed; they live as long as the class.
	 */
	private static final Map<String, PerformanceMonitor> monitors = new ConcurrentHashMap<String, PerformanceMonitor>();

	private final long createTime = System.currentTimeMillis();

	private long totalCount;

	/** the second being counted, in seconds since the epoch */
	private long second;

	private int secondCount;

	/** executions in the last full second */
	private int lastSecondCount;

	private int maxCount;

	/**
	 * @return the registered monitor, or null when none has that name
	 */
	public static PerformanceMonitor getInstance(String name) {
		return monitors.get(name);
	}

	/**
	 * Registers a monitor under the name, or returns the one already registered.
	 */
	public static PerformanceMonitor register(String name) {
		// computeIfAbsent is atomic: two threads registering one name get the same monitor.
		return monitors.computeIfAbsent(name, k -> new PerformanceMonitor());
	}

	/**
	 * Records one execution.
	 */
	public synchronized void count() {
		roll();
		secondCount++;
		totalCount++;
	}

	/**
	 * Moves to the current second, keeping the count of the one just ended.
	 */
	private void roll() {
		long now = System.currentTimeMillis() / 1000;
		if (now != second) {
			// After a gap, the last full second had none: 5 counted at second 100 and the next
			// call at 103 gives 0.
			lastSecondCount = (now == second + 1) ? secondCount : 0;
			// Updated only on a roll, so the current partial second counts once it ends.
			maxCount = Math.max(maxCount, lastSecondCount);
			second = now;
			secondCount = 0;
		}
	}

	/**
	 * @return executions in the last full second
	 */
	public synchronized double getCurrentTPS() {
		roll();
		return lastSecondCount;
	}

	/**
	 * @return the most executions in one full second
	 */
	public synchronized double getMaxTPS() {
		roll();
		return maxCount;
	}

	/**
	 * @return executions per second since the monitor was made
	 */
	public synchronized double getAvgTPS() {
		double seconds = (System.currentTimeMillis() - createTime) / 1000.0;
		// A double division by zero would give NaN or Infinity. For example, 500 executions over
		// 2.5 s give 200.0.
		return seconds > 0 ? totalCount / seconds : 0;
	}
}
