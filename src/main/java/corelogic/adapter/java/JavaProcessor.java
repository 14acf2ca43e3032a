/*
 * Processor for the Java adapter whose executeAll body is empty, so it sends and writes nothing
 * itself.
 */
package corelogic.adapter.java;

import fenlevex.data.DataSet;
import fenlevex.data.schema.Processor;

public class JavaProcessor
extends Processor {
	@Override
	protected void executeAll(DataSet input, DataSet output) throws Exception {
	}
}
