/*
 * Evaluates a Rhino script in a BldExecuteShell scope built on a processor, and checks that
 * function names in the script reach that processor's methods, including Marker's package-private
 * mark.
 */
package corelogic.spi.process.javascript;

import static org.junit.Assert.assertEquals;

import fenlevex.data.DataSet;
import fenlevex.data.schema.Processor;

import org.junit.Test;
import org.mozilla.javascript.Context;

public class BldExecuteShellTest {

	@Test
	public void scriptCallsProcessorMethodsByName() {
		Marker p = new Marker();
		Context cx = Context.enter();
		try {
			cx.evaluateString(new BldExecuteShell(cx, p), "mark('a'); setProperty('k', 'v');", "t", 1, null);
		} finally {
			// Every Context.enter needs its exit on the same thread, hence the finally.
			Context.exit();
		}
		assertEquals("a", p.marked);
		assertEquals("v", p.getProperty("k"));
	}

	static class Marker extends Processor {
		String marked;

		void mark(String s) {
			marked = s;
		}

		@Override
		protected void executeAll(DataSet input, DataSet output) {
		}
	}
}
