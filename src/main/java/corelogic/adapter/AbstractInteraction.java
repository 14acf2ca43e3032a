package corelogic.adapter;

import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;
import fenlevex.data.cci.Interaction;
import fenlevex.data.schema.IOSchema;
import fenlevex.service.performance.PerformanceMonitor;

import corelogic.spi.management.BLContextFactory;

/**
 * Loads the BLD, attaches its schema to the input (0) and output (1) and hands them to the
 * adapter's execute hook. Each execution counts on the "bld" performance monitor.
 */
public abstract class AbstractInteraction implements Interaction {

	/**
	 * Both data sets get the schema before the count and the hook run, so a processor the hook
	 * builds finds them already bound; 0 marks the input, 1 the output.
	 */
	public void execute(String bldName, DataSet input, DataSet output) throws ResourceException {
		IOSchema schema = BLContextFactory.getInstance().getIOSchema(bldName);
		input.setIOSchema(schema, 0);
		output.setIOSchema(schema, 1);
		PerformanceMonitor.register("bld").count();
		execute(bldName, input, output, schema);
	}

	/**
	 * trcode is the BLD name passed to execute above.
	 */
	protected abstract void execute(String trcode, DataSet input, DataSet output, IOSchema schema)
			throws ResourceException;
}
