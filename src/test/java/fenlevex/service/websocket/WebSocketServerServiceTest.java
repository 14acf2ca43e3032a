/*
 * Tests WebSocketServerService over real sockets. The cases are plain and secure WebSocket
 * clients, comet long polling with POSTed messages, the test page, the policy file answer,
 * forbidden methods, SSL-only mode and shutdown. Echo sessions and Manager write each callback as
 * text into the shared EVENTS queue, which tests read with expect, and Manager keeps live sessions
 * in SESSIONS. start creates a keystore with keytool and builds an HTTP client that trusts it
 * before it starts CoreApplication. The last test drives one comet session through proxy Netty
 * channel objects.
 */
package fenlevex.service.websocket;

import static org.junit.Assert.*;

import fenlevex.CoreApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.net.http.WebSocket;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpMessage;
import org.jboss.netty.util.CharsetUtil;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CoreApplication on src/test/resources/websocket runs the service on 127.0.0.1:18090, with a
 * keystore generated here; the onlySsl and stop tests start services of their own.
 */
public class WebSocketServerServiceTest {

	/**
	 * All sessions of all tests write here, so events from other sessions can come between the
	 * ones a test waits for.
	 */
	static final BlockingQueue<String> EVENTS = new LinkedBlockingQueue<String>();

	/**
	 * A copy-on-write list, so the stop test can stream it while server callbacks add and remove
	 * entries.
	 */
	static final List<WebSocketSession> SESSIONS = new CopyOnWriteArrayList<WebSocketSession>();

	/**
	 * Deleted and generated again by start on every run.
	 */
	private static final String KS = "target/websocket/ks.p12";

	/**
	 * Built once in start. It speaks HTTP/1.1 and trusts the generated certificate, so wss and
	 * https requests succeed.
	 */
	private static HttpClient http;

	/**
	 * Instantiated by the server from its class name. It echoes each text with an "echo:" prefix
	 * and records open, msg and close events.
	 */
	public static class Echo extends WebSocketSession {
		public void onOpen() {
			EVENTS.add("open " + getId());
		}

		public void onMessage(String message) {
			EVENTS.add("msg " + message);
			sendMessage("echo:" + message);
		}

		public void onClose() {
			EVENTS.add("close " + getId());
		}
	}

	/**
	 * The session manager that service() names by the id ws.manager. It records regist and remove
	 * events and keeps SESSIONS up to date.
	 */
	public static class Manager implements WebSocketSessionManager {
		public void registWebSocketSession(WebSocketSession s) {
			SESSIONS.add(s);
			EVENTS.add("regist " + s.getId());
		}

		public void removeWebSocketSession(WebSocketSession s) {
			SESSIONS.remove(s);
			EVENTS.add("remove " + s.getId());
		}

		public void onServerShutdown() {
		}
	}

	/** Text frames in, "closed" when the connection ends. */
	static class Client implements WebSocket.Listener {
		/**
		 * Holds each text frame in order, and "closed" once the connection ends by close or by
		 * error.
		 */
		final BlockingQueue<String> in = new LinkedBlockingQueue<String>();

		public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
			in.add(data.toString());
			// Asks for the next frame. Without this call the client would get no more messages
			// after the first one.
			ws.request(1);
			return null;
		}

