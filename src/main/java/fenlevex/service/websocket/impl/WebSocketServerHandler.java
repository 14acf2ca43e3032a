/*
 * Handles every upstream event of one channel for a server that speaks both HTTP and WebSocket.
 * HTTP requests are routed by URI. "/comet?" requests drive a long-polling session, looked up by
 * address and query in a map that all handlers share. "/ws-test" and "/favicon.ico" get fixed
 * replies, and any other GET or POST is upgraded by a WebSocket handshake. Each session is
 * attached to the channel context, so later frames and the disconnect event find it. On disconnect
 * a WebSocket session is closed at once, while a scheduled closer gives a comet session time to
 * reconnect.
 */
package fenlevex.service.websocket.impl;

import fenlevex.CoreApplication;
import fenlevex.log.Logger;
import fenlevex.log.LoggerFactory;
import fenlevex.log.LoggerWriter;
import fenlevex.pool.Selector;
import fenlevex.service.websocket.WebSocketSession;
import fenlevex.service.websocket.WebSocketSessionManager;

import java.net.InetSocketAddress;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import org.jboss.netty.util.CharsetUtil;

public class WebSocketServerHandler extends SimpleChannelUpstreamHandler {

	private static final String WEBSOCKET_PATH = "/websocket";

	/**
	 * Set by each handshake and read when a close frame arrives; WebSocketServerPipelineFactory
	 * builds a new handler per pipeline, so it belongs to one channel.
	 */
	private WebSocketServerHandshaker handshaker;
	/**
	 * Every manager is told of each session opened here and of its removal when it closes.
	 */
	private WebSocketSessionManager[] wsSessionManager;

	private Class<WebSocketSession> wsSessionClass;

	/**
	 * Holds comet sessions keyed by getCometSessionId. The same map goes to every handler, which
	 * lets a reconnecting poll on a new channel find its existing session.
	 */
	private Map<String, WebSocketSession> wsMap;

	private LoggerWriter cometLog;

	public WebSocketServerHandler(Map<String, WebSocketSession> wsMap, Class<WebSocketSession> wsSessionClass,
			WebSocketSessionManager... wsSessionManager) {
		this.wsMap = wsMap;
		this.wsSessionManager = wsSessionManager;
		this.wsSessionClass = wsSessionClass;
		cometLog = LoggerFactory.getLoggerWriter("comet");

	}

	private void log4Comet(String txt) {
		if (cometLog != null) {
			cometLog.println(txt);
		}
	}

