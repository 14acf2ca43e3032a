/*
 * Tests how ElementBaseTag prints a web element into a JSP body: {title} is filled from request
 * attributes, ${...} only from the tag's properties, and required elements the service cannot find
 * are left out. Each test calls out() to build a page context, so the tag writes into a pushed
 * BodyContent whose text is then compared. note builds an element with fixed content that takes
 * the names of its required elements as arguments.
 */
package coreview.menu.taglibs.layout;

import static org.junit.Assert.assertEquals;

import corelogic.adapter.jdbc.JdbcTestHome;

import coreview.layout.element.ElementManagerService;
import coreview.layout.element.WebElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

import org.apache.jasper.runtime.JspFactoryImpl;
import org.junit.Test;

/** The tag on a page of stand-ins whose request has the attribute title=A; the service knows no element. */
public class ElementBaseTagTest {
	private final ElementBaseTag tag = new ElementBaseTag();

	/**
	 * Returns null for every name, so any element a note requires is unknown to the service.
	 */
	private final ElementManagerService svc = new ElementManagerService() {
		public WebElement getWebElement(String name) {
			return null;
		}
	};

	private static WebElement note(String... require) {
		return new WebElement("note", require) {
			public String getContent() {
				return "<b class=\"${tone}\">{title}</b>";
			}
		};
	}

	private BodyContent out() throws Exception {
		// Keys are a method name, or a method name and its argument after a colon; every object
		// built below shares this map and log.
		Map<String, Object> answers = new HashMap<String, Object>();
		List<String> log = new ArrayList<String>();
		answers.put("getAttribute:title", "A");
		answers.put("getServletConfig", JdbcTestHome.fake(ServletConfig.class, answers, log));
		answers.put("getServletContext", JdbcTestHome.fake(ServletContext.class, answers, log));
		// Jasper's factory, called with no error page, no session, an 8192-byte buffer and no
		// autoflush.
		PageContext page = new JspFactoryImpl().getPageContext(JdbcTestHome.fake(Servlet.class, answers, log),
				JdbcTestHome.fake(HttpServletRequest.class, answers, log),
				JdbcTestHome.fake(HttpServletResponse.class, answers, log), null, false, 8192, false);
		// The tag needs its page context before printing; pushBody then sends later writes into
		// the returned BodyContent, which getString reads.
		tag.setPageContext(page);
		return page.pushBody();
	}

	@Test
	public void propertyPlaceholdersAreNoRequestAttributes() throws Exception {
		BodyContent out = out();
		// Sets tone to warn as a property; the request itself only holds title.
		tag.setProperties("tone:warn");
		tag.printWebElement(out, svc, note());
		assertEquals("<b class=\"warn\">A</b>", out.getString());
	}

	@Test
	public void propertyValuesKeepTheirColons() throws Exception {
		BodyContent out = out();
		// Only the first colon splits name from value, so "tone:a:b" gives tone the value "a:b".
		tag.setProperties("tone:a:b");
		tag.printWebElement(out, svc, note());
		assertEquals("<b class=\"a:b\">A</b>", out.getString());
	}

	@Test
	public void unknownRequiredElementsAreLeftOut() throws Exception {
		BodyContent out = out();
		// The note still prints itself when its required element is unknown, and ${tone} stays
		// literal because no properties were set; storeWebElement must not fail on the same note
		// either.
		tag.printWebElement(out, svc, note("gone"));
		tag.storeWebElement(svc, note("gone"));
		assertEquals("<b class=\"${tone}\">A</b>", out.getString());
	}
}
