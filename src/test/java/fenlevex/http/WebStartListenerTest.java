/*
 * Checks, through the Jetty rule on the web test home, that starting the web context also starts
 * CoreApplication with its web attributes set and locked. It also checks that requests are counted
 * per second. Finally it checks that stopping the context ends sessions and the application, and
 * that a restart creates a new instance.
 */
package fenlevex.http;

import static org.junit.Assert.*;

import fenlevex.CoreApplication;
import fenlevex.service.monitor.WebuserCounter;
import fenlevex.service.performance.PerformanceMonitor;

import java.io.File;

import javax.servlet.ServletContextEvent;

import org.junit.ClassRule;
import org.junit.Test;

public class WebStartListenerTest {

	@ClassRule
	public static final JettyTestServer WEB = new JettyTestServer("src/test/resources/web");

	@Test
	public void startsTheFrameworkWithTheWebRootLocked() {
		CoreApplication app = CoreApplication.getInstance();
		assertEquals(new File("src/main/webapp").getAbsolutePath(), app.getAttributeText(CoreApplication.WEB_DOCUMENT_ROOT));
		assertEquals("/fx", app.getAttributeText(CoreApplication.WEB_CONTEXT_NAME));
		assertTrue(app.getAttribute(CoreApplication.SERVLET_CONTEXT_EVENT) instanceof ServletContextEvent);
		assertNotNull(app.getBean("sample.loadTime"));
		// A web attribute that is already set cannot be changed; the attempt throws
		// IllegalArgumentException.
		try {
			app.setAttribute(CoreApplication.WEB_CONTEXT_NAME, "/other");
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void countsEachRequest() throws Exception {
		// two requests within one second, read in the next second
		Thread.sleep(1000 - System.currentTimeMillis() % 1000);
		long second;
		// If the pair of requests straddles a second boundary, the loop repeats it. The pair that
		// ends the loop therefore lies inside a single second.
		do {
			second = System.currentTimeMillis() / 1000;
			JettyTestServer.get("/app/sample/sample.css");
			JettyTestServer.get("/app/sample/sample.js");
		} while (System.currentTimeMillis() / 1000 != second);
		// Sleeps to 20 ms past the next second boundary. For example, at 400 ms into the second it
		// sleeps 620 ms, so getCurrentTPS reads the second that holds the last pair.
		Thread.sleep(1020 - System.currentTimeMillis() % 1000);
		assertEquals(2, PerformanceMonitor.getInstance("webpage").getCurrentTPS(), 0);
	}

	@Test
	public void sessionsAndFrameworkEndWithTheContext() throws Exception {
		int users = WebuserCounter.getUserCount();
		// Both requests share the client's cookie and so use one session, which makes the user
		// count rise by one, not two.
		JettyTestServer.get("/app/sample/list/7");
		JettyTestServer.get("/app/sample/list/7");
		assertEquals(users + 1, WebuserCounter.getUserCount());
		CoreApplication app = CoreApplication.getInstance();
		JettyTestServer.webapp.stop();
		assertEquals(users, WebuserCounter.getUserCount());
		assertFalse(app.isRunning());
		JettyTestServer.webapp.start();
		// The restarted context starts a fresh CoreApplication, so getInstance now returns a
		// different object.
		assertNotSame(app, CoreApplication.getInstance());
		assertTrue(CoreApplication.getInstance().isRunning());
	}
}
