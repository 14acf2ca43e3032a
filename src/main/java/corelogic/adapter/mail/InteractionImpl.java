/*
 * Interaction for the mail adapter that runs a request by taking the schema's processor and
 * running it on the input and output data sets. Closing it does nothing.
 */
package corelogic.adapter.mail;

import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.Interaction;
import fenlevex.data.schema.IOSchema;

import corelogic.adapter.AbstractInteraction;

public class InteractionImpl
extends AbstractInteraction
implements Interaction {

	private ConnectionImpl conn;
	
	InteractionImpl(ConnectionImpl conn) {
		this.conn = conn;
	}

	protected void execute(String trcode, DataSet input, DataSet output, IOSchema schema)
	throws ResourceException {
		// The cast requires a MailProcessor, and sits outside the try, so a mismatch surfaces as
		// ClassCastException rather than ResourceException.
		MailProcessor prss = (MailProcessor)schema.createProcessor();
		try {
			prss.execute(input, output);
		} catch (ResourceException re) {
			throw re;
		} catch (Exception e) {
			throw new ResourceException(e);
		}
		
	}

	public Connection getConnection() {
		return conn;
	}

	public void close() throws ResourceException {
		
	}

}
