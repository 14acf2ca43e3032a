/*
 * Entry point for the JMS adapter. It inherits its configuration from ResourceMeta and hands that
 * configuration to a new ConnectionFactoryImpl on each getConnectionFactory call, so each call
 * opens its own JNDI context and factory lookup.
 */
package corelogic.adapter.jms;

import fenlevex.data.ResourceException;
import fenlevex.data.cci.ConnectionFactory;

import corelogic.spi.adapter.ProcessorFactory;
import corelogic.spi.adapter.ResourceAdapter;
import corelogic.spi.management.AdapterManagementService;

/**
 * jms-connect
 */
public class ResourceAdapterImpl
extends ResourceMeta
implements ResourceAdapter {
	
	private String name = "jms";

	public void start() {
	}

	public void stop() {
	}

	public ConnectionFactory getConnectionFactory() {
		try {
			return new ConnectionFactoryImpl(this);
		} catch (Exception e) {
			e.printStackTrace();
			// Construction failures such as a NamingException from the lookup are printed and
			// rethrown wrapped in ResourceException.
			throw new ResourceException(e);
		}
	}

	public String getName() {
		return name;
	}

	public ProcessorFactory getProcessorFactory() {
		return new JmsProcessorFactoryImpl();
	}

	public String getProcessorClassName() {
		return "corelogic.adapter.jms.JmsProcessor";
	}

	public void setManagementService(AdapterManagementService svc) {
		// Setting the management service registers this adapter with it.
		svc.regist(this);
	}
	
}
