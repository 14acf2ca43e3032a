package fenlevex.service.event;

/**
 * Receives the framework events its scopes cover.
 */
public interface FrameworkEventListener {

	/**
	 * @param eventSource the event values; null for events that carry none
	 */
	void raiseEvent(String eventName, EventObject eventSource);

	/**
	 * @return comma separated event names; a trailing '*' matches any name with that prefix
	 */
	String getEventScopes();
}
