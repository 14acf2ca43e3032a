/*
 * Supplies the processor for a schema: a processor already given is returned as is, and a new
 * SmartFileProcessor is created only when none is given.
 */
package corelogic.adapter.file;

import fenlevex.data.schema.Processor;
import fenlevex.log.Logger;

import corelogic.spi.adapter.AbstractProcessorFactory;
import corelogic.spi.management.IOSchemaContext;

public class ProcessorFactoryImpl extends AbstractProcessorFactory {

	public ProcessorFactoryImpl() {
		Logger.info.println("corelogic.adapter.file.ProcessorFactoryImpl instance create");
	}
	
	@Override
	protected Processor getProcessor(IOSchemaContext ctx, Processor process) throws Exception {
		if(process == null) {
			return new SmartFileProcessor();
		}else {
			return process;
		}
	}

}
