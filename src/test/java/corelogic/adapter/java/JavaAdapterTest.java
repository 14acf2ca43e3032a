/*
 * Runs the "java/upper" BLD of the test config through InteractionBean and expects the nested
 * Upper processor's result, which is the input message upper-cased.
 */
package corelogic.adapter.java;

import static org.junit.Assert.assertEquals;

import fenlevex.RunningApplication;
import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;

import org.junit.ClassRule;
import org.junit.Test;

public class JavaAdapterTest {

	/**
	 * As a ClassRule it wraps the whole class, so one running application serves every test.
	 */
	@ClassRule
	public static final RunningApplication APP = new RunningApplication("src/test/resources/bld/config.xml");

	@Test
	public void runsTheNamedProcessor() {
		DataSet in = new DataSet();
		in.put("message", "hello");
		assertEquals("HELLO", new InteractionBean().execute("java/upper", in).getText("message"));
	}

	public static class Upper extends JavaProcessor {
		@Override
		protected void executeAll(DataSet input, DataSet output) {
			output.put("message", input.getText("message").toUpperCase());
		}
	}
}
