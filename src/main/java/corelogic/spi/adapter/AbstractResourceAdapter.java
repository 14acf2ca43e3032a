/*
 * Holds the name, the factories and the processor class, which subclasses fill in their
 * constructors and bean setters may change; start and stop are left to each subclass.
 */
package corelogic.spi.adapter;

import fenlevex.data.cci.ConnectionFactory;

import corelogic.spi.management.AdapterManagementService;

/**
 * Base of the adapters configured as beans: name, factories and processor class are properties.
 */
public abstract class AbstractResourceAdapter implements ResourceAdapter {

	protected String name;

	protected ProcessorFactory processorFactory;

	protected ConnectionFactory connectionFactory;

	/**
	 * Null unless set; subclasses such as the jdbc adapter override the getter instead.
	 */
	protected String processorClassName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}

	public void setConnectionFactory(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	public ProcessorFactory getProcessorFactory() {
		return processorFactory;
	}

	public void setProcessorFactory(ProcessorFactory processorFactory) {
		this.processorFactory = processorFactory;
	}

	public String getProcessorClassName() {
		return processorClassName;
	}

	public void setProcessorClassName(String processorClassName) {
		this.processorClassName = processorClassName;
	}

	/**
	 * Setting this bean property is what registers the adapter. The service then starts adapters
	 * in registration order and stops them in reverse.
	 */
	public void setManagementService(AdapterManagementService svc) {
		svc.regist(this);
	}
}
