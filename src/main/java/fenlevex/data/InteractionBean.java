package fenlevex.data;

import fenlevex.CoreApplication;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.Interaction;

/**
 * Runs a BLD by name through the framework's connection factory (bean
 * "corelogic.connectionFactory").
 */
public class InteractionBean {

	public DataSet execute(String bldName, DataSet input) throws ResourceException {
		DataSet output = new DataSet();
		execute(bldName, input, output);
		return output;
	}

	public void execute(String bldName, DataSet input, DataSet output) throws ResourceException {
		Connection conn = CoreApplication.getInstance().getConnectionFactory().getConnection();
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
