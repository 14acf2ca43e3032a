/*
 * Tests MenuMgrBean, reached through the static getInstance(false) and shared by all tests:
 * lookups by url and id, menu properties, reloading under a web context path, and threads racing
 * for the first instance. start boots the application on a small config and then points
 * FENLEVEX_CONFIG_HOME at home, where the sitemap is read from. stop clears the cached instance
 * before shutdown. tree renders a menu list as text, so a whole hierarchy is compared in one
 * assertion.
 */
package coreview.menu.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import fenlevex.CoreApplication;

import coreview.menu.dao.XmlMenuDao;
import coreview.menu.entity.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuMgrBeanTest {

	/**
	 * Starts on the small test config; FENLEVEX_CONFIG_HOME is then turned to the shipped home.
	 */
	@BeforeClass
	public static void start() {
		CoreApplication.getInstance("src/test/resources/layout/config.xml").startup();
		CoreApplication.getInstance().setAttribute(CoreApplication.FENLEVEX_CONFIG_HOME, new File("home").getAbsolutePath());
	}

	@AfterClass
	public static void stop() {
		// The race test relies on clear to force a fresh first call; calling it here keeps this
		// class's instance from outliving the application.
		MenuMgrBean.clear();
		CoreApplication.getInstance().shutdown();
	}

	/**
	 * The ids of the menus in order, each followed by its child menus in brackets.
	 */
	public static String tree(List<MenuItem> list) {
		StringBuilder buf = new StringBuilder();
		for (MenuItem item : list) {
			// Example: items home and guide, where guide holds start and news and start holds
			// install, give " home", then " guide(" plus "start(install) news" plus ")", and trim
			// yields "home guide(start(install) news)".
			buf.append(' ').append(item.getId());
			if (!item.getChildList().isEmpty()) {
				buf.append('(').append(tree(item.getChildList())).append(')');
			}
		}
		// trim drops the leading space of each level, which is why a nested result sits right
		// after its opening bracket.
		return buf.toString().trim();
	}

	@Test
	public void loadsShippedSitemap() {
		MenuMgrBean mgr = MenuMgrBean.getInstance(false);
		assertEquals(XmlMenuDao.class, mgr.getMenuDao().getClass());
		assertEquals("start", mgr.getMenuItem("/guide/start.html").getId());
		assertEquals("/guide/install.html", mgr.getMenuItemById("install").getUrl());
		assertEquals("home guide(start(install) news)", tree(mgr.getAllMenuList()));
	}

	@Test
	public void reloadTakesTheContextPath() {
		MenuMgrBean mgr = MenuMgrBean.getInstance(false);
		// With the context name set, the reload prefixes every stored url with /app, so the old
		// unprefixed url stops matching.
		CoreApplication.getInstance().setAttribute(CoreApplication.WEB_CONTEXT_NAME, "/app");
		try {
			mgr.reloadSitemap();
			assertEquals("start", mgr.getMenuItem("/app/guide/first.html").getId());
			assertEquals("guide", mgr.getMenuItem("/app/guide/other.html").getId());
			assertNull(mgr.getMenuItem("/guide/start.html"));
		} finally {
			// The instance is shared, so the finally resets the name and reloads, giving later
			// tests the plain urls again.
			CoreApplication.getInstance().setAttribute(CoreApplication.WEB_CONTEXT_NAME, null);
			mgr.reloadSitemap();
		}
	}

	@Test
	public void findsMenusAndSettings() {
		MenuMgrBean mgr = MenuMgrBean.getInstance(false);
		// exact url or another-url first, then the first content-dir that starts the url
		assertEquals("start", mgr.getMenuItem("/guide/first.html").getId());
		assertEquals("guide", mgr.getMenuItem("/guide/other.html").getId());
		// A url under no content-dir and an unknown id both give null rather than an exception.
		assertNull(mgr.getMenuItem("/other.html"));
		assertNull(mgr.getMenuItemById("other"));
		assertEquals("default", mgr.getMenuItemById("home").getProperty("layout"));
		assertEquals("Getting started", mgr.getMenuItemById("start").getProperty("name"));
		assertEquals("localhost", mgr.getWebSiteMenu().getParam("domain"));
		// only menus with a publish source-url are published
		List<MenuItem> published = mgr.getWebSiteMenu().getPublishMenuItemList();
		assertEquals("news", tree(published));
		// A property name with a slash reads a nested setting, here the publish time-gap of the
		// news menu.
		assertEquals("60", published.get(0).getProperty("publish/time-gap"));
	}

	/** Threads that ask at once for the first instance all get the one instance, its sitemap loaded. */
	@Test
	public void firstCallsAtOnceShareOneLoadedInstance() throws Exception {
		// Eight workers all block on the latch, so their first getInstance calls start together;
		// five rounds with clear in between give the race several chances.
		ExecutorService pool = Executors.newFixedThreadPool(8);
		for (int round = 0; round < 5; round++) {
			MenuMgrBean.clear();
			CountDownLatch go = new CountDownLatch(1);
			List<Future<MenuMgrBean>> got = new ArrayList<Future<MenuMgrBean>>();
			for (int i = 0; i < 8; i++) {
				got.add(pool.submit(() -> {
					go.await();
					return MenuMgrBean.getInstance(false);
				}));
			}
			go.countDown();
			for (Future<MenuMgrBean> f : got) {
				// The main thread asks only after all workers have returned, so a second instance
				// created during the race fails assertSame, and a null menu would show a thread
				// got the instance before its sitemap was loaded.
				assertSame(MenuMgrBean.getInstance(false), f.get());
				assertNotNull(f.get().getWebSiteMenu());
			}
		}
		pool.shutdown();
	}
}
