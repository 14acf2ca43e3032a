/*
 * Runs CoreApplication.main in console mode on its own thread, with System.in fed from a pipe and
 * System.out captured. It types commands one at a time and waits for each answer, then types exit
 * and expects shutdown output. The saved streams and the config home property are restored in
 * finally, because they are global to the JVM.
 */
package fenlevex;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CoreApplicationConsoleTest {

	private ByteArrayOutputStream out = new ByteArrayOutputStream();

	@Test
	public void consoleAnswersAndExits() throws Exception {
		InputStream stdin = System.in;
		PrintStream stdout = System.out;
		PipedOutputStream keys = new PipedOutputStream();
		System.setIn(new PipedInputStream(keys));
		// Autoflush makes console output reach the byte buffer as soon as it is printed, so
		// waitFor can see it.
		System.setOut(new PrintStream(out, true));
		System.setProperty(CoreApplication.FENLEVEX_CONFIG_HOME, "home");
		try {
			// main keeps reading commands, so it runs on another thread while this one writes the
			// keys.
			Thread main = new Thread(() -> {
				try {
					CoreApplication.main(new String[] { "console" });
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			main.start();
			waitFor("[RUNNING]");
			type(keys, "help", "command: help");
			type(keys, "version", "[info] fenleVex 5.0.");
			type(keys, "config", "FENLEVEX_CONFIG:");
			keys.write("exit\n".getBytes());
			// Waits at most 20 seconds for the console to shut down after exit.
			main.join(20000);
			assertTrue(out.toString().contains("shutdown"));
		} finally {
			System.clearProperty(CoreApplication.FENLEVEX_CONFIG_HOME);
			System.setIn(stdin);
			System.setOut(stdout);
		}
	}

	private void type(PipedOutputStream keys, String line, String answer) throws Exception {
		keys.write((line + "\n").getBytes());
		keys.flush();
		waitFor(answer);
	}

	private void waitFor(String text) throws InterruptedException {
		// Polls every 100 ms up to 200 times, about 20 seconds, because the answers arrive from
		// the other thread.
		for (int i = 0; i < 200 && !out.toString().contains(text); i++)
			Thread.sleep(100);
		assertTrue(text + " not in " + out, out.toString().contains(text));
	}
}
