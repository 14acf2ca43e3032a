package corelogic.spi.management;

import corelogic.spi.adapter.ResourceAdapter;

/**
 * What a processor factory is given for one BLD execution: the adapter the BLD runs on.
 */
public class IOSchemaContext {

	private ResourceAdapter resourceAdapter;

	/**
	 * BLContextFactory makes a new context for each processor it creates.
	 */
	public IOSchemaContext(ResourceAdapter resourceAdapter) {
		this.resourceAdapter = resourceAdapter;
	}

	public ResourceAdapter getResourceAdapter() {
		return resourceAdapter;
	}
}
