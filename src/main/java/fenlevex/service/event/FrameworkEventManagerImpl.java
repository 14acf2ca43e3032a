package fenlevex.service.event;

import fenlevex.log.Logger;
import fenlevex.service.distributed.ClusteringEventService;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each event to every listener whose scopes cover its name. With a clustering event
 * service set, a cluster message whose propagation is on is sent to the cluster instead; it
 * comes back to every node, this one included, with propagation off.
 */
public class FrameworkEventManagerImpl implements FrameworkEventManager {

	/** The only name the clustering event service delivers received events under. */
	private static final String CLUSTERING_EVENT = "cf:clusteringEventMsg";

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
		listeners.addIfAbsent(eventListener);
	}

	@Override
	public void unregistFrameworkEventListener(FrameworkEventListener eventListener) {
		listeners.remove(eventListener);
	}

	/**
	 * A failing listener is logged and the others still get the event; when sending to the
	 * cluster fails, the event is delivered here only.
	 */
	@Override
	public void raiseEvent(String eventName, EventObject eventSource) {
		if (clusteringEventService != null && eventSource != null && eventSource.isPropagation()
				&& CLUSTERING_EVENT.equals(eventName)) {
			try {
				clusteringEventService.send(eventSource);
				return;
			} catch (Exception e) {
				Logger.err.println("<f:FrameworkEventManagerImpl> cluster send failed " + eventName, e);
			}
		}
		for (FrameworkEventListener listener : listeners) {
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
		if (scopes == null) {
			return false;
		}
		for (String scope : scopes.split(",")) {
			scope = scope.trim();
			if (scope.equals(eventName)
					|| (scope.endsWith("*") && eventName.startsWith(scope.substring(0, scope.length() - 1)))) {
				return true;
			}
		}
		return false;
	}
}
