package fenlevex.pool.cache;

import java.io.Serializable;

/**
 * A cached value with its creation time, retention time in milliseconds and read count.
 */
public class CacheObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private Object value;
	private long expireTime;
	/**
	 * Set at construction and kept through serialization, so the age counts from the first
	 * creation.
	 */
	private long createTime = System.currentTimeMillis();
	private int hitCount = 0;

	public CacheObject(Object value, long expireTime) {
		this.value = value;
		this.expireTime = expireTime;
	}

	/** True once the retention time has passed since creation. */
	public boolean isExpired() {
		// Strictly greater: with expireTime 1000 the entry is still valid 1000 ms after creation
		// and expires at 1001 ms.
		return System.currentTimeMillis() - createTime > expireTime;
	}

	/** Number of getObject calls so far. */
	public int getHitCount() {
		return hitCount;
	}

	public Object getObject() {
		hitCount++;
		return value;
	}
}
