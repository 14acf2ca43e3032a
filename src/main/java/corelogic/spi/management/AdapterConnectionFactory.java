package corelogic.spi.management;

import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.ConnectionFactory;
import fenlevex.data.cci.ConnectionSpec;
import fenlevex.data.cci.Interaction;
import fenlevex.data.schema.IOSchema;
import fenlevex.service.performance.PerformanceMonitor;

/**
 * The framework's connection factory (bean "corelogic.connectionFactory"): each BLD executed on
 * its connections runs on a connection of the adapter that the BLD names. Creating it registers the
 * "bld" performance monitor that the executions count on.
 */
public class AdapterConnectionFactory implements ConnectionFactory {

	public AdapterConnectionFactory() {
		// Registered here so the monitor exists before any execution counts on it.
		PerformanceMonitor.register("bld");
	}

	public Connection getConnection() throws ResourceException {
		return new RoutingConnection();
	}

	public Connection getConnection(ConnectionSpec spec) throws ResourceException {
		return getConnection();
	}

	private static class RoutingConnection implements Connection, Interaction {

		/**
		 * The BLD is loaded here only to learn its adapter name. The run itself goes to that
		 * adapter's connection factory, whose interaction binds the schema and counts it.
		 */
		public void execute(String bldName, DataSet input, DataSet output) throws ResourceException {
			BLContextFactory ctx = BLContextFactory.getInstance();
			IOSchema schema = ctx.getIOSchema(bldName);
			InteractionBean.execute(ctx.getResourceAdapter(schema.getAdapterName()).getConnectionFactory(), bldName,
					input, output);
		}

		public Interaction createInteraction() {
			return this;
		}

		public Connection getConnection() {
			return this;
		}

		/**
		 * No-ops: this connection holds no resource, and the jdbc adapter's interaction keeps its
		 * own transaction for each execution.
		 */
		public void beginTransaction() {
		}

		public void commitTransaction() {
		}

		public void rollbackTransaction() {
		}

		public void close() {
		}
	}
}