		public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
			in.add("closed");
			return null;
		}

		public void onError(WebSocket ws, Throwable error) {
			in.add("closed");
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		new File(KS).delete();
		new File(KS).getParentFile().mkdirs();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ws",
				"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", KS, "-storepass", "secret").inheritIO().start();
		assertEquals(0, p.waitFor());
		// The same store is loaded as the only trust material, so the client trusts the generated
		// certificate.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KS)) {
			ks.load(in, "secret".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).sslContext(ssl).build();
		// Started last, once the keystore file exists.
		CoreApplication.getInstance("src/test/resources/websocket/config.xml").startup();
	}

	@AfterClass
	public static void stop() {
		CoreApplication.getInstance().shutdown();
	}

	/** Waits for the event that starts with the given text, skipping those of other sessions. */
	private static String expect(String event) throws InterruptedException {
		// Events that do not match are thrown away for good. A later expect cannot find an event
		// skipped here, so each test must expect events in the order its session raises them.
		for (String e; (e = EVENTS.poll(5, TimeUnit.SECONDS)) != null;)
			if (e.startsWith(event))
				return e;
		throw new AssertionError(event + " expected");
	}

	private static String take(BlockingQueue<String> q) throws InterruptedException {
		return q.poll(5, TimeUnit.SECONDS);
	}

	private static WebSocket connect(String uri, Client c) throws Exception {
		return http.newWebSocketBuilder().buildAsync(URI.create(uri), c).get(5, TimeUnit.SECONDS);
	}

	private static HttpResponse<byte[]> send(String method, String path, String body, String... headers)
			throws Exception {
		// A null body sends no body. The header arguments are name and value pairs.
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:18090" + path))
				.method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
		// The guard keeps an empty argument list away from headers(), which rejects it.
		if (headers.length > 0)
			b.headers(headers);
		// A new client each time: the server may close a kept-alive connection after a comet answer.
		return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(b.build(), BodyHandlers.ofByteArray());
	}

	/** A comet GET that waits for the session's messages. */
	private static CompletableFuture<HttpResponse<byte[]>> poll(String url, String... headers) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:18090" + url));
		if (headers.length > 0)
			b.headers(headers);
		// Sent asynchronously so the test can POST messages while this GET is still waiting for
		// its answer.
		return http.sendAsync(b.build(), BodyHandlers.ofByteArray());
	}

	/**
	 * Starts a second server on its own port with Echo sessions. A keystore is set only in
	 * SSL-only mode, so the plain one offers no TLS.
	 */
	private static WebSocketServerService service(int port, boolean onlySsl) throws Exception {
		WebSocketServerService s = new WebSocketServerService();
		s.setListenIp("127.0.0.1");
		s.setListenPort(port);
		s.setWebSocketSessionManagerId("ws.manager");
		s.setWebSocketSessionClassname(Echo.class.getName());
		s.setSslKeystoreFilepath(onlySsl ? KS : null);
		s.setSslKeystorePassword("secret");
		s.setOnlySsl(onlySsl);
		s.startService();
		return s;
	}

	@Test
	public void webSocketClientTalksToSession() throws Exception {
		Client c = new Client();
		WebSocket ws = connect("ws://127.0.0.1:18090/websocket", c);
		String id = expect("open WS:127.0.0.1:").substring(5);
		expect("regist " + id);
		ws.sendText("hi", true);
		expect("msg hi");
		assertEquals("echo:hi", take(c.in));
		ws.sendClose(WebSocket.NORMAL_CLOSURE, "");
		assertEquals("closed", take(c.in));
		// For a WebSocket session, remove comes before close; a comet session closed with ^x gives
		// close before remove.
		expect("remove " + id);
		expect("close " + id);
	}

	@Test
	public void cometSessionQueuesScriptAndClosesOnX() throws Exception {
		String url = "/comet?id=c1";
		HttpResponse<byte[]> r = send("GET", url, null);
		assertEquals(200, r.statusCode());
		// The first GET opens the comet session and answers "O" straight away.
		assertEquals("O", new String(r.body()));
		// A comet id is "COMET:", the client address, a colon and the request query.
		String id = "COMET:127.0.0.1:?id=c1";
		expect("open " + id);
		expect("regist " + id);
		// This waiting GET asks for gzip. The 100 ms pause lets it reach the server before the
		// POSTs are sent.
		CompletableFuture<HttpResponse<byte[]>> poll = poll(url, "Accept-Encoding", "gzip");
		Thread.sleep(100);
		// The server accepts each POST with 202 and passes its body to onMessage.
		assertEquals(202, send("POST", url, "a").statusCode());
		assertEquals(202, send("POST", url, "b").statusCode());
		expect("msg a");
		expect("msg b");
		r = poll.get(5, TimeUnit.SECONDS);
		assertEquals("gzip", r.headers().firstValue("Content-Encoding").orElse(""));
		// Both echoes arrive in one gzip answer, as z.s calls in the order the messages were sent.
		assertEquals("z.s('echo:a');z.s('echo:b');",
				new String(new GZIPInputStream(new ByteArrayInputStream(r.body())).readAllBytes(), "UTF-8"));
		// The body ^x ends the session, which gives close and then remove.
		assertEquals(202, send("POST", url, "^x").statusCode());
		expect("close " + id);
		expect("remove " + id);
	}

	@Test
	public void testPageAndPolicyFile() throws Exception {
		HttpResponse<byte[]> r = send("GET", "/ws-test", null);
		assertEquals(200, r.statusCode());
		assertEquals("text/html; charset=UTF-8", r.headers().firstValue("Content-Type").orElse(""));
		// The page's script connects to this server's own address and port.
		assertTrue(new String(r.body(), "UTF-8").contains("new WebSocket('ws://127.0.0.1:18090/websocket')"));
		try (Socket s = new Socket("127.0.0.1", 18090)) {
			// The policy request ends with a zero byte. The answer is read until a zero byte or
			// the end of the stream, since b > 0 stops on both 0 and -1.
			s.getOutputStream().write("<policy-file-request/>\0".getBytes("US-ASCII"));
			StringBuilder sb = new StringBuilder();
			for (int b = s.getInputStream().read(); b > 0; b = s.getInputStream().read())
				sb.append((char) b);
			assertTrue(sb.toString(), sb.toString().contains("<allow-access-from domain=\"*\" to-ports=\"*\"/>"));
		}
	}

	@Test
	public void secureClientOnTheSamePort() throws Exception {
		Client c = new Client();
		// Uses wss on 18090, the same port the plain tests use, so the server must tell TLS
		// traffic from plain traffic there.
		WebSocket ws = connect("wss://127.0.0.1:18090/websocket", c);
		ws.sendText("secure", true);
		assertEquals("echo:secure", take(c.in));
		ws.sendClose(WebSocket.NORMAL_CLOSURE, "");
		assertEquals("closed", take(c.in));
	}

	@Test
	public void onlySslRefusesPlainClient() throws Exception {
		WebSocketServerService s = service(18091, true);
		try (Socket sock = new Socket("127.0.0.1", 18091)) {
			// Plain HTTP sent to the SSL-only port is closed without any reply, so read returns -1
			// within the 5 s timeout. An https request to the same port then gets 200.
			sock.getOutputStream().write("GET /ws-test HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes("US-ASCII"));
			sock.setSoTimeout(5000);
			assertEquals(-1, sock.getInputStream().read());
			assertEquals(200, http.send(HttpRequest.newBuilder(URI.create("https://127.0.0.1:18091/ws-test")).build(),
					BodyHandlers.discarding()).statusCode());
		} finally {
			s.stopService();
		}
	}

	@Test
	public void stopServiceClosesSessionsAndFreesPort() throws Exception {
		WebSocketServerService s = service(18092, false);
		Client c = new Client();
		connect("ws://127.0.0.1:18092/websocket", c);
		// This GET opens the comet session "stop". The raw socket below then leaves a poll
		// waiting, so stopService meets an open comet request.
		http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:18092/comet?id=stop")).build(),
				BodyHandlers.discarding());
		try (Socket poll = new Socket("127.0.0.1", 18092)) {
			poll.getOutputStream().write("GET /comet?id=stop HTTP/1.1\r\nHost: x\r\n\r\n".getBytes("US-ASCII"));
			// 200 ms lets the raw poll reach the server before the stop.
			Thread.sleep(200);
			s.stopService();
			assertEquals("closed", take(c.in));
			poll.setSoTimeout(5000);
			poll.getInputStream().readAllBytes(); // a 403 at most, then the end of the stream
		}
		// The comet session must still be in the list and marked terminated after the stop.
		assertTrue(SESSIONS.stream().anyMatch(x -> x.getId().equals("COMET:127.0.0.1:?id=stop") && x.isTerminated()));
		// Binding the port again throws if stopService did not release it.
		new ServerSocket(18092, 1, InetAddress.getByName("127.0.0.1")).close();
	}

	@Test
	public void cometMessageEscaping() throws Exception {
		String url = "/comet?id=esc";
		send("GET", url, null);
		CompletableFuture<HttpResponse<byte[]>> poll = poll(url);
		Thread.sleep(100);
		// The text holds a quote, a backslash and CR LF, and each must come back escaped inside
		// the z.s string. This GET sent no Accept-Encoding, so the body is not compressed.
		send("POST", url, "it's a\\b\r\nc");
		HttpResponse<byte[]> r = poll.get(5, TimeUnit.SECONDS);
		assertFalse(r.headers().firstValue("Content-Encoding").isPresent());
		assertEquals("z.s('echo:it\\'s a\\\\b\\r\\nc');", new String(r.body(), "UTF-8"));
		// Ends the session so it does not stay open.
		send("POST", url, "^x");
	}

	@Test
	public void unsupportedMethodIsForbidden() throws Exception {
		// PUT and DELETE are answered with 403 on both the websocket path and the comet path.
		assertEquals(403, send("PUT", "/websocket", "x").statusCode());
		assertEquals(403, send("DELETE", "/comet?id=c1", null).statusCode());
	}

	/** The flush writes "a" while "b" is sent; "b" goes in a flush of its own. */
	@Test
	public void cometMessageDuringAFlush() throws Exception {
		BlockingQueue<Object> written = new LinkedBlockingQueue<Object>();
		CountDownLatch go = new CountDownLatch(1);
		Channel ch = (Channel) Proxy.newProxyInstance(Channel.class.getClassLoader(), new Class<?>[] { Channel.class }, (p, m, a) -> {
			if (!m.getName().equals("write"))
				return m.getName().equals("getRemoteAddress") ? new InetSocketAddress("127.0.0.1", 1) : null;
			written.add(a[0]);
			go.await();
			// Returns a succeeded future, so the session sees the write as done.
			return Channels.succeededFuture((Channel) p);
		});
		Echo s = new Echo();
		s.setCometMode();
		// Every method of the context proxy returns the channel.
		s.setChannelHandlerContext((ChannelHandlerContext) Proxy.newProxyInstance(Channel.class.getClassLoader(),
				new Class<?>[] { ChannelHandlerContext.class }, (p, m, a) -> ch));
		// The test thread only gets past this call if sendMessage returns while the write of "a"
		// is still held by go.
		s.sendMessage("a");
		assertNotNull(written.poll(5, TimeUnit.SECONDS));
		// "b" is sent from another thread while "a" is still held, and the 200 ms pause gives it
		// time to arrive first.
		new Thread(() -> s.sendMessage("b")).start();
		Thread.sleep(200);
		go.countDown();
		// The second write carries only "b". That shows it was neither merged into the held write
		// nor lost.
		assertEquals("z.s('b');", ((HttpMessage) written.poll(5, TimeUnit.SECONDS)).getContent().toString(CharsetUtil.UTF_8));
	}
}
