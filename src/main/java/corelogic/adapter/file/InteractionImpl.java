/*
 * Runs one request by having the schema build a processor, handing it the connection's adapter
 * properties, and executing it on the input and output data sets. Resource exceptions pass through
 * unchanged, while any other exception is printed and wrapped in a ResourceException.
 */
package corelogic.adapter.file;

import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.Interaction;
import fenlevex.data.schema.IOSchema;
import fenlevex.data.schema.Processor;

import corelogic.adapter.AbstractInteraction;

public class InteractionImpl extends AbstractInteraction  implements Interaction{

	private ConnectionImpl conn;
	
	InteractionImpl(ConnectionImpl conn) {
		this.conn = conn;
	}
	
	@Override
	protected void execute(String trcode, DataSet input, DataSet output,
			IOSchema schema) throws ResourceException {

		Processor processor = schema.createProcessor();
		// Set before execute so the processor can read the properties while it runs.
		processor.setAttribute("adapter-properties", this.conn.getAdapterProperties());
		
		try {	
			processor.execute(input, output);				
		}catch(ResourceException re) {
			throw re;
		}catch(Exception e) {
			e.printStackTrace();
			throw new ResourceException(e);
		}
		
	}

	public void close() throws ResourceException {

	}

	@Override
	public Connection getConnection() {
		return this.conn;
	}

}
