/*
 * Sets up the Java adapter under the name java, wiring in its processor factory and connection
 * factory at construction. Start and stop only write an info log line.
 */
package corelogic.adapter.java;

import fenlevex.log.Logger;

import corelogic.spi.adapter.AbstractResourceAdapter;
import corelogic.spi.adapter.ResourceAdapter;

public class ResourceAdapterImtpl
extends AbstractResourceAdapter
implements ResourceAdapter {

	public ResourceAdapterImtpl() {
		name = "java";
		processorFactory = new ProcessorFactoryImpl();
		connectionFactory = new ConnectionFactoryImpl();
	}
	
	public void start() {
		Logger.info.println("<adapter> Java adapter start");
	}

	public void stop() {
		Logger.info.println("<adapter> Java adapter stop");
	}
	
}
