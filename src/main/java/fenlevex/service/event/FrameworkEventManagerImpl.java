package fenlevex.service.event;

import fenlevex.log.Logger;
import fenlevex.service.distributed.ClusteringEventService;

import java.io.NotSerializableException;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each event to every listener whose scopes cover its name. With a clustering event
 * service set, an event whose propagation is on is sent to the cluster instead, its name
 * under "cf.eventName"; it comes back to every node, this one included, with propagation off,
 * and is handed on under that name.
 */
public class FrameworkEventManagerImpl implements FrameworkEventManager {

	/** The name the clustering event service raises every received event under. */
	private static final String CLUSTERING_EVENT = "cf:clusteringEventMsg";

	/** Key of the name an event was raised under, carried through the cluster. */
	private static final String EVENT_NAME = "cf.eventName";

	/**
	 * Copy-on-write, so raiseEvent can iterate while listeners are added or removed; each dispatch
	 * sees a snapshot.
	 */
	private final CopyOnWriteArrayList<FrameworkEventListener> listeners = new CopyOnWriteArrayList<FrameworkEventListener>();

	private ClusteringEventService clusteringEventService;

	public void setClusteringEventService(ClusteringEventService clusteringEventService) {
		this.clusteringEventService = clusteringEventService;
	}

	@Override
	public void setEventListenerMap(Map<String, FrameworkEventListener> eventListenerMap) {
		listeners.clear();
		listeners.addAll(eventListenerMap.values());
	}

	@Override
	public void registFrameworkEventListener(FrameworkEventListener eventListener) {
		// A listener registered twice is kept once and gets each event once.
		listeners.addIfAbsent(eventListener);
	}

	@Override
	public void unregistFrameworkEventListener(FrameworkEventListener eventListener) {
		listeners.remove(eventListener);
	}

	/**
	 * A failing listener is logged and the others still get the event; when sending to the
	 * cluster fails, the event is delivered here only (quietly when a value is not
	 * serializable, as an HttpSessionEvent or a ClusteringInfo).
	 */
	@Override
	public void raiseEvent(String eventName, EventObject eventSource) {
		if (clusteringEventService != null && eventSource != null && eventSource.isPropagation()) {
			// Stored in the caller's EventObject, and kept there even when sending fails.
			eventSource.put(EVENT_NAME, eventName);
			try {
				clusteringEventService.send(eventSource);
				// No local delivery here: the cluster brings the event back to this node too.
				return;
			} catch (NotSerializableException e) {
				Logger.debug.println("<f:FrameworkEventManagerImpl> " + eventName + " stays local: " + e.getMessage());
			} catch (Exception e) {
				Logger.err.println("<f:FrameworkEventManagerImpl> cluster send failed " + eventName, e);
			}
		} else if (eventSource != null && CLUSTERING_EVENT.equals(eventName) && eventSource.get(EVENT_NAME) != null) {
			// A received event goes on under its first name; without the cf.eventName key it stays
			// under cf:clusteringEventMsg.
			eventName = (String) eventSource.get(EVENT_NAME);
		}
		for (FrameworkEventListener listener : listeners) {
			// Scopes are read at every event, so a change takes effect at the next one.
			if (covers(listener.getEventScopes(), eventName)) {
				try {
					listener.raiseEvent(eventName, eventSource);
				} catch (RuntimeException e) {
					Logger.err.println("<f:FrameworkEventManagerImpl> " + eventName + " failed in "
							+ listener.getClass().getName(), e);
				}
			}
		}
	}

	@Override
	public boolean existEventListener(String scope) {
		for (FrameworkEventListener listener : listeners) {
			// scope is matched as an event name, so "cf:start" is covered by a listener with
			// "cf:*".
			if (covers(listener.getEventScopes(), scope)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether a comma separated scope list names the event; "cf:*" covers every "cf:" name.
	 */
	private static boolean covers(String scopes, String eventName) {
		// A listener without scopes gets no events.
		if (scopes == null) {
			return false;
		}
		for (String scope : scopes.split(",")) {
			scope = scope.trim();
			// Entries are trimmed: " cf:start , app*" covers "cf:start" and "appReload", not
			// "cf:stop".
			if (scope.equals(eventName)
					|| (scope.endsWith("*") && eventName.startsWith(scope.substring(0, scope.length() - 1)))) {
				return true;
			}
		}
		return false;
	}
}
