/*
 * Runs SOAP BLDs against a loopback HttpServer on port 18931. Its /soap handler counts calls,
 * keeps the last request's SOAPAction header and body, and answers every call with one fixed
 * envelope of two line elements. The tests check the request built from a template with repeated
 * rows, how the response maps into rows and nested blocks, and that test mode makes no call.
 */
package corelogic.adapter.soap;

import static org.junit.Assert.*;

import corelogic.adapter.NetAdapterTestBase;
import fenlevex.data.DataSet;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SoapAdapterTest extends NetAdapterTestBase {

	private static HttpServer server;
	private static String action, body;
	private static int count;

	@BeforeClass
	public static void startPeer() throws Exception {
		// A backlog of 0 lets the system choose its default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18931), 0);
		server.createContext("/soap", ex -> {
			count++;
			action = ex.getRequestHeaders().getFirst("SOAPAction");
			body = new String(ex.getRequestBody().readAllBytes());
			// Line A has price 10 and line B has price 20; the tests read the second.
			byte[] b = ("<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"><env:Body>"
					+ "<resp><line><code>A</code><detail><price>10</price></detail></line>"
					+ "<line><code>B</code><detail><price>20</price></detail></line></resp></env:Body></env:Envelope>").getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
	}

	@AfterClass
	public static void stopPeer() {
		server.stop(0);
	}

	@Test
	public void requestFromTemplateAndResponseWithReferencedBlock() throws Exception {
		DataSet in = new DataSet();
		for (String[] row : new String[][] { { "A", "1" }, { "B", "2" } }) {
			in.add("code", row[0]);
			in.add("qty", row[1]);
		}
		DataSet out = run("soap/order", in, "cust", "kim");
		assertEquals("urn:order", action);
		// The ".*" admits the envelope's namespace attributes; client is fixed text, while the
		// lines and customer come from the input rows and the cust field.
		assertTrue(body, body.matches("<soapenv:Envelope .*><soapenv:Body><order><client>fenlevex</client><lines><line><code>A</code><qty>1</qty></line>"
				+ "<line><code>B</code><qty>2</qty></line></lines><customer>kim</customer></order></soapenv:Body></soapenv:Envelope>"));
		assertEquals("B", out.getText("code", 1));
		// Each row's detail is a nested DataSet, here holding the price of line B.
		assertEquals("20", ((DataSet) out.get("detail", 1)).getText("price"));
	}

	@Test
	public void referencedBlockWithoutXpathReadsTheSelectedNode() throws Exception {
		DataSet out = run("soap/order", new DataSet());
		assertEquals("20", ((DataSet) out.get("d2", 1)).getText("price"));
	}

	@Test
	public void testModeSendsNothing() throws Exception {
		int before = count;
		run("soap/test-mode", new DataSet());
		// An unchanged count means no request reached the server.
		assertEquals(before, count);
	}
}
