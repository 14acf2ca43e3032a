/*
 * Connection factory of the jdbc adapter: on each call it asks its ResourceAdapterImpl for a
 * database connection and wraps it in a ConnectionImpl, turning a SQLException into a
 * ResourceException.
 */
package corelogic.adapter.jdbc;

import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.ConnectionFactory;
import fenlevex.data.cci.ConnectionSpec;

import java.sql.SQLException;

public class ConnectionFactoryImpl implements ConnectionFactory {

	private ResourceAdapterImpl adapter;

	ConnectionFactoryImpl(ResourceAdapterImpl adapter) {
		this.adapter = adapter;
	}

	/**
	 * Opens a new database connection each time.
	 */
	public Connection getConnection() throws ResourceException {
		try {
			return new ConnectionImpl(adapter.openConnection());
		} catch (SQLException e) {
			throw new ResourceException(e);
		}
	}

	/**
	 * The spec is ignored.
	 */
	public Connection getConnection(ConnectionSpec spec) throws ResourceException {
		return getConnection();
	}
}
