/*
 * Tests LayoutManager, whose instance and layouts are static state; it is cleared before every
 * test and at the end, so each test loads its own source. Requests are proxies that answer only
 * the server name, the headers and one further value, which is enough for device detection. The
 * tests cover the file in the shipped home, reloading a changed or unreadable file, and the
 * layouts and devices defined by a test file.
 */
package coreview.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import fenlevex.CoreApplication;

import coreview.layout.dao.XmlFileDao;
import coreview.layout.entity.Layout;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class LayoutManagerTest {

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
		// Cleared before shutdown so no loaded layouts outlive the class.
		LayoutManager.clear();
		CoreApplication.getInstance().shutdown();
	}

	@Before
	public void clear() {
		LayoutManager.clear();
	}

	static HttpServletRequest request(String serverName, String agent, String device) {
		// getServerName returns serverName, every getHeader call returns agent whatever header is
		// asked for, and any other method returns device.
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getServerName")
						? serverName : m.getName().equals("getHeader") ? agent : device);
	}

	static String names(LayoutManager lm) {
		StringBuilder buf = new StringBuilder();
		for (Layout layout : lm.getLayoutArray()) {
			buf.append(layout.getName()).append(' ');
		}
		return buf.toString().trim();
	}

	@Test
	public void loadsShippedLayoutFile() {
		LayoutManager lm = LayoutManager.getInstance();
		assertEquals(XmlFileDao.class, lm.getLayoutDao().getClass());
		assertEquals("/layout/wide.html", lm.getLayout("wide").getTemplatePageList().get(0).get("path"));
		// Layout names come back in file order, joined by single spaces.
		assertEquals("default wide", names(lm));
		assertEquals("default", lm.getDefaultLayout().getName());
		// The m. domain and a Mobile agent both give mobile, a plain agent gives pc, and a device
		// value of tv is returned as given.
		assertEquals("mobile", lm.getDeviceName(request("m.example.com", "Firefox", null)));
		assertEquals("mobile", lm.getDeviceName(request("www.example.com", "Android 14 Mobile", null)));
		assertEquals("pc", lm.getDeviceName(request("www.example.com", "Firefox", null)));
		assertEquals("tv", lm.getDeviceName(request("www.example.com", "Firefox", "tv")));
	}

	@Test
	public void reloadsChangedFile() throws Exception {
		File file = new File("target/layout-test/layout.xml");
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "<layout-profile><portal><layouts default=\"c\">"
				+ "<layout name=\"c\"/></layouts></portal></layout-profile>");
		LayoutManager lm = LayoutManager.getInstance();
		lm.setSourceInfo(file.getAbsolutePath());
		assertEquals("c", LayoutManager.getInstance(true).getDefaultLayout().getName());
		// The DAO keeps the file's modification time from the load.
		assertEquals(file.lastModified(), lm.getLayoutDao().getLastModified());

		Files.writeString(file.toPath(), "<layout-profile><portal><layouts default=\"d\">"
				+ "<layout name=\"e\"/><layout name=\"d\"/></layouts></portal></layout-profile>");
		// lm was fetched before the reload yet reflects it, so getInstance(true) refreshes the
		// instance lm holds.
		assertEquals("e d", names(LayoutManager.getInstance(true)));
		assertNull(lm.getLayout("c"));
		assertEquals("d", lm.getDefaultLayout().getName());

		// a file that cannot be read leaves the earlier layouts in place
		lm.setSourceInfo("missing.xml");
		assertEquals("e d", names(LayoutManager.getInstance(true)));
	}

	@Test
	public void devicesAndLayoutsFollowTheFile() {
		LayoutManager lm = LayoutManager.getInstance();
		lm.setSourceInfo(new File("src/test/resources/layout/layout.xml").getAbsolutePath());
		// Forces a load of the file just set; lm then shows its layouts.
		LayoutManager.getInstance(true);
		assertEquals("b a", names(lm));
		assertEquals("a", lm.getDefaultLayout().getName());
		assertEquals("/b.html", lm.getLayout("b").getTemplatePageList().get(0).get("path"));
		// a domain match wins over an earlier device's agent pattern
		assertEquals("mobile", lm.getDeviceName(request("m.example.com", "iPad", null)));
		assertEquals("tablet", lm.getDeviceName(request("www.example.com", "iPad", null)));
		// a device without reg-exp is found by its domain only; no User-Agent means the default
		assertEquals("pc", lm.getDeviceName(request("www.example.com", "Firefox", null)));
		assertEquals("pc", lm.getDeviceName(request("m.example.com", null, null)));
	}
}
