package fenlevex.data;

import fenlevex.CoreApplication;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.ConnectionFactory;
import fenlevex.data.cci.Interaction;

/**
 * Runs a BLD by name through the framework's connection factory (bean
 * "corelogic.connectionFactory").
 */
public class InteractionBean {

	/**
	 * Fills a fresh output DataSet; the four-argument form fills an output the caller already
	 * holds.
	 */
	public DataSet execute(String bldName, DataSet input) throws ResourceException {
		DataSet output = new DataSet();
		execute(bldName, input, output);
		return output;
	}

	public void execute(String bldName, DataSet input, DataSet output) throws ResourceException {
		execute(CoreApplication.getInstance().getConnectionFactory(), bldName, input, output);
	}

	/**
	 * Runs the BLD on an interaction of a new connection of the factory, and closes both.
	 */
	public static void execute(ConnectionFactory factory, String bldName, DataSet input, DataSet output)
			throws ResourceException {
		// The interaction is closed before its connection, and each close runs even when execute
		// throws, so a failing BLD still closes both.
		Connection conn = factory.getConnection();
		try {
			Interaction interaction = conn.createInteraction();
			try {
				interaction.execute(bldName, input, output);
			} finally {
				interaction.close();
			}
		} finally {
			conn.close();
		}
	}
}
