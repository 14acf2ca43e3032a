/*
 * Connection for the mail adapter whose transaction and close calls do nothing. Its only work is
 * handing out interactions bound to itself, so each interaction can report this connection back.
 */
package corelogic.adapter.mail;

import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.Interaction;

import corelogic.adapter.AbstractConnection;

public class ConnectionImpl
extends AbstractConnection
implements Connection{
	ConnectionImpl() {
	}

	public void beginTransaction() throws ResourceException {
		
	}

	public void rollbackTransaction() throws ResourceException {
		
	}

	public void close() throws ResourceException {
		
	}

	public void commitTransaction() throws ResourceException {
		
	}

	public Interaction createInteraction() throws ResourceException {
		return new InteractionImpl(this);
	}

}
