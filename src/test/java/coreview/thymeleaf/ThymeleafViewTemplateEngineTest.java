package coreview.thymeleaf;

import static fenlevex.http.JettyTestServer.body;
import static org.junit.Assert.*;

import fenlevex.http.JettyTestServer;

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
		assertTrue(page, 0 < css && css < js && js < menu && menu < page.indexOf("<div id=\"content\">"));
		assertEquals(2, page.split("sample.css").length);
		assertFalse(page.contains("layout:element"));

		String mobile = body("/control/sample/x", "User-Agent", "iPhone");
		assertTrue(mobile, mobile.contains("<div id=\"menu\" class=\"mobile\">Sample menu</div>"));
		assertFalse(mobile.contains("sample.js"));
		// the menu's postfix does not carry over to the plain element of the next page
		assertFalse(body("/control/sample/x?fragment=div%23content", "User-Agent", "iPhone").contains("mobile common"));

		String part = body("/control/sample/x?fragment=div%23content").trim();
		assertTrue(part, part.startsWith("<div id=\"content\">\n<link rel=\"stylesheet\""));
		assertTrue(part.endsWith("</div>") && !part.contains("menu"));
	}
}
