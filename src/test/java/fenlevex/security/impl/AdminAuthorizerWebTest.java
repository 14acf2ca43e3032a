/*
 * Drives the admin gate of the web application over HTTP, using X-Forwarded-For to appear as an
 * allowed or a refused address. The first test walks through the login page, a wrong password, the
 * right one, the admin pages and logout, and follows the user count. The second test shows that a
 * refused address gets empty 200 responses, while a request with no forwarded address is let
 * through.
 */
package fenlevex.security.impl;

import static org.junit.Assert.*;

import fenlevex.http.JettyTestServer;
import fenlevex.service.monitor.WebuserCounter;

import java.net.http.HttpResponse;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * DefaultFrameworkAdminAuthorizer as corelogic.httpWebAuthorizer: user admin/pwd, 192.0.2.* allowed.
 */
public class AdminAuthorizerWebTest {

	@ClassRule
	public static final JettyTestServer WEB = new JettyTestServer("src/test/resources/web/admin");

	private static HttpResponse<String> gate(String query, String address) throws Exception {
		// The header makes Jetty report the given address as the client's.
		return JettyTestServer.get("/gate/" + query, "X-Forwarded-For", address);
	}

	@Test
	public void remoteAdministratorLogsInAndOut() throws Exception {
		int users = WebuserCounter.getUserCount();
		HttpResponse<String> page = gate("", "192.0.2.10");
		assertEquals(403, page.statusCode());
		assertTrue(page.body().contains("name='adminPwd'"));
		// The first request opens a session, which counts as one more user.
		assertEquals(users + 1, WebuserCounter.getUserCount());

		assertEquals(403, gate("?adminId=admin&adminPwd=wrong&redirect=/fx/gate/", "192.0.2.10").statusCode());
		// After the wrong password the count is back to where it started.
		assertEquals(users, WebuserCounter.getUserCount());
		page = gate("?adminId=admin&adminPwd=pwd&redirect=/fx/gate/", "192.0.2.10");
		assertEquals(302, page.statusCode());
		// The redirect goes to the given path with a numeric query appended.
		assertTrue(page.headers().firstValue("Location").get().matches(".*/fx/gate/\\?[0-9.E-]+"));
		// The client's cookie carries the logged-in session, so the gate now serves the
		// information page.
		assertTrue(gate("", "192.0.2.10").body().startsWith("<information>"));
		assertEquals("fenleVex 5.0.0", gate("terminal?cmd=version", "192.0.2.10").body().trim());

		assertTrue(gate("?logout=true", "192.0.2.10").body().startsWith("<information>"));
		// Logout brings the count back to the starting value, and the next request gets the 403
		// page again.
		assertEquals(users, WebuserCounter.getUserCount());
		assertEquals(403, gate("", "192.0.2.10").statusCode());
	}

	@Test
	public void refusesOtherAddressesAndPassesLocalhost() throws Exception {
		HttpResponse<String> refused = gate("?adminId=admin&adminPwd=pwd&redirect=/fx/gate/", "198.51.100.7");
		// A refused address gets status 200 with an empty body, not the 403 login page.
		assertEquals(200, refused.statusCode());
		assertEquals("", refused.body());
		assertEquals("", gate("terminal?cmd=version", "198.51.100.7").body());
		assertTrue(JettyTestServer.body("/gate/").startsWith("<information>"));
	}
}
