package fenlevex.data.cci;

import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;

/**
 * Executes BLDs over one connection.
 */
public interface Interaction {

	/**
	 * Runs the BLD of the given name with the input and fills the output.
	 */
	public void execute(String bldName, DataSet input, DataSet output) throws ResourceException;

	public Connection getConnection();

	/**
	 * Runs before the connection is closed; InteractionBean calls it even after a failed execute.
	 */
	public void close() throws ResourceException;
}
