/*
 * Template for processor factories: createProcessor stores the context's adapter, then defers to
 * the subclass's getProcessor, which reads it through getResourceAdapter.
 */
package corelogic.spi.adapter;

import fenlevex.data.schema.Processor;

import corelogic.spi.management.IOSchemaContext;

/**
 * Keeps the adapter of the context, so getProcessor can read its settings.
 */
public abstract class AbstractProcessorFactory implements ProcessorFactory {

	private ResourceAdapter resourceAdapter;

	public Processor createProcessor(IOSchemaContext ctx, Processor processor) throws Exception {
		// Overwritten on each call, so the field holds the adapter of the latest call.
		this.resourceAdapter = ctx.getResourceAdapter();
		return getProcessor(ctx, processor);
	}

	protected ResourceAdapter getResourceAdapter() {
		return resourceAdapter;
	}

	protected abstract Processor getProcessor(IOSchemaContext ctx, Processor process) throws Exception;
}
