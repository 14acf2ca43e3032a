package sample.websocket;

import fenlevex.service.websocket.WebSocketSession;

/** Sends every message back to the client that sent it. */
public class EchoSession extends WebSocketSession {
	public void onMessage(String message) {
		// Sent on this session only, so other clients never see the message.
		sendMessage(message);
	}
}
