/*
 * Logs, at debug level, the class name and value stored under "cf.df" in each event it receives,
 * or null when that key is absent.
 */
package fenlevex.service.distributed;

import fenlevex.log.Logger;
import fenlevex.service.event.EventObject;
import fenlevex.service.event.listener.AbstractFrameworkEventListener;

public class ClusteringEventCheckListener extends AbstractFrameworkEventListener {
	public void raiseEvent(String eventName , EventObject eventSource) {
		Object obj = eventSource.get("cf.df");
		Logger.debug.println("<AbstractFrameworkEventListener> receive "+(obj == null ? null : obj.getClass().getName())+" "+obj);
	}
}
