/*
 * Tests CacheManagerImpl on a JCS region while the application runs on home/config.xml. Values
 * disappear once the time given to setInfo has passed, and reinserting a key replaces it. reset
 * empties the region, and size counts only the keys the cache still returns.
 */
package fenlevex.pool.cache.jcs;

import fenlevex.RunningApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import org.apache.jcs.JCS;
import org.junit.ClassRule;
import org.junit.Test;

public class CacheManagerImplTest {

	@ClassRule
	public static final RunningApplication APP = new RunningApplication("home/config.xml");

	@Test
	public void valueLivesUntilItsExpiryTime() throws Exception {
		CacheManagerImpl cache = new CacheManagerImpl();
		// The expiry is 300 ms; the later sleep of 400 ms passes it.
		cache.setInfo("test.page", 0, 300L);
		// the region takes the JCS settings of the shipped bean map
		assertEquals(500, JCS.getInstance("test.page").getCacheAttributes().getMaxObjects());
		cache.insert("k", "v");
		assertEquals("v", cache.call("k"));
		assertEquals(1, cache.size());
		Thread.sleep(400);
		assertNull(cache.call("k"));
		assertEquals(0, cache.size());

		cache.insert("a", 1);
		cache.insert("b", 2);
		// Reinserting a replaces its value, so the size stays 2.
		cache.insert("a", 3);
		assertEquals(2, cache.size());
		cache.reset();
		assertEquals(0, cache.size());
		assertNull(cache.call("a"));
	}

	@Test
	public void keysTheCacheDroppedAreNotCounted() throws Exception {
		CacheManagerImpl cache = new CacheManagerImpl();
		cache.setInfo("test.evict", 0, 60000L);
		for (int i = 0; i < 600; i++)
			cache.insert("k" + i, i);
		int size = cache.size(), found = 0;
		for (int i = 0; i < 600; i++)
			found += cache.call("k" + i) == null ? 0 : 1;
		// Whatever entries the cache dropped among the 600, size must equal the number of keys
		// that call still finds.
		assertEquals(found, size);
	}
}
