package fenlevex.pool.cache;

/**
 * A named cache whose entries expire after the retention time given to setInfo.
 */
public interface CacheManager {
	/**
	 * Sets the cache name and the retention time after which inserted entries expire.
	 */
	public void setInfo(String name, int maxnum, long expireTime);
	public void createCache(String uri);
	public void insert(Object key, Object obj);
	public Object call(Object key);
	public int size();
	public void reset();
	public String getName();
}
