/*
 * Contract for adding and removing WebSocket sessions and for handling server shutdown.
 */
package fenlevex.service.websocket;

public interface WebSocketSessionManager {
	public void registWebSocketSession(WebSocketSession wsSession);
	public void removeWebSocketSession(WebSocketSession wsSession);
	public void onServerShutdown();
}
