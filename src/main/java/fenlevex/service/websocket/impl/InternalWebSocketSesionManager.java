package fenlevex.service.websocket.impl;

import fenlevex.service.websocket.WebSocketSession;
import fenlevex.service.websocket.WebSocketSessionManager;

import java.util.ArrayList;
import java.util.List;

public class InternalWebSocketSesionManager implements WebSocketSessionManager {
	private List<WebSocketSession> wsSessionList = new ArrayList<WebSocketSession>();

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

		for (WebSocketSession ws : wsSessionList) {
			ws.forceClose();
		}
	}

}
