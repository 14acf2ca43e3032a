/*
 * Wraps a fake HttpServletRequest in FenlevexSecurityRequest and checks what the wrapper returns
 * for parameters, headers and cookies that hold either a clean value or a script value. Without
 * skipping, clean values pass unchanged. Script values are left out, blanked or refused by an
 * exception, depending on the accessor. A skip pattern given to the constructor, or the
 * SKIP_CHECK_XSS attribute, lets the script values through.
 */
package fenlevex.security.impl;

import static org.junit.Assert.*;

import corelogic.adapter.jdbc.JdbcTestHome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/** The patterns of validation.properties on a clean and a script value of each kind. */
public class FenlevexSecurityRequestTest {
	/**
	 * CLEAN contains &, %, ;, = and *, none of which may cause a value to be refused.
	 */
	private static final String CLEAN = "Kim & Lee, 50%; q=0.9 */*", SCRIPT = "<script>alert(1)</script>";

	private static FenlevexSecurityRequest request(Pattern skip) {
		Map<String, Object> a = new HashMap<String, Object>();
		Map<String, String[]> params = new LinkedHashMap<String, String[]>();
		for (String[] p : new String[][] { { "name", CLEAN }, { "html", SCRIPT } }) {
			params.put(p[0], new String[] { p[1] });
			a.put("getParameter:" + p[0], p[1]);
			// getParameterValues answers the same array that the parameter map holds.
			a.put("getParameterValues:" + p[0], params.get(p[0]));
		}
		a.put("getParameterMap", params);
		a.put("getHeader:Accept", CLEAN);
		a.put("getHeader:X-Evil", SCRIPT);
		a.put("getCookies", new Cookie[] { new Cookie("lang", CLEAN), new Cookie("evil", SCRIPT) });
		// The fake records its calls into a list that nothing reads; only the answers matter here.
		return new FenlevexSecurityRequest(JdbcTestHome.fake(HttpServletRequest.class, a, new ArrayList<String>()), skip);
	}

	@Test
	public void passesCleanInputAndRefusesScripts() {
		FenlevexSecurityRequest req = request(null);
		assertEquals(CLEAN, req.getParameter("name"));
		assertArrayEquals(new String[] { CLEAN }, req.getParameterValues("name"));
		// The html parameter is left out of the map instead of causing an exception.
		assertEquals(Collections.singleton("name"), req.getParameterMap().keySet());
		assertEquals(CLEAN, req.getHeader("Accept"));
		// A header holding script comes back as an empty string.
		assertEquals("", req.getHeader("X-Evil"));
		// The cookie holding script is dropped from the array.
		assertEquals(1, req.getCookies().length);
		assertEquals("lang" + CLEAN, req.getCookies()[0].getName() + req.getCookies()[0].getValue());
		try {
			// getParameterValues throws on a script value, unlike the accessors above.
			req.getParameterValues("html");
			fail();
		} catch (RuntimeException e) {
		}
	}

	@Test
	public void skipsTheChecksWhenAsked() {
		// With the pattern ^ht given, the html parameter comes back unchecked.
		assertEquals(SCRIPT, request(Pattern.compile("^ht")).getParameter("html"));
		FenlevexSecurityRequest req = request(null);
		// The attribute turns off every check on this request, so headers, cookies and the map
		// keep the script values too.
		req.setAttribute(FenlevexSecurityRequest.SKIP_CHECK_XSS, Boolean.TRUE);
		assertEquals(SCRIPT, req.getParameter("html"));
		assertEquals(SCRIPT, req.getHeader("X-Evil"));
		assertEquals(2, req.getCookies().length);
		assertEquals(2, req.getParameterMap().size());
	}
}
