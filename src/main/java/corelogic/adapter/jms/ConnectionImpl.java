/*
 * Holds one JMS queue connection and one session, both opened at construction. It gives this
 * package's interaction and processor access to queue lookup, sender creation and map message
 * creation through that session. Closing it closes the queue connection. The transaction methods
 * do nothing, and the base connection is always null.
 */
package corelogic.adapter.jms;

import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.Interaction;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.naming.Context;
import javax.naming.NamingException;

public class ConnectionImpl
implements Connection {
	private ResourceMeta meta;
	private Context ctx;
	private QueueConnectionFactory factory;
	private QueueConnection queConn;
	private QueueSession session;
	
	ConnectionImpl(ResourceMeta meta, Context ctx, QueueConnectionFactory factory)
	throws JMSException {
		this.meta = meta;
		this.ctx = ctx;
		this.factory = factory;
		queConn = this.factory.createQueueConnection();
		// The session is created non-transacted with AUTO_ACKNOWLEDGE, so each send takes effect
		// on its own and begin, commit and rollback have nothing to control.
		session = queConn.createQueueSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
	}
	
	ResourceMeta getResourceMeta() {
		return meta;
	}
	
	Queue getQueue(String name)
	throws NamingException {
		// Queues are resolved by JNDI name through the same context the factory was built with. A
		// name not bound there throws NamingException.
		return (Queue) ctx.lookup(name);
	}
	
	QueueSender createQueueSender(Queue q)
	throws JMSException {
		return session.createSender(q);
	}
	
	MapMessage getMapMessage()
	throws JMSException {
		return session.createMapMessage();
	}
	
	public Interaction createInteraction() throws ResourceException {
		return new InteractionImpl(this);
	}

	public void close() throws ResourceException {
		try {
			// Under JMS, closing the connection also closes its session and every sender created
			// from it.
			queConn.close();
		} catch (JMSException e) {
			throw new ResourceException(e);
		}
	}

	public Connection getBaseConnection() {
		// There is no underlying connection, and setBaseConnection ignores its argument.
		return null;
	}

	public void setBaseConnection(Connection conn) {
	}

	public void beginTransaction() throws ResourceException {
		
	}

	public void rollbackTransaction() throws ResourceException {
		
	}

	public void commitTransaction() throws ResourceException {
		
	}
}
