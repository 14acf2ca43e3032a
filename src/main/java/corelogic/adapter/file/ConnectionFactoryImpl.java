/*
 * Connection factory of the file adapter: each call makes a new connection over the one
 * AdapterProperties object given at construction, so all of its connections share the same
 * settings.
 */
package corelogic.adapter.file;

import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.ConnectionFactory;
import fenlevex.data.cci.ConnectionSpec;

/**
 * Hands each connection the adapter's properties.
 */
public class ConnectionFactoryImpl implements ConnectionFactory {

	private AdapterProperties properties;

	ConnectionFactoryImpl(AdapterProperties properties) {
		this.properties = properties;
	}

	public Connection getConnection() throws ResourceException {
		return new ConnectionImpl(properties);
	}

	public Connection getConnection(ConnectionSpec spec) throws ResourceException {
		return getConnection();
	}
}
