/*
 * Entry point of the file adapter, named "file" unless renamed. It is itself the AdapterProperties
 * object, so every connection factory it creates shares this instance's settings. Start and stop
 * do nothing.
 */
package corelogic.adapter.file;

import fenlevex.data.cci.ConnectionFactory;

import corelogic.spi.adapter.ProcessorFactory;
import corelogic.spi.adapter.ResourceAdapter;
import corelogic.spi.management.AdapterManagementService;

public class ResourceAdapterImpl extends AdapterProperties implements ResourceAdapter {

	private String name = "file";

	protected String processorClassName = "corelogic.adapter.file.SmartFileProcessor";

	@Override
	public ConnectionFactory getConnectionFactory() {
		return new ConnectionFactoryImpl(this);
	}

	@Override
	public void start() {

	}
	
	@Override
	public void stop() {

	}
	
	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public ProcessorFactory getProcessorFactory() {
		// Each call builds a new factory.
		return new ProcessorFactoryImpl();
	}

	@Override
	public void setManagementService(AdapterManagementService svc) {
		// Registers this adapter with the service as soon as the service is set.
		svc.regist(this);
	}

}
