/*
 * Processor factory for the JMS adapter that ignores the processor it is passed and returns a new
 * JmsProcessor on each call.
 */
package corelogic.adapter.jms;

import fenlevex.data.schema.Processor;

import corelogic.spi.adapter.AbstractProcessorFactory;
import corelogic.spi.management.IOSchemaContext;

public class JmsProcessorFactoryImpl
extends AbstractProcessorFactory {

	protected Processor getProcessor(IOSchemaContext ctx, Processor process)
	throws Exception {
		return new JmsProcessor();
	}
	
}
