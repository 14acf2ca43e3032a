package fenlevex.pool;

/**
 * A job run repeatedly by a SelectorPool.
 */
public interface Selector {

	/**
	 * Runs one round of the job.
	 * @return delay in ms before the next round; a negative value ends the job
	 */
	long runSelectJob() throws InterruptedException;
}
