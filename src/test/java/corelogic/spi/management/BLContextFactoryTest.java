/*
 * Loads the BLDs of the test config and checks BLContextFactory's schema handling. Names that
 * cannot be resolved fail with ResourceException, and a processor looks a property up in the
 * input's properties, then in its fields, then in the BLD. Field types written by name or by
 * number end as the same numeric codes.
 */
package corelogic.spi.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import fenlevex.RunningApplication;
import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.data.ResourceException;
import fenlevex.data.schema.Field;
import fenlevex.data.schema.IOSchema;
import fenlevex.data.schema.Processor;

import org.junit.ClassRule;
import org.junit.Test;

public class BLContextFactoryTest {

	@ClassRule
	public static final RunningApplication APP = new RunningApplication("src/test/resources/bld/config.xml");

	@Test
	public void unknownBldOrAdapterFails() {
		for (String bld : new String[] { "java/missing", "java/nowhere" }) {
			try {
				new InteractionBean().execute(bld, new DataSet());
				fail(bld);
			} catch (ResourceException e) {
			}
		}
	}

	@Test
	public void propertyComesFromInputPropertyThenFieldThenBld() {
		Processor p = BLContextFactory.getInstance().getIOSchema("java/upper").createProcessor();
		DataSet in = new DataSet();
		// Nothing is set in the input, so the BLD's value answers; each later step adds a source
		// of higher priority.
		assertEquals("bld", p.getProperty("p", in));
		in.put("p", "field");
		assertEquals("field", p.getProperty("p", in));
		in.setProperty("p", "prop");
		assertEquals("prop", p.getProperty("p", in));
	}

	@Test
	public void fieldTypesByNameOrNumber() {
		IOSchema schema = BLContextFactory.getInstance().getIOSchema("java/upper");
		Field[] fields = schema.getInputBlocks()[0].getFields();
		// Whichever spelling the BLD uses, getType returns these numbers.
		assertEquals(10, fields[0].getType());
		assertEquals(30, fields[1].getType());
		assertEquals(60, fields[2].getType());
	}
}
