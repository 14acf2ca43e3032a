/*
 * Supplies HttpProcessor instances for the adapter framework.
 */
package corelogic.adapter.http;

import fenlevex.data.schema.Processor;

import corelogic.spi.adapter.AbstractProcessorFactory;
import corelogic.spi.management.IOSchemaContext;

public class HttpProcessorFactory extends AbstractProcessorFactory {

    protected Processor getProcessor(IOSchemaContext ctx, Processor process) throws Exception {

    	// Reuses the given processor when present, else creates one; either way the adapter is
    	// attached on each call so executeAll has its timeouts. A non-HttpProcessor argument fails
    	// the cast.
    	HttpProcessor p = (HttpProcessor)process;
    	if (p == null)
    		p = new HttpProcessor();
    	
    	HttpResourceAdapter adapter = (HttpResourceAdapter) getResourceAdapter();
    	p.setHttpResourceAdapter(adapter);
    	
        return p;
    }

}
