/*
 * Serves the web test application in an embedded Jetty and checks the gate servlet. A loopback
 * request gets an XML information page, whose system properties and thread dump appear only when
 * asked for, and a request forwarded from another address is refused. The comp and terminal
 * commands answer with their content or with status codes.
 */
package corelogic.servlet;

import static fenlevex.http.JettyTestServer.body;
import static fenlevex.http.JettyTestServer.get;
import static org.junit.Assert.*;

import fenlevex.http.JettyTestServer;

import java.net.http.HttpResponse;
import java.time.LocalDateTime;

import org.junit.ClassRule;
import org.junit.Test;

public class GateControlServletTest {

	@ClassRule
	public static final JettyTestServer WEB = new JettyTestServer("src/test/resources/web");

	@Test
	public void loopbackGetsTheInformation() throws Exception {
		String info = body("/gate/");
		for (String part : new String[] { "<version>5.0.", "<java-version>", "key=\"WEB_CONTEXT_NAME\" value=\"/fx\"",
				"<webpage><currentTPS>", "<currentPoolThreadSize>", "name=\"adapterService\" status=\"RUNNING\"",
				"adapter-name=\"java\"" }) {
			assertTrue(part, info.contains(part));
		}
		// Neither section is present without its query flag.
		assertFalse(info.contains("<system-properties>") || info.contains("<thread-dump>"));
		assertTrue(body("/gate/?properties=true").contains("key=\"java.version\""));
		assertTrue(body("/gate/?threaddump=true").contains("<thread-dump>#"));
	}

	@Test
	public void remoteWithoutAuthorizerIsRefused() throws Exception {
		// The X-Forwarded-For header makes the request count as remote.
		assertEquals(403, get("/gate/", "X-Forwarded-For", "192.0.2.10").statusCode());
		LocalDateTime now = LocalDateTime.now();
		int first = now.getMinute() / 10, second = now.getMinute() % 10;
		// Addition binds tighter than shift, so this is 1 << (month + 1); in March at minute 47
		// the query is ?16=85, and even with it the remote request stays refused.
		String answer = "/gate/?" + (1 << now.getMonthValue() + 1) + "=" + (second * 10 + first + second + first);
		HttpResponse<String> r = get(answer, "X-Forwarded-For", "192.0.2.10");
		assertEquals(403, r.statusCode());
		assertFalse(r.body().contains("<information>"));
	}

	@Test
	public void runsItsCommands() throws Exception {
		String css = "/gate/comp?files=/fx/WEB-APP/sample/sample.css,/WEB-APP/sample/sample.css";
		HttpResponse<String> comp = get(css);
		assertEquals("text/css", comp.headers().firstValue("Content-Type").get());
		// Three pieces mean the rule occurs twice, once for each listed path, the first of which
		// has the /fx context prefix.
		assertEquals(3, comp.body().split("#menu \\{").length);
		assertEquals("gzip", get(css, "Accept-Encoding", "gzip").headers().firstValue("Content-Encoding").get());
		// A list mixing a .css and a .js file gets 404.
		assertEquals(404, get("/gate/comp?files=/WEB-APP/sample/sample.css,/WEB-APP/sample/sample.js").statusCode());
		assertEquals(400, get("/gate/comp").statusCode());

		assertEquals("fenleVex 5.0.0", body("/gate/terminal?cmd=version").trim());
		assertTrue(body("/gate/terminal?cmd=config").contains("web/config.xml"));
		// exit is refused with 400, and an unknown command path ends in 500.
		assertEquals(400, get("/gate/terminal?cmd=exit").statusCode());
		assertEquals(500, get("/gate/nothing").statusCode());
	}
}
