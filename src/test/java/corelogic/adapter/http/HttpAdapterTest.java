package corelogic.adapter.http;

import static org.junit.Assert.*;

import corelogic.adapter.NetAdapterTestBase;
import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpAdapterTest extends NetAdapterTestBase {

	private static HttpServer server;
	private static HttpExchange last;
	private static String body;
	private static int count;

	/** /item/* answers XML, /json JSON, /fail status 500, any other path echoes the request body */
	@BeforeClass
	public static void startPeer() throws Exception {
		// A backlog of 0 makes HttpServer use the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18931), 0);
		server.createContext("/", ex -> {
			last = ex;
			count++;
			// The body is read before replying so that other paths can echo it back.
			body = new String(ex.getRequestBody().readAllBytes());
			String path = ex.getRequestURI().getPath();
			byte[] b = (path.startsWith("/item") ? "<res><item price='3'><name>pen</name></item><item price='5'><name>ink</name></item></res>"
					: path.equals("/json") ? "{data:{items:[{n:'a',v:1},{n:'b',v:2}],total:{count:2}}}" : body).getBytes();
			ex.sendResponseHeaders(path.equals("/fail") ? 500 : 200, b.length);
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
	public void getWithQueryPlaceholderHeadersAndXmlResponse() throws Exception {
		DataSet out = run("http/get", new DataSet(), "id", "7", "q", "a b", "X-User", "kim");
		// id fills the path, the other fields form the query, and "a b" is encoded as "a+b".
		assertEquals("GET /item/7?q=a+b&X-User=kim", last.getRequestMethod() + " " + last.getRequestURI());
		// X-Key is not an input field, so its value k1 must come from the BLD's own header
		// settings.
		assertEquals("k1", last.getRequestHeaders().getFirst("X-Key"));
		assertEquals("kim", last.getRequestHeaders().getFirst("X-User"));
		assertEquals("ink", out.getText("name", 1));
		assertEquals("5", out.getText("price", 1));
	}

	@Test
	public void postFormKeepsRawResponseText() throws Exception {
		DataSet out = run("http/form", new DataSet(), "a", "1", "b", "x");
		assertEquals("POST", last.getRequestMethod());
		// The echoed form body, trailing newline included, is kept as one raw text value.
		assertEquals("a=1&b=x\n", out.getText("body"));
	}

	@Test
	public void postJsonMapsArrayAndSingleObjectBlocks() throws Exception {
		DataSet out = run("http/json", new DataSet(), "a", "z", "n", 3);
		// The Integer 3 goes out as a JSON number, not a string.
		assertEquals(3, new JSONObject(body).getInt("n"));
		// Each items entry becomes a row, and v maps to val; the single total object gives count
		// "2".
		assertEquals("b", out.getText("n", 1));
		assertEquals("2", out.getText("val", 1));
		assertEquals("2", out.getText("count"));
	}

	@Test
	public void emptyUrlAndErrorStatusFail() throws Exception {
		DataSet in = new DataSet();
		int before = count;
		for (String url : new String[] { " ", "http://127.0.0.1:18931/fail" }) {
			in.setProperty("http.url", url);
			try {
				run("http/get", in);
				fail(url);
			} catch (ResourceException e) {
			}
		}
		// Only /fail reached the server; the blank URL failed before sending any request.
		assertEquals(before + 1, count);
	}
}
