package corelogic.spi.management;

import fenlevex.service.AbstractService;

import corelogic.spi.adapter.ResourceAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Registry of the resource adapters (bean "corelogic.adapterService"): adapters register through
 * setManagementService, and this service starts and stops them.
 */
public class AdapterManagementService extends AbstractService {

	private List<ResourceAdapter> adapters = new ArrayList<ResourceAdapter>();

	/**
	 * Synchronized with the array copy so a snapshot never sees a half-added list.
	 */
	public synchronized void regist(ResourceAdapter adapter) {
		adapters.add(adapter);
	}

	public synchronized ResourceAdapter[] getResourceAdapterArray() {
		return adapters.toArray(new ResourceAdapter[adapters.size()]);
	}

	/**
	 * @return the adapter of that name, or null
	 */
	public ResourceAdapter getResourceAdapter(String name) {
		// Iterates a copy, so the lookup needs no lock. If names repeat, the first registered
		// adapter wins.
		for (ResourceAdapter ra : getResourceAdapterArray()) {
			if (name.equals(ra.getName()))
				return ra;
		}
		return null;
	}

	public void start() throws Exception {
		status = 1;
		for (ResourceAdapter ra : getResourceAdapterArray())
			ra.start();
		status = 2;
	}

	public void stop() throws Exception {
		status = 3;
		ResourceAdapter[] arr = getResourceAdapterArray();
		// Stops in reverse of the start order, so an adapter started later stops first.
		for (int i = arr.length - 1; i >= 0; i--)
			arr[i].stop();
		status = 0;
	}
}
