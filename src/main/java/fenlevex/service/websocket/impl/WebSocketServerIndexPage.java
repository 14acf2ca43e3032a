package fenlevex.service.websocket.impl;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.util.CharsetUtil;

/**
 * Fixed replies of the WebSocket server: the test page and the Flash cross-domain policy.
 */
public class WebSocketServerIndexPage {
	private WebSocketServerIndexPage() {
	}

	/**
	 * An HTML page that opens a WebSocket to location, sends what is typed and shows what comes
	 * back.
	 */
	public static ChannelBuffer getContent(String location) {
		// location goes into single-quoted JavaScript as is, so it must contain no quote or
		// backslash. The Java "\\n" becomes the JavaScript escape \n, ending each shown line.
		// readyState 1 is OPEN. Returning false keeps the form from submitting and reloading the
		// page.
		return ChannelBuffers.copiedBuffer("<html><head><title>WebSocket Test</title></head><body>\n"
				+ "<script>\n"
				+ "var socket = new WebSocket('" + location + "');\n"
				+ "function show(text) { document.getElementById('output').value += text + '\\n'; }\n"
				+ "socket.onopen = function() { show('[open] " + location + "'); };\n"
				+ "socket.onclose = function() { show('[closed]'); };\n"
				+ "socket.onmessage = function(event) { show('< ' + event.data); };\n"
				+ "function send(form) {\n"
				+ "  if (socket.readyState == 1) { socket.send(form.message.value); show('> ' + form.message.value); }\n"
				+ "  else { show('[not open]'); }\n"
				+ "  form.message.value = '';\n"
				+ "  return false;\n"
				+ "}\n"
				+ "</script>\n"
				+ "<form onsubmit=\"return send(this);\">\n"
				+ "<input type=\"text\" name=\"message\" size=\"60\"/> <input type=\"submit\" value=\"Send\"/>\n"
				+ "</form>\n"
				+ "<textarea id=\"output\" rows=\"20\" cols=\"80\" readonly></textarea>\n"
				+ "</body></html>\n", CharsetUtil.UTF_8);
	}

	/** The Flash cross-domain policy, any domain and port, ended by a NUL byte. */
	public static ChannelBuffer getDomainPolicy() {
		// A new buffer per call, since writing one consumes it. The closing NUL answers the
		// NUL-terminated request that FlexDecoder reads.
		return ChannelBuffers.copiedBuffer("<?xml version=\"1.0\"?>\n"
				+ "<cross-domain-policy><allow-access-from domain=\"*\" to-ports=\"*\"/></cross-domain-policy>\0",
				CharsetUtil.US_ASCII);
	}
}
