package fenlevex.data.cci;

import fenlevex.data.ResourceException;

/**
 * Hands out connections to a resource.
 */
public interface ConnectionFactory {

	/**
	 * The caller closes each connection; InteractionBean.execute takes one per BLD run.
	 */
	public Connection getConnection() throws ResourceException;

	public Connection getConnection(ConnectionSpec spec) throws ResourceException;
}
