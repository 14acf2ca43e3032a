/*
 * Starts LoggerFactory on the foundation test config and writes through the debug, info and err
 * channels while System.out is captured. It then restores the output and closes logging and the
 * configuration before matching the captured text. The pattern requires that debug writes nothing.
 * Each info or err entry must start with a date, the thread name and the channel name in brackets.
 */
package fenlevex.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fenlevex.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

import org.junit.Test;

public class LoggerTest {

	/** Configuration.init and close are package-private: CoreApplication calls them around LoggerFactory. */
	private static Object configuration(String name, Class<?>... types) throws Exception {
		Method m = Configuration.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		// close takes no arguments, so it gets a null argument array. init gets the path of the
		// config file as its one argument.
		return m.invoke(null, types.length == 0 ? null : new Object[] {
				new File(LoggerTest.class.getResource("/foundation/config.xml").toURI()).getPath() });
	}

	@Test
	public void channelsFollowTheLoggerConfig() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream saved = System.out;
		try {
			LoggerFactory.startup((Configuration) configuration("init", String.class));
			// Output is redirected only after startup, so anything startup prints stays out of the
			// capture.
			System.setOut(new PrintStream(buf, true, "UTF-8"));
			Logger.debug.println("hidden");
			Logger.debug.print(">");
			Logger.info.println("hello");
			Logger.info.println("packet", "AB".getBytes("UTF-8"));
			Logger.err.println("failed", new IllegalStateException("boom"));
			assertFalse(Logger.debug.isPrintMode());
			assertTrue(Logger.err.isPrintMode());
		} finally {
			// Done in finally so that a failing call leaves System.out restored and the logger and
			// configuration closed.
			System.setOut(saved);
			LoggerFactory.close();
			configuration("close");
		}
		String head = "\\d{4}\\.\\d\\d\\.\\d\\d " + Pattern.quote(Thread.currentThread().getName()) + " \\[";
		String out = buf.toString("UTF-8");
		// The byte array prints as its text AB on the next line. The exception prints its message
		// and then a stack frame from this test class.
		assertTrue(out, out.matches("(?s)" + head + "info\\] hello\\R" + head + "info\\] packet\\RAB\\R" + head
				+ "err\\] failed\\Rjava.lang.IllegalStateException: boom\\R\\tat " + getClass().getName() + "\\..*"));
	}
}
