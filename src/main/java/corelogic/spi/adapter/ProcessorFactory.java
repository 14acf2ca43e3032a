package corelogic.spi.adapter;

import fenlevex.data.schema.Processor;

import corelogic.spi.management.IOSchemaContext;

/**
 * Makes the processor of one BLD execution.
 */
public interface ProcessorFactory {

	/**
	 * @param processor the BLD's own processor instance, or null
	 */
	public Processor createProcessor(IOSchemaContext ctx, Processor processor) throws Exception;
}
