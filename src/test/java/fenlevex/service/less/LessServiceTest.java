/*
 * Runs LessService on real .less files and checks the .css file written next to each one. The
 * first test covers the shipped configuration at startup. The other tests build their own services
 * over listed folders and files. They check that edits are picked up by the reload check, that a
 * compile error is reported on standard error while the old css stays, and that excluded files are
 * skipped. Each test sets the CoreApplication web document root, which decides where the
 * configured paths resolve. Tests that edit a file wait in 100 ms steps, for up to 5 s, for the 1
 * s reload check.
 */
package fenlevex.service.less;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fenlevex.RunningApplication;
import fenlevex.CoreApplication;
import fenlevex.io.SmartFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

public class LessServiceTest {

	/** The shipped home with the web run's document root, where the build puts the lesscss scripts. */
	@ClassRule
	public static final RunningApplication APP = new RunningApplication("home/config.xml") {
		@Override
		protected void before() {
			// The sample css is deleted first, so the first test only passes if startup compiled
			// it again. The document root is set before super.before starts the application, so
			// the shipped service finds its scripts under src/main/webapp.
			new File("src/main/webapp/css/sample.css").delete();
			CoreApplication.getInstance("home/config.xml").setAttribute(CoreApplication.WEB_DOCUMENT_ROOT,
					new File("src/main/webapp").getAbsolutePath());
			super.before();
		}
	};

	/**
	 * Writes the given text to a file under target/less. A null text leaves the file alone and
	 * just returns a handle, which is how the expected css outputs are referred to.
	 */
	private static SmartFile file(String path, String text) {
		SmartFile f = new SmartFile("target/less/" + path);
		if (text != null)
			f.setContent(text);
		return f;
	}

	@Test
	public void shippedServiceCompilesTheExampleAtStart() {
		assertTrue(new SmartFile("src/main/webapp/css/sample.css").getContent().contains("color: #336699;"));
	}

	@Test
	public void compilesAtStartAgainWhenEditedAndKeepsCssOnError() throws Exception {
		// the env and less scripts of the lesscss jar, under the document root as a web app has them
		for (String js : new String[] { "env.rhino.js", "less.js" }) {
			// Reads each script from the lesscss jar and replaces any copy left by an earlier run.
			try (InputStream in = org.lesscss.LessCompiler.class.getResourceAsStream("/META-INF/" + js)) {
				Files.copy(in, file("js/" + js, "").toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		SmartFile a = file("styles/a.less", "@c: #123456;\n.a { color: @c; }\n");
		file("styles/sub/b.less", ".b { .c { width: 1px + 2px; } }\n");
		file("one.less", ".one { margin: 0; }\n");
		SmartFile aCss = file("styles/a.css", null);
		// Deleted so the first assertion proves that startup wrote a.css.
		aCss.delete();
		// With the root at target/less, the "styles" folder, "one.less" and the /js script paths
		// all resolve inside it.
		CoreApplication.getInstance().setAttribute(CoreApplication.WEB_DOCUMENT_ROOT, new File("target/less").getAbsolutePath());
		LessService s = new LessService();
		s.setLessFolderList(Arrays.asList("styles"));
		s.setLessFileList(Arrays.asList("one.less"));
		s.setEnvJsPath("/js/env.rhino.js");
		s.setLessJsPath("/js/less.js");
		// The assertions straight after startService expect the output to exist already, without
		// any wait.
		s.setInitCompile(true);
		s.setReloadCheckTimeSec(1);
		s.startService();
		PrintStream err = System.err;
		try {
			assertEquals(".a {\n  color: #123456;\n}\n", aCss.getContent());
			// b.less sits one folder below "styles", so subfolders are compiled too, and 1px + 2px
			// must come out as 3px.
			assertEquals(".b .c {\n  width: 3px;\n}\n", file("styles/sub/b.css", null).getContent());
			assertTrue(file("one.css", null).exists());

			a.setContent(".a { color: red; }\n");
			for (int i = 0; i < 50 && !aCss.getContent().contains("red"); i++)
				Thread.sleep(100);
			assertEquals(".a {\n  color: red;\n}\n", aCss.getContent());

			ByteArrayOutputStream report = new ByteArrayOutputStream();
			// Standard error is captured here to catch the compile failure report, and the finally
			// block puts it back.
			System.setErr(new PrintStream(report, true));
			// The closing brace is missing, so this compile fails, and a.css must still hold the
			// red output.
			a.setContent(".a { color: blue;\n");
			for (int i = 0; i < 50 && !report.toString().contains("LessException"); i++)
				Thread.sleep(100);
			assertTrue(report.toString(), report.toString().contains("org.lesscss.LessException"));
			assertEquals(".a {\n  color: red;\n}\n", aCss.getContent());
		} finally {
			System.setErr(err);
			// Stopped in finally so the service ends even when an assertion fails.
			s.stopService();
		}
	}

	/** bad.less fails at start, skip.less is excluded; ok.less is compiled and watched. */
	@Test
	public void excludedAndFailingFilesAtStart() throws Exception {
		file("ex/bad.less", ".a { color: blue;\n");
		file("ex/skip.less", ".s { margin: 0; }\n");
		SmartFile ok = file("ex/ok.less", ".ok { margin: 0; }\n");
		SmartFile okCss = file("ex/ok.css", null);
		// The root is the working directory, so the folder is given as a project-relative path and
		// the scripts come from WEB-INF/lesscss.
		CoreApplication.getInstance().setAttribute(CoreApplication.WEB_DOCUMENT_ROOT, new File(".").getAbsolutePath());
		LessService s = new LessService();
		s.setLessFolderList(Arrays.asList("target/less/ex"));
		// Only the key, a bare file name, is used to skip skip.less; the test does not rely on the
		// value.
		s.setExcludeFileList(Map.of("skip.less", ""));
		s.setEnvJsPath("/src/main/webapp/WEB-INF/lesscss/env.rhino.js");
		s.setLessJsPath("/src/main/webapp/WEB-INF/lesscss/less.js");
		s.setInitCompile(true);
		s.setReloadCheckTimeSec(1);
		// bad.less fails to compile, but startService still returns and ok.css is still written.
		s.startService();
		try {
			assertFalse(file("ex/skip.css", null).exists());
			assertTrue(okCss.exists());
			ok.setContent(".ok { margin: 1px; }\n");
			for (int i = 0; i < 50 && !okCss.getContent().contains("1px"); i++)
				Thread.sleep(100);
			assertEquals(".ok {\n  margin: 1px;\n}\n", okCss.getContent());
		} finally {
			s.stopService();
		}
	}
}
