/*
 * Builds JMS connections for one adapter configuration. At construction it opens a JNDI context
 * from the configured context factory and provider URL, then looks up the queue connection
 * factory. Each getConnection call then creates a new connection that shares that context and
 * factory.
 */
package corelogic.adapter.jms;

import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.ConnectionFactory;
import fenlevex.data.cci.ConnectionSpec;

import java.util.Hashtable;

import javax.jms.QueueConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class ConnectionFactoryImpl
implements ConnectionFactory {

	private ResourceMeta meta;
	private Hashtable props;
	private QueueConnectionFactory factory;
	private Context ctx;
	
	ConnectionFactoryImpl(ResourceMeta meta)
	throws NamingException {
		this.meta = meta;
		props = new Hashtable();
		String contextFactory = this.meta.getJndiFactory();
		String providerUrl = this.meta.getProviderUrl();
		// Only non-null settings go into the environment. Without them, InitialContext falls back
		// to its defaults, such as system properties or a jndi.properties file.
		if (contextFactory!=null) 
			props.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory);
		if (providerUrl!=null) 
			props.put(Context.PROVIDER_URL, providerUrl);
					
		ctx = new InitialContext(props);
		// The lookup runs once, so a missing JNDI name makes construction throw NamingException
		// rather than a later getConnection call.
		factory = (QueueConnectionFactory) ctx.lookup(meta.getJmsFactory());
	}

	public Connection getConnection() throws ResourceException {
		try {
			return new ConnectionImpl(meta, ctx, factory);
		} catch (Exception e) {
			throw new ResourceException(e);
		}
	}

	/**
	 * The spec is ignored, and every connection gets the same settings.
	 */
	public Connection getConnection(ConnectionSpec spec) throws ResourceException {
		return getConnection();
	}
	
}
