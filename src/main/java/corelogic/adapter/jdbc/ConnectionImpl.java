/*
 * Wraps one JDBC connection as a framework connection. InteractionImpl drives its transaction
 * calls around a processor run, JdbcProcessor reaches the raw connection through
 * getJdbcConnection, and each SQLException is rethrown as a ResourceException.
 */
package corelogic.adapter.jdbc;

import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.Interaction;

import corelogic.adapter.AbstractConnection;

import java.sql.SQLException;

/**
 * Begin, commit and rollback are those of the database connection.
 */
public class ConnectionImpl
extends AbstractConnection
implements Connection {

	private java.sql.Connection jdbcConnection;

	ConnectionImpl(java.sql.Connection jdbcConnection) {
		this.jdbcConnection = jdbcConnection;
	}

	/**
	 * Package-private, so only classes of the jdbc adapter, such as JdbcProcessor, get the
	 * underlying connection.
	 */
	java.sql.Connection getJdbcConnection() {
		return jdbcConnection;
	}

	public void beginTransaction() throws ResourceException {
		try {
			// With auto-commit off, every later statement joins one transaction that ends only at
			// commit or rollback.
			jdbcConnection.setAutoCommit(false);
		} catch (SQLException e) {
			throw new ResourceException(e);
		}
	}

	public void commitTransaction() throws ResourceException {
		try {
			jdbcConnection.commit();
		} catch (SQLException e) {
			throw new ResourceException(e);
		}
	}

	public void rollbackTransaction() throws ResourceException {
		try {
			jdbcConnection.rollback();
		} catch (SQLException e) {
			throw new ResourceException(e);
		}
	}

	public void close() throws ResourceException {
		try {
			jdbcConnection.close();
		} catch (SQLException e) {
			throw new ResourceException(e);
		}
	}

	public Interaction createInteraction() throws ResourceException {
		return new InteractionImpl(this);
	}
}
