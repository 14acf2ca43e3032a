/*
 * Tests ThymeleafViewTemplateEngine, which replaces layout:element tags in a page with the content
 * of those elements. The first test goes through a Jetty server on src/test/resources/web to check
 * resource order, device postfixes and fragment output. The others call process directly through
 * render, which builds request, response and servlet context from an answers map and returns what
 * was written to the response writer. The last test renders two pages at once on one engine to
 * show that each keeps its own request's device and attributes.
 */
package coreview.thymeleaf;

import static fenlevex.http.JettyTestServer.body;
import static org.junit.Assert.*;

import fenlevex.http.JettyTestServer;

import corelogic.adapter.jdbc.JdbcTestHome;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * control.jspx renders page.html: menu (requires common, autoDevicePostfix) in the body, then
 * common inside div#content; elements and devices of home/.
 */
public class ThymeleafViewTemplateEngineTest {

	@ClassRule
	public static final JettyTestServer WEB = new JettyTestServer("src/test/resources/web");

	@Test
	public void replacesEachElementByItsContent() throws Exception {
		String page = body("/control/sample/x");
		int css = page.indexOf("<link rel=\"stylesheet\" href=\"/WEB-APP/sample/sample.css\"/>");
		int js = page.indexOf("<script src=\"/WEB-APP/sample/sample.js?s=578808444167650dd8de7f31d43562b6\">"); // md5 of the file
		int menu = page.indexOf("<div id=\"menu\">Sample menu</div>");
		// The stylesheet, then the script, then the menu must all come before div#content, so the
		// element's resources are placed ahead of the menu itself.
		assertTrue(page, 0 < css && css < js && js < menu && menu < page.indexOf("<div id=\"content\">"));
		// split gives two parts when sample.css occurs once, so the link is not repeated although
		// two elements are on the page.
		assertEquals(2, page.split("sample.css").length);
		assertFalse(page.contains("layout:element"));

		// An iPhone user agent selects the mobile variant of the menu, which has
		// autoDevicePostfix, and that variant writes no sample.js.
		String mobile = body("/control/sample/x", "User-Agent", "iPhone");
		assertTrue(mobile, mobile.contains("<div id=\"menu\" class=\"mobile\">Sample menu</div>"));
		assertFalse(mobile.contains("sample.js"));
		// the menu's postfix does not carry over to the plain element of the next page
		assertFalse(body("/control/sample/x?fragment=div%23content", "User-Agent", "iPhone").contains("mobile common"));

		// div%23content is the URL-encoded selector div#content; only that element is returned, so
		// the menu that precedes it is absent.
		String part = body("/control/sample/x?fragment=div%23content").trim();
		assertTrue(part, part.startsWith("<div id=\"content\">\n<link rel=\"stylesheet\""));
		assertTrue(part.endsWith("</div>") && !part.contains("menu"));
	}

	/** Renders path with stand-ins: /t.html serves template, the request has the device and menuTitle. */
	static String render(ThymeleafViewTemplateEngine engine, String path, String template, Map<String, Object> answers,
			String device, String title) throws Exception {
		StringWriter out = new StringWriter();
		// getWriter routes output into out, which is returned after processing.
		answers.put("getWriter", new PrintWriter(out));
		// An empty enumeration means the request reports no attributes beyond those looked up by
		// name.
		answers.put("getAttributeNames", Collections.emptyEnumeration());
		// A new stream is built for each call, so each render reads the template from its start.
		answers.put("getResourceAsStream:/t.html", new ByteArrayInputStream(template.getBytes("UTF-8")));
		// coreview.device selects the device and menuTitle gives the text the tests expect inside
		// the rendered element.
		answers.put("getAttribute:coreview.device", device);
		answers.put("getAttribute:menuTitle", title);
		List<String> log = new ArrayList<String>();
		engine.process(path, JdbcTestHome.fake(HttpServletRequest.class, answers, log),
				JdbcTestHome.fake(HttpServletResponse.class, answers, log), JdbcTestHome.fake(ServletContext.class, answers, log));
		return out.toString();
	}

	@Test
	public void settingsReachTheResolver() throws Exception {
		ThymeleafViewTemplateEngine engine = new ThymeleafViewTemplateEngine();
		// Prefix / and suffix .html turn the path t into /t.html, the only resource the answers
		// serve, so the template is found only if these settings reach the resolver.
		engine.setPrefix("/");
		engine.setSuffix(".html");
		assertTrue(render(engine, "t", "<p>x</p>", new HashMap<String, Object>(), "pc", "A").contains("<p>x</p>"));
	}

	/** ${tone} is a property of the element, not a request attribute, and only where it is given. */
	@Test
	public void propertiesStayWithTheirElement() throws Exception {
		ThymeleafViewTemplateEngine engine = new ThymeleafViewTemplateEngine();
		String note = "<p><layout:element name=\"note\" properties=\"tone:warn\"/></p>";
		// With the properties attribute ${tone} becomes warn; without it the placeholder stays
		// literal, although the request has other attributes.
		String page = render(engine, "/t.html", note, new HashMap<String, Object>(), "pc", "A");
		assertTrue(page, page.contains("<b class=\"warn\">A</b>"));
		page = render(engine, "/t.html", note.replace(" properties=\"tone:warn\"", ""), new HashMap<String, Object>(), "pc", "A");
		assertTrue(page, page.contains("<b class=\"${tone}\">A</b>"));
	}

	/** The first page waits inside its element while a mobile page is rendered on the same engine. */
	@Test
	public void rendersEachPageOnItsOwnRequest() throws Exception {
		ThymeleafViewTemplateEngine engine = new ThymeleafViewTemplateEngine();
		String menu = "<p><layout:element name=\"menu\" autoDevicePostfix=\"true\"/></p>";
		CountDownLatch waiting = new CountDownLatch(1), done = new CountDownLatch(1);
		// The first lookup of the device attribute counts down waiting and then holds up to one
		// second on done, so the first render pauses inside its element while the main thread
		// renders the second page.
		Map<String, Object> answers = new HashMap<String, Object>() {
			public Object get(Object key) {
				// getCount() > 0 lets only the first lookup pause; every later lookup, including
				// those of the second render, passes straight through.
				if ("getAttribute:coreview.device".equals(key) && waiting.getCount() > 0) {
					waiting.countDown();
					try {
						done.await(1, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
				}
				return super.get(key);
			}
		};
		FutureTask<String> first = new FutureTask<String>(() -> render(engine, "/t.html", menu, answers, "pc", "A"));
		new Thread(first).start();
		// Waits up to five seconds for the first render to reach its pause before starting the
		// mobile page.
		waiting.await(5, TimeUnit.SECONDS);
		String second = render(engine, "/t.html", menu, new HashMap<String, Object>(), "mobile", "B");
		// Releases the first render only after the second has finished.
		done.countDown();
		// The second page must show mobile and B and the first pc and A; request data kept on the
		// shared engine would give the first page the other request's values.
		assertTrue(second, second.contains("<div id=\"menu\" class=\"mobile\">B</div>"));
		assertTrue(first.get(), first.get().contains("<div id=\"menu\">A</div>"));
	}
}
