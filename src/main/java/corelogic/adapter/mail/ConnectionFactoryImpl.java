/*
 * Connection factory of the mail adapter: every getConnection call returns a new ConnectionImpl,
 * and the spec overload ignores its spec and delegates.
 */
package corelogic.adapter.mail;

import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.ConnectionFactory;
import fenlevex.data.cci.ConnectionSpec;

public class ConnectionFactoryImpl implements ConnectionFactory {

	ConnectionFactoryImpl() {
	}

	public Connection getConnection() throws ResourceException {
		return new ConnectionImpl();
	}

	public Connection getConnection(ConnectionSpec spec) throws ResourceException {
		return getConnection();
	}
}
