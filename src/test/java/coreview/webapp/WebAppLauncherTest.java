/*
 * Checks the webapp launcher servlet in a Jetty server on src/test/resources/web: a URL under /app
 * reaches the application's pages with its path parts passed on as parameters and attributes, and
 * the application's static files are served. refusesParentSegments calls the servlet registered as
 * webapp directly, with a request built from an answers map, and expects a 404 for each path
 * holding ".." segments.
 */
package coreview.webapp;

import static fenlevex.http.JettyTestServer.body;
import static org.junit.Assert.*;

import fenlevex.http.JettyTestServer;

import corelogic.adapter.jdbc.JdbcTestHome;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.ClassRule;
import org.junit.Test;

public class WebAppLauncherTest {

	@ClassRule
	public static final JettyTestServer WEB = new JettyTestServer("src/test/resources/web");

	@Test
	public void includesTheApplicationPages() throws Exception {
		String main = body("/app/sample/list/7");
		// For sample/list/7, list becomes cmd and 7 becomes path-param-0 among the parameters,
		// while the attributes number list and 7 from 1.
		for (String part : new String[] { "parameter cmd=list", "parameter path-param-0=7", "attribute path-param-1=list",
				"attribute path-param-2=7", "WEB-APP/sample</li>" }) {
			assertTrue(part, main.contains(part));
		}
		assertTrue(body("/control/sample/list").contains("Sample menu"));
		assertTrue(body("/app/sample/sample.css").startsWith("#menu {"));
	}

	/** Jetty resolves ".." before a servlet sees the path, so the servlet is called directly. */
	@Test
	public void refusesParentSegments() throws Exception {
		Servlet launcher = JettyTestServer.webapp.getServletHandler().getServlet("webapp").getServlet();
		for (String path : new String[] { "/sample/../../WEB-INF/x.css", "/../list" }) {
			List<String> log = new ArrayList<String>();
			Map<String, Object> answers = new HashMap<String, Object>();
			answers.put("getMethod", "GET");
			// The servlet path is /app and the path info carries the ".." segments the servlet
			// must reject.
			answers.put("getServletPath", "/app");
			answers.put("getPathInfo", path);
			launcher.service(JdbcTestHome.fake(HttpServletRequest.class, answers, log),
					JdbcTestHome.fake(HttpServletResponse.class, answers, log));
			// The log lists calls made on the built objects, so a 404 sendError must be among
			// them.
			assertTrue(log.toString(), log.contains("sendError [404]"));
		}
	}
}
