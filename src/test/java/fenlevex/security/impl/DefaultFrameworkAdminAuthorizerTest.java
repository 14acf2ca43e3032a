/*
 * Tests DefaultFrameworkAdminAuthorizer directly against the JDBC test home. Two admin rows are
 * inserted, one holding a plain password and one holding a digest. Each login runs authorize on
 * fake request, response and session objects. The fakes take a map of answers, keyed by method
 * name or by method:argument, and a list that records their calls. The tests search that list for
 * the session attribute, the redirect or the 403 status.
 */
package fenlevex.security.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fenlevex.RunningApplication;
import fenlevex.util.SecurityUtil;

import corelogic.adapter.jdbc.JdbcTestHome;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

public class DefaultFrameworkAdminAuthorizerTest {

	@ClassRule
	public static final RunningApplication APP = new RunningApplication(JdbcTestHome.CONFIG);

	@BeforeClass
	public static void start() throws Exception {
		// Class rules wrap @BeforeClass, so the application and its database are already up when
		// these rows are inserted.
		try (Connection conn = JdbcTestHome.connect()) {
			// The hashed row stores the SecurityUtil.digest of s3cret, so logging in with s3cret
			// goes through the digest comparison.
			conn.createStatement().execute("INSERT INTO ADMIN_USER VALUES ('plain', 'secret'), ('hashed', '"
					+ SecurityUtil.digest("s3cret") + "')");
		}
	}

	private static String login(String adminId, String adminPwd) throws Exception {
		// The Referer is an absolute URL on the same host as the request URL.
		return call("http://fx.example/back", "getParameter:adminId", adminId, "getParameter:adminPwd", adminPwd);
	}

	/** The calls a request from a remote address makes on the request, session and response. */
	private static String call(String referer, String... answerPairs) throws Exception {
		List<String> log = new ArrayList<String>();
		Map<String, Object> answers = new HashMap<String, Object>();
		// HttpServletRequest declares getRequestURL as returning a StringBuffer, so the answer
		// must be one.
		answers.put("getRequestURL", new StringBuffer("http://fx.example/admin"));
		answers.put("getRequestURI", "/admin");
		answers.put("getRemoteAddr", "192.0.2.10");
		answers.put("getHeader:Referer", referer);
		for (int i = 0; i < answerPairs.length; i += 2)
			answers.put(answerPairs[i], answerPairs[i + 1]);
		// The session shares the answers and the log with the request and response, so every call
		// lands in one ordered log.
		answers.put("getSession", JdbcTestHome.fake(HttpSession.class, answers, log));
		answers.put("getWriter", new PrintWriter(new StringWriter()));
		DefaultFrameworkAdminAuthorizer authorizer = new DefaultFrameworkAdminAuthorizer();
		authorizer.setAuthorizeBldName("system/admin/selectAdmin");
		// authorize returns false in every case tested here, whether the login succeeds or not;
		// the outcome is read from the log.
		assertFalse(authorizer.authorize(JdbcTestHome.fake(HttpServletRequest.class, answers, log),
				JdbcTestHome.fake(HttpServletResponse.class, answers, log), null));
		// List.toString joins the entries with a comma and a space, which the pattern below relies
		// on.
		return log.toString();
	}

	@Test
	public void acceptsTheStoredPasswordOnly() throws Exception {
		String accepted = "sendRedirect [http://fx.example/back?";
		assertTrue(login("plain", "secret").contains("setAttribute [fenlevex.adminId, plain]"));
		// Each call builds a new authorizer and log, so this second login stands on its own.
		assertTrue(login("plain", "secret").contains(accepted));
		assertTrue(login("hashed", "s3cret").contains(accepted));
		String refused = login("plain", "Secret");
		assertFalse(refused, refused.contains(accepted));
		assertTrue(refused, refused.contains("setStatus [403]"));
		// An unknown user with an empty password is not redirected.
		assertFalse(login("nobody", "").contains(accepted));
	}

	@Test
	public void loginRenewsTheSessionAndRedirectsOnThisServer() throws Exception {
		String id = "getParameter:adminId", pwd = "getParameter:adminPwd";
		// The log order shows the old session invalidated, a new one created with
		// getSession(true), and only then the admin id set.
		assertTrue(login("plain", "secret").matches(".*invalidate null, getSession \\[true\\], setAttribute \\[fenlevex.adminId.*"));
		// A referer that already has a query string gets & instead of ? before the appended part.
		assertTrue(call("http://fx.example/back?a=1", id, "plain", pwd, "secret").contains("sendRedirect [http://fx.example/back?a=1&"));
		// A referer on another host is not followed; the redirect falls back to the request URI.
		assertTrue(call("http://other.example/", id, "plain", pwd, "secret").contains("sendRedirect [/admin?"));
		// A protocol-relative redirect parameter is refused in the same way and falls back to the
		// request URI.
		assertTrue(call(null, id, "plain", pwd, "secret", "getParameter:redirect", "//other.example/").contains("sendRedirect [/admin?"));
	}
}
