package fenlevex.service.event;

import java.util.Map;

/**
 * Dispatches named framework events to listeners.
 */
public interface FrameworkEventManager {

	/**
	 * Replaces the listeners with the values of the map.
	 */
	void setEventListenerMap(Map<String, FrameworkEventListener> eventListenerMap);

	/**
	 * Adds a listener beside those of setEventListenerMap; a later setEventListenerMap call drops
	 * it.
	 */
	void registFrameworkEventListener(FrameworkEventListener eventListener);

	void unregistFrameworkEventListener(FrameworkEventListener eventListener);

	/**
	 * @param eventSource may be null
	 */
	void raiseEvent(String eventName, EventObject eventSource);

	/**
	 * @return whether a listener covers the event name
	 */
	boolean existEventListener(String scope);
}
