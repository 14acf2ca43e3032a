package fenlevex.pool.cache.jcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import fenlevex.CoreApplication;

import org.apache.jcs.JCS;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CacheManagerImplTest {

	@BeforeClass
	public static void start() {
		CoreApplication.getInstance("home/config.xml").startup();
	}

	@AfterClass
	public static void stop() {
		CoreApplication.getInstance().shutdown();
	}

	@Test
	public void valueLivesUntilItsExpiryTime() throws Exception {
		CacheManagerImpl cache = new CacheManagerImpl();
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
		assertEquals(2, cache.size());
		cache.reset();
		assertEquals(0, cache.size());
		assertNull(cache.call("a"));
	}
}
