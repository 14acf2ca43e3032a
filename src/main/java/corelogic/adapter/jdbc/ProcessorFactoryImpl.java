/*
 * Returns the BLD's own processor when it names one, and otherwise a new JdbcProcessor, so plain
 * SQL BLDs need no processor class.
 */
package corelogic.adapter.jdbc;

import fenlevex.data.schema.Processor;

import corelogic.spi.adapter.AbstractProcessorFactory;
import corelogic.spi.management.IOSchemaContext;

public class ProcessorFactoryImpl
extends AbstractProcessorFactory {

	@Override
	protected Processor getProcessor(IOSchemaContext ctx, Processor process)
	throws Exception {
		if (process != null) {
			return process;
		}
		return new JdbcProcessor();
	}
}
