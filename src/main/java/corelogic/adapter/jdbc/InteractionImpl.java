/*
 * Executes a BLD on one jdbc ConnectionImpl; the base class loads the schema and counts the run
 * before it calls the execute hook here.
 */
package corelogic.adapter.jdbc;

import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.Interaction;
import fenlevex.data.schema.IOSchema;
import fenlevex.data.schema.Processor;

import corelogic.adapter.AbstractInteraction;

/**
 * Runs the BLD's processor on the connection in one transaction: committed when it ends, rolled
 * back when it fails.
 */
public class InteractionImpl
extends AbstractInteraction
implements Interaction {

	private ConnectionImpl conn;

	InteractionImpl(ConnectionImpl conn) {
		this.conn = conn;
	}

	protected void execute(String trcode, DataSet input, DataSet output, IOSchema schema)
	throws ResourceException {
		Processor prss = schema.createProcessor();
		// The processor must hold the connection before it runs, since JdbcProcessor takes its
		// JDBC connection from it.
		prss.setDataSetConnection(conn);
		conn.beginTransaction();
		try {
			prss.execute(input, output);
			conn.commitTransaction();
		} catch (Exception e) {
			conn.rollbackTransaction();
			// A ResourceException passes through unchanged; any other failure, such as a
			// SQLException, is wrapped, so callers see one exception type.
			throw e instanceof ResourceException ? (ResourceException) e : new ResourceException(e);
		}
	}

	public Connection getConnection() {
		return conn;
	}

	public void close() throws ResourceException {
	}
}
