package corelogic.adapter.java;

import fenlevex.data.DataSet;
import fenlevex.data.schema.Processor;

public class JavaProcessor
extends Processor {
	@Override
	protected void executeAll(DataSet intput, DataSet output) throws Exception {
	}
}
