/*
 * Counts live HTTP sessions by keeping their ids in a static concurrent map. The session-create
 * event adds the id, the destroy event removes it, and getUserCount returns the map's size.
 */
package fenlevex.service.monitor;

import fenlevex.service.event.EventObject;
import fenlevex.service.event.listener.AbstractFrameworkEventListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSessionEvent;

public class WebuserCounter extends AbstractFrameworkEventListener {
	private static Map<String, String> sessionMap = new ConcurrentHashMap<String, String>();
	
	@Override
	public void raiseEvent(String eventName, EventObject eventSource) {
		// Events without an "httpSessionEvent" entry are ignored.
		HttpSessionEvent s = (HttpSessionEvent) eventSource.get("httpSessionEvent");
		if(s == null) {
			return;
		}
		
		String sid = s.getSession().getId();
		
		if("cf:webuserSessionCreate".equals(eventName)) {
			// Keyed by id, so a repeated create event still counts once.
			sessionMap.put(sid, sid);
		}else if("cf:webuserSessionDestory".equals(eventName)){
			sessionMap.remove(sid);
		}
	}

	public static int getUserCount() {
		return sessionMap.size();
	}
}
