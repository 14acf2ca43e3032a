package corelogic.adapter.io;

import fenlevex.data.schema.Processor;

import corelogic.spi.adapter.AbstractProcessorFactory;
import corelogic.spi.management.IOSchemaContext;

/**
 * Reuses the given processor when one is passed, otherwise makes a new TcpProcessor, and gives it
 * this factory's resource adapter.
 */
public class TcpProcessorFactory extends AbstractProcessorFactory {

	@Override
	protected Processor getProcessor(IOSchemaContext ctx, Processor process) throws Exception {
        // A non-null processor of another type makes this cast throw ClassCastException.
        TcpProcessor p = (TcpProcessor)process;
        if (p == null) {
            p = new TcpProcessor();
        }
        TcpResourceAdapter adapter = (TcpResourceAdapter)getResourceAdapter();
        p.setTcpResourceAdapter(adapter);
        return p;
	}
}
