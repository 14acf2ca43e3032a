/*
 * Interaction that runs a request through the processor the schema creates, and keeps a reference
 * to the connection that made it.
 */
package corelogic.adapter.http;

import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.Interaction;
import fenlevex.data.schema.IOSchema;
import fenlevex.data.schema.Processor;
import fenlevex.log.Logger;

import corelogic.adapter.AbstractInteraction;

public class HttpInteraction extends AbstractInteraction implements Interaction {

    private HttpConnection conn;

    HttpInteraction(HttpConnection conn) {
    	this.conn = conn;
    }

    /**
     * trcode is not used. A ResourceException passes through unchanged, while any other exception
     * is logged and wrapped in a ResourceException, so callers see one exception type.
     */
    protected void execute(String trcode, DataSet input, DataSet output, IOSchema schema) throws ResourceException {
		Processor processor  = schema.createProcessor();
		try {
			processor.execute(input, output);
	    } catch (ResourceException re) {
	    	throw re;
		} catch (Exception e) {
			Logger.err.println("<HttpInteraction> execute error", e);
			throw new ResourceException(e);
		}

    }
    public Connection getConnection() {
        return conn;
    }


    public void close() throws ResourceException {
    }

}
