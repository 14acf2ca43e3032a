package fenlevex.pool.cache.jcs;

import fenlevex.log.Logger;
import fenlevex.pool.cache.CacheManager;
import fenlevex.pool.cache.CacheObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;

import org.apache.jcs.JCS;
import org.apache.jcs.access.exception.CacheException;
import org.apache.jcs.engine.control.CompositeCacheManager;

/**
 * 단순 Cache 관리기능을 제공하는 Cache pooling 관리 객체 페시지 Cache, Query
 * Cache, 기타 Object Cache 등 다양하게 사용할 수 있다.
 * 
 */
public class CacheManagerImpl implements CacheManager {

	/**
	 * Stays null until setInfo or createCache succeeds; every other method uses it without a null
	 * check.
	 */
	private JCS cache;
	/**
	 * Keys in insertion order, each at most once, most recent last. It can still hold keys the
	 * cache dropped by itself until size() prunes it.
	 */
	private LinkedList<Object> list;
	private String name;
	private long expireTime;

	public CacheManagerImpl() {
		list = new LinkedList<Object>();
	}

	/**
	 * 캐쉬의 이름과 캐쉬 유지시간을 설정하고 캐쉬를 생성한다.
	 * 
	 * @param name
	 *            캐쉬명을 입력한다.
	 * @param maxnum
	 *            사용되지 않음
	 * @param expireTime
	 *            유지시간 설정
	 */
	public synchronized void setInfo(String name, int maxnum, long expireTime) {
		this.name = name;
		this.expireTime = expireTime;
		// The name must be stored first, because createCache ignores its argument and reads the
		// name field.
		createCache(name);
	}

	/**
	 * 설정된 캐쉬명으로 Cache 객체를 생성한다.
	 * 
	 * @param uri
	 *            사용되지 않음
	 */
	public synchronized void createCache(String uri) {
		try {
			// The region is looked up by the stored name, so the uri argument has no effect.
			cache = JCS.getInstance(name);
		} catch (CacheException e) {
			Logger.warn.println("<CacheManagerFactory> " + name
					+ " 캐쉬를 생성하지 못했습니다.", e);
		}
	}

	/**
	 * key 와 obj 객체를 정보로 Cache 에 등록한다.
	 * 
	 * @param key
	 *            key 객체
	 * @param obj
	 *            value 객체
	 */
	public synchronized void insert(Object key, Object obj) {
		CacheObject cObj = new CacheObject(obj, expireTime);
		try {
			cache.put(key, cObj);
			// Removing before appending moves a reinserted key to the end, so the list never holds
			// a key twice.
			list.remove(key);
			list.addLast(key);
			// keys the cache has dropped by itself leave the list once it outgrows the cache
			if (list.size() > cache.getCacheAttributes().getMaxObjects())
				size();
		} catch (CacheException e) {
			Logger.warn.println("<CacheManager> " + key
					+ " 캐쉬를 입력하는 과정에서 문제가 발생 하였습니다..", e);
		}
	}

	/**
	 * key 객체를 이용해서 cache Object를 호출한다.
	 * 
	 * @param key
	 *            검색키
	 * @return 캐쉬된 객체
	 */
	public synchronized Object call(Object key) {
		CacheObject cObj = (CacheObject) cache.get(key);
		if (cObj != null) {
			// An expired entry leaves both the cache and the list on read, and the caller gets
			// null just as for a miss.
			if (cObj.isExpired()) {
				try {
					cache.remove(key);
					list.remove(key);
				} catch (CacheException e) {
					Logger.warn.println("<CacheManager> " + key
							+ " 캐쉬를 삭제하는 과정에서 문제가 발생 하였습니다..", e);
				}
				return null;
			} else {
				Logger.debug.println("<CacheManager> find in cache. " + name
						+ " " + cObj.getHitCount());
				return cObj.getObject();
			}
		}
		return null;

	}

	/**
	 * 현재 저장되어 있는 객체의 개수를 반환한다.
	 * 
	 * @return 개체 수
	 */
	public synchronized int size() {
		// keys the cache has dropped by itself (evicted) are not counted
		list.retainAll(new HashSet<Object>(Arrays.asList(CompositeCacheManager.getInstance().getCache(name)
				.getMemoryCache().getKeyArray())));
		// Holds only after the retainAll above has pruned the list against the keys the named
		// region still keeps in memory.
		return list.size();
	}

	/**
	 * cache를 모두 비운다.
	 */
	public synchronized void reset() {
		try {
			cache.clear();
			list.clear();
		} catch (CacheException e) {
			Logger.warn.println("<CacheManager> " + name
					+ " 캐쉬를 초기화하는 과정에서 문제가 발생 하였습니다..", e);

		}
	}

	/**
	 * 캐쉬명을 반환한다.
	 * 
	 * @return 캐쉬 name
	 */
	public synchronized String getName() {
		return name;
	}

}
