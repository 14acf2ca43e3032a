package corelogic.spi.adapter;

import fenlevex.data.cci.ConnectionFactory;

import corelogic.spi.management.AdapterManagementService;

/**
 * A named resource adapter: hands out the connection factory and the processor factory of its
 * BLDs, and is started and stopped by the management service it registers with.
 */
public interface ResourceAdapter {

	public ConnectionFactory getConnectionFactory();

	public ProcessorFactory getProcessorFactory();

	public String getName();

	public void setName(String name);

	public void start();

	public void stop();

	/**
	 * Implementations register with svc here; that is how they get started and stopped.
	 */
	public void setManagementService(AdapterManagementService svc);

	public String getProcessorClassName();
}