	/**
	 * Requires the configured session class to have an accessible no-argument constructor;
	 * otherwise the reflective exception propagates to the caller.
	 */
	private WebSocketSession getWebSocketSessionInstance() throws IllegalAccessException, InstantiationException {

		return wsSessionClass.newInstance();
	}

	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		super.channelConnected(ctx, e);
	}

	/**
	 * Attaching the session to the context is what lets handleWebSocketFrame, channelDisconnected
	 * and exceptionCaught find it later.
	 */
	private WebSocketSession createWebSocketSession(ChannelHandlerContext ctx, boolean cometMode) throws Exception {
		WebSocketSession wsSession = getWebSocketSessionInstance();
		if (cometMode)
			wsSession.setCometMode();
		wsSession.setChannelHandlerContext(ctx);

		ctx.setAttachment(wsSession);
		return wsSession;
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		Object msg = e.getMessage();
		if (msg instanceof HttpRequest) {
			handleHttpRequest(ctx, (HttpRequest) msg);
		} else if (msg instanceof WebSocketFrame) {
			handleWebSocketFrame(ctx, (WebSocketFrame) msg);
		} else {

			// 소켓프레임 : policy-file-request
			ChannelBuffer cnt = WebSocketServerIndexPage.getDomainPolicy();
			// Any message that is neither an HTTP request nor a frame is answered with the domain
			// policy buffer, and the channel is not closed here.
			e.getChannel().write(cnt);
		}
	}

	/**
	 * Gzip is off when the URI contains gzip=false or Accept-Encoding lacks gzip. A missing header
	 * makes getHeader return null, and the resulting exception also yields false.
	 */
	private boolean isGzipSupport(HttpRequest req) {
		try {
			if (req.getUri().indexOf("gzip=false") >= 0)
				return false;
			if (req.getHeader("Accept-Encoding").indexOf("gzip") < 0)
				return false;
			else
				return true;

		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Builds the key from the client IP and the query including its question mark. For example, a
	 * client at host address A requesting "/comet?id=7" gives "COMET:A:?id=7", so polls from one
	 * address with the same query share a session. Without a "?", substring(-1) throws and the
	 * query stays empty.
	 */
	private String getCometSessionId(HttpRequest req, Channel channel) {
		InetSocketAddress addr = (InetSocketAddress) channel.getRemoteAddress();
		String uri = req.getUri();
		int queryIndex = uri.indexOf("?");
		String query = "";
		try {
			query = uri.substring(queryIndex);
		} catch (IndexOutOfBoundsException e) {
		}
		return "COMET:" + addr.getAddress().getHostAddress() + ":" + query;

	}

	private void handleHttpRequest(ChannelHandlerContext ctx, HttpRequest req) throws Exception {
		// Allow only GET and POST methods.
		if (req.getMethod() != HttpMethod.GET && req.getMethod() != HttpMethod.POST) {
			sendHttpResponse(ctx, req, new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN));
			return;
		}

		// CometURL 처리
		if (req.getUri().indexOf("/comet?") == 0) {

			// Only URIs starting with "/comet?" get here. The first request for a key creates,
			// opens and registers the session, and later ones reuse it.
			String sessionId = getCometSessionId(req, ctx.getChannel());
			WebSocketSession wsSession = wsMap.get(sessionId);

			boolean isFirst = false;

			if (wsSession == null) /* 최초 Comet 접속 */{
				wsSession = createWebSocketSession(ctx, true);
				wsSession.setSessionId(sessionId);
				wsMap.put(sessionId, wsSession);
				wsSession.onOpen();
				for (WebSocketSessionManager manager : wsSessionManager) {
					manager.registWebSocketSession(wsSession);
				}
				isFirst = true;

			}

			// A POST carries one client message in its body and returns before the session is
			// rebound to its channel. A body of "^x" force-closes the session, any other body goes
			// to onMessage and gets 202, and an empty body gets 404. Both replies are non-200, so
			// sendHttpResponse closes the connection.
			if (req.getMethod() == HttpMethod.POST) {
				int readableSize = req.getContent().readableBytes();

				if (readableSize > 0) {
					byte[] msgBytes = new byte[readableSize];
					req.getContent().readBytes(msgBytes);

					String val = new String(msgBytes, CharsetUtil.UTF_8);
					if ("^x".equals(val)) {
						wsSession.forceClose();
					} else {
						wsSession.onMessage(val);
					}
					sendHttpResponse(ctx, req, new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.ACCEPTED));
				} else {
					sendHttpResponse(ctx, req, new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND));
				}
				return;
			}

			// A GET is treated as the polling connection. Marking the session connected is what
			// ends a pending CometWebSocketCloser early, and rebinding the context and attachment
			// routes this channel's disconnect to the session.
			wsSession.setSocketConnect(true);
			wsSession.setChannelHandlerContext(ctx);

			ctx.setAttachment(wsSession);
			wsSession.setGzipSupport(isGzipSupport(req));

			ctx.getChannel().getConfig().setConnectTimeoutMillis(5000);

			log4Comet("HTTP REQUEST URL : " + req.getUri());
			// Only the first GET is answered here, with a one-byte "O" body; later GETs stay open
			// with no response from this method.
			if (isFirst) {

				HttpResponse res = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
				res.setContent(ChannelBuffers.copiedBuffer("O", CharsetUtil.UTF_8));
				HttpHeaders.setContentLength(res, res.getContent().readableBytes());
				sendHttpResponse(ctx, req, res);
			}
			return;
		} else if (req.getUri().equals("/ws-test")) {
			HttpResponse res = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
			ChannelBuffer content = WebSocketServerIndexPage.getContent(getWebSocketLocation(req));
			res.setHeader("Content-Type", "text/html; charset=UTF-8");
			HttpHeaders.setContentLength(res, content.readableBytes());

			res.setContent(content);
			sendHttpResponse(ctx, req, res);
			return;
		} else if (req.getUri().equals("/favicon.ico")) {
			HttpResponse res = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND);
			sendHttpResponse(ctx, req, res);
			return;
		}

		// Handshake
		WebSocketServerHandshakerFactory wsFactory = new WebSocketServerHandshakerFactory(getWebSocketLocation(req),
				null, false);
		// The handshake location comes from the Host header, with no subprotocols. A null
		// handshaker means the client's WebSocket version is unsupported, and then no session is
		// created.
		this.handshaker = wsFactory.newHandshaker(req);
		if (this.handshaker == null) {
			wsFactory.sendUnsupportedWebSocketVersionResponse(ctx.getChannel());
			return;
		} else {
			this.handshaker.handshake(ctx.getChannel(), req);
		}

		// The "websocket.init" attribute marks sessions made by the handshake, and close acts only
		// on sessions carrying it.
		WebSocketSession wsSession = createWebSocketSession(ctx, false);
		wsSession.onOpen();
		wsSession.setAttribute("websocket.init", "");
		for (WebSocketSessionManager manager : wsSessionManager) {
			manager.registWebSocketSession(wsSession);
		}
	}

	private void handleWebSocketFrame(ChannelHandlerContext ctx, WebSocketFrame frame) {

		// Check for closing frame
		if (frame instanceof CloseWebSocketFrame) {
			// Uses the handshaker stored by the most recent handshake on this handler.
			this.handshaker.close(ctx.getChannel(), (CloseWebSocketFrame) frame);
			return;
		} else if (frame instanceof PingWebSocketFrame || frame instanceof PongWebSocketFrame) {

			// Pings and pongs alike are answered with a pong carrying the same payload.
			ctx.getChannel().write(new PongWebSocketFrame(frame.getBinaryData()));
			return;
		} else if (!(frame instanceof TextWebSocketFrame)) {
			// Binary and other non-text frames throw here; Netty passes the exception to
			// exceptionCaught, which closes the session and the channel.
			throw new UnsupportedOperationException(
					String.format("%s frame types not supported", frame.getClass().getName()));
		}

		// Hand the text over to the session.
		String request = ((TextWebSocketFrame) frame).getText();
		// The attachment was set by createWebSocketSession right after the handshake, so text
		// frames find a session here.
		WebSocketSession webSocketSession = (WebSocketSession) ctx.getAttachment();
		webSocketSession.onMessage(request);
	}

	private void sendHttpResponse(ChannelHandlerContext ctx, HttpRequest req, HttpResponse res) {
		// Generate an error page if response getStatus code is not OK (200).
		if (res.getStatus().getCode() != 200) {
			// Non-200 responses get their status text as the body, for example "202 Accepted",
			// with a matching Content-Length.
			res.setContent(ChannelBuffers.copiedBuffer(res.getStatus().toString(), CharsetUtil.UTF_8));
			HttpHeaders.setContentLength(res, res.getContent().readableBytes());
		}

		res.setHeader("Access-Control-Allow-Origin", "*");

		// Send the response and close the connection if necessary.
		ChannelFuture f = ctx.getChannel().write(res);
		// The connection closes after the write when the request isn't keep-alive or the status
		// isn't 200, so every 202, 403 and 404 reply ends it.
		if (!HttpHeaders.isKeepAlive(req) || res.getStatus().getCode() != 200) {
			f.addListener(ChannelFutureListener.CLOSE);
		}
	}

	@Override
	public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		super.channelDisconnected(ctx, e);

		WebSocketSession wsSession = (WebSocketSession) ctx.getAttachment();
		// Channels that never got a session, such as the test page or a failed handshake, have no
		// attachment and need no cleanup.
		if (wsSession == null)
			return;
		log4Comet(wsSession.getId() + " CLOSE");
		wsSession.setSocketConnect(false);
		if (wsSession.isCometMode()) {
			CometWebSocketCloser closer = new CometWebSocketCloser(this, wsSession);
			// Comet sessions are not closed at once: the closer waits for a new poll to mark the
			// session connected again.
			CoreApplication.getInstance().getSelectorPool().addSelector(closer, 1000L);
		} else {
			close(wsSession);
		}
	}

	private void close(WebSocketSession wsSession) {
		// Removing the marker after onClose makes a second call do nothing, for example
		// exceptionCaught followed by channelDisconnected. Comet sessions never carry the marker,
		// so CometWebSocketCloser ends them instead.
		if (wsSession != null && wsSession.getAttribute("websocket.init") != null) {
			for (WebSocketSessionManager manager : wsSessionManager) {
				manager.removeWebSocketSession(wsSession);
			}
			wsSession.onClose();
			wsSession.removeAttribute("websocket.init");
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		Logger.err.println("<WebSocketServerHandler> exceptionCaught", e.getCause());

		try {
			close((WebSocketSession) ctx.getAttachment());
		} finally {
			ctx.getChannel().close();
		}
	}

	private String getWebSocketLocation(HttpRequest req) {
		return "ws://" + req.getHeader("Host") + WEBSOCKET_PATH;
	}

	private class CometWebSocketCloser implements Selector {
		private WebSocketServerHandler wsHandler;
		private WebSocketSession wsSession;
		/**
		 * Number of 100 ms polls before giving up; the default of 100 gives about ten seconds.
		 */
		private long timeout = 100;

		private CometWebSocketCloser(WebSocketServerHandler wsHandler, WebSocketSession wsSession) {
			this.wsHandler = wsHandler;
			this.wsSession = wsSession;
			try {
				// The configured timeout is in milliseconds, so 30000 becomes 300 polls. If the
				// attribute is missing or not a Long, the exception is swallowed and the default
				// stays.
				long timeoutMillis = (Long) CoreApplication.getInstance().getAttribute("websocket.comet.timeout");
				timeout = timeoutMillis / 100;

			} catch (Exception e) {
			}
		}

		@Override
		public long runSelectJob() throws InterruptedException {
			// Polls every 100 ms. A new comet GET sets the socket connected, and the job then ends
			// with the session left open. A terminated session skips the rest of the wait.
			for (int i = 0; i < timeout; i++) {
				Thread.sleep(100);
				if (wsSession.isSocketConnect()) {
					return -1;

				}
				if (wsSession.isTerminated())
					/* wsSession 을 ThreadPool 등으로 파기시킨 경우 */ {
					break;
				}
			}

			// From here the session is ended: its entry under getId() is dropped from the shared
			// map, it is closed, and it is unregistered from every manager.
			wsHandler.log4Comet(wsSession.getId() + " 이벤트 수신 =========  CLOSE 시도");
			wsHandler.wsMap.remove(wsSession.getId());
			wsSession.onClose();
			for (WebSocketSessionManager manager : wsHandler.wsSessionManager) {
				manager.removeWebSocketSession(wsSession);
			}

			return -1;
		}
	}

}
