/*
 * Runs a JMS request. It takes the schema's processor, binds it to this interaction's connection
 * and runs it, turning JMS and JNDI failures into ResourceException with a prefixed message.
 * Closing the interaction closes the shared connection.
 */
package corelogic.adapter.jms;

import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.Interaction;
import fenlevex.data.schema.IOSchema;

import corelogic.adapter.AbstractInteraction;

import javax.jms.JMSException;
import javax.naming.NamingException;

public class InteractionImpl
extends AbstractInteraction
implements Interaction {

	private ConnectionImpl conn;
	
	InteractionImpl(ConnectionImpl conn) {
		this.conn = conn;
	}

	public Connection getConnection() {
		return conn;
	}

	public void close() throws ResourceException {
		// This closes the whole connection, so no interaction created from the same connection can
		// send through it afterwards.
		conn.close();
	}

	@Override
	protected void execute(String trcode, DataSet input, DataSet output, IOSchema schema)
	throws ResourceException {
		JmsProcessor prss;
		try {
			prss = (JmsProcessor)schema.createProcessor();
			// The connection must be set before execute, because executeAll uses it for the queue,
			// the sender and the message.
			prss.setConnectionImpl(conn);
			prss.execute(input, output);
		} catch (ResourceException re) {
			throw re;
		} catch (JMSException jmse) {
			// Only the message text is carried into the new exception, prefixed to show whether
			// JMS or JNDI failed.
			throw new ResourceException("JMS ERROR "+jmse.getMessage());
		} catch (NamingException ne) {
			throw new ResourceException("JNDI ERROR "+ne.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new ResourceException(e.toString());
		}
	}

}
