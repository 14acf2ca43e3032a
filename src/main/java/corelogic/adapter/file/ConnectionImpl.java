/*
 * Connection for the file adapter that carries the adapter's properties to every interaction it
 * creates. Its transaction and close methods do nothing, so its only state is the shared
 * properties object.
 */
package corelogic.adapter.file;

import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.Interaction;

import corelogic.adapter.AbstractConnection;

public class ConnectionImpl extends AbstractConnection implements Connection  {

	private AdapterProperties properties;
	
	
	ConnectionImpl(AdapterProperties properties) {
		this.properties = properties;
	}
	
	AdapterProperties getAdapterProperties() {
		return this.properties;
	}

	@Override
	public Interaction createInteraction() throws ResourceException {
		// Each call returns a new interaction bound to this connection, which reads the properties
		// back through getAdapterProperties.
		return new InteractionImpl(this);
	}
	
	@Override
	public void beginTransaction() throws ResourceException {
		
	}
	
	@Override
	public void rollbackTransaction() throws ResourceException {

	}
	
	@Override
	public void close() throws ResourceException {

	}
	
	@Override
	public void commitTransaction() throws ResourceException {

	}
	
}
