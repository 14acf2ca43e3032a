package fenlevex.service;

import fenlevex.CoreApplication;
import fenlevex.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the configured services in list order and stops them in reverse order.
 */
public class ServiceManager {

	private List<Service> serviceList = new ArrayList<Service>();

	public void setServiceList(List<Service> serviceList) {
		// The list is kept as given, not copied, so later changes to it affect start and stop.
		this.serviceList = serviceList;
	}

	public Service[] getServiceArray() {
		// A snapshot: changes to the array do not reach the list.
		return serviceList.toArray(new Service[serviceList.size()]);
	}

	/**
	 * A failing service stops the startup.
	 */
	public void startService(CoreApplication app) throws Exception {
		for (Service service : serviceList) {
			Logger.sys.println("<f:ServiceManager> start " + service.getClass().getName() + " name=" + service.getName());
			// An exception here leaves the earlier services running and skips the rest.
			service.start();
		}
	}

	/**
	 * Every service is stopped, even when one before it fails.
	 */
	public void stopService(CoreApplication app) {
		// Reverse order, so a service stops before those started ahead of it.
		for (int i = serviceList.size() - 1; i >= 0; i--) {
			Service service = serviceList.get(i);
			try {
				service.stop();
				// Logged only after a successful stop.
				Logger.sys.println("<f:ServiceManager> stop " + service.getClass().getName() + " name=" + service.getName());
			} catch (Exception e) {
				Logger.err.println("<f:ServiceManager> stop failed " + service.getClass().getName(), e);
			}
		}
	}
}
