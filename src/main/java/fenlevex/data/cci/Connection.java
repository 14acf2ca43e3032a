package fenlevex.data.cci;

import fenlevex.data.ResourceException;

/**
 * Connection to a resource; creates the interactions that execute BLDs on it.
 */
public interface Connection {

	/**
	 * The caller closes the returned interaction before this connection, as
	 * InteractionBean.execute does.
	 */
	public Interaction createInteraction() throws ResourceException;

	public void beginTransaction() throws ResourceException;

	public void commitTransaction() throws ResourceException;

	public void rollbackTransaction() throws ResourceException;

	public void close() throws ResourceException;
}
