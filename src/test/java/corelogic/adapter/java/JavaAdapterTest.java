package corelogic.adapter.java;

import static org.junit.Assert.assertEquals;

import fenlevex.CoreApplication;
import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class JavaAdapterTest {

	@BeforeClass
	public static void start() {
		CoreApplication.getInstance("src/test/resources/bld/config.xml").startup();
	}

	@AfterClass
	public static void stop() {
		CoreApplication.getInstance().shutdown();
	}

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
