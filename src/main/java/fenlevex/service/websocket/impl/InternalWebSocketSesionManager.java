/*
 * Keeps the registered WebSocket sessions in a copy-on-write list. onServerShutdown only empties
 * the list, while closeAll force-closes each session and leaves it in the list.
 */
package fenlevex.service.websocket.impl;

import fenlevex.service.websocket.WebSocketSession;
import fenlevex.service.websocket.WebSocketSessionManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InternalWebSocketSesionManager implements WebSocketSessionManager {
	private List<WebSocketSession> wsSessionList = new CopyOnWriteArrayList<WebSocketSession>();

	public void registWebSocketSession(WebSocketSession session) {
		wsSessionList.add(session);
	}

	public void removeWebSocketSession(WebSocketSession session) {
		wsSessionList.remove(session);
	}

	public void onServerShutdown() {
		wsSessionList.clear();
	}

	public void closeAll() {

		// The loop walks a snapshot, so sessions added or removed during forceClose don't disturb
		// it.
		for (WebSocketSession ws : wsSessionList) {
			ws.forceClose();
		}
	}

}
