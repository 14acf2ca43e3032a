/*
 * Sets up the mail adapter under the name mail, with its processor and connection factories
 * created at construction. It reports MailProcessor by fully qualified name as its processor
 * class, and writes an info log line on start and on stop.
 */
package corelogic.adapter.mail;

import fenlevex.log.Logger;

import corelogic.spi.adapter.AbstractResourceAdapter;
import corelogic.spi.adapter.ResourceAdapter;

public class ResourceAdapterImpl
extends AbstractResourceAdapter
implements ResourceAdapter {

	public ResourceAdapterImpl() {
		name = "mail";
		
		processorFactory = new ProcessorFactoryImpl();
		connectionFactory = new ConnectionFactoryImpl();
	}
	
	@Override
	public String getProcessorClassName() {
		return "corelogic.adapter.mail.MailProcessor";
	}

	public void start() {
		Logger.info.println("<adapter> Mail adapter start");
	}

	public void stop() {
		Logger.info.println("<adapter> Mail adapter stop");
	}
	
}
