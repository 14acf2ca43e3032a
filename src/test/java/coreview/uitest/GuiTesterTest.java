/*
 * Runs GuiTester.main on the example URL file and checks what it writes under target/uitest: a
 * compare script, a capture script, and one empty image per browser and url, keeping images
 * already present. Given a second argument, main copies the png files of the newest capture run
 * into that directory's Image folder. delete and touch reset and create files, so each test starts
 * from a known tree.
 */
package coreview.uitest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;

public class GuiTesterTest {
	private static final String EXAMPLE = "home/uitest/test-url.xml";
	private static final File HOME = new File("target/uitest");

	static void delete(File dir) throws IOException {
		if (dir.exists()) {
			try (Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
				// Reverse order puts children before their parents, so each directory is empty
				// when it is deleted.
				paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	static File touch(File file) throws IOException {
		file.getParentFile().mkdirs();
		// createNewFile leaves an existing file as it is.
		file.createNewFile();
		return file;
	}

	@Test
	public void writesScriptsOfTheExample() throws Exception {
		delete(HOME);
		// A non-empty image written before the run lets the test check that it is not overwritten.
		Files.writeString(touch(new File(HOME, "Image/ImgIemain.png")).toPath(), "captured");
		GuiTester.main(new String[] { EXAMPLE });

		List<String> unit = Files.readAllLines(new File(HOME, "sample.txt").toPath());
		assertEquals(5, unit.size());
		assertEquals("[pc]", unit.get(0));
		assertEquals("open \"http://127.0.0.1:8080/guide/index.html\" wait 5 compare"
				+ " Image/ImgIeguide.png Image/ImgChromeguide.png # Guide", unit.get(2));
		assertEquals("[mobile]", unit.get(3));
		List<String> capture = Files.readAllLines(new File(HOME, "sample_capture.txt").toPath());
		assertEquals("open \"http://127.0.0.1:8080/index.html\" wait 3 capture m_main # Main page", capture.get(4));
		// one empty image per browser and url; an existing one is kept
		assertEquals(0, new File(HOME, "Image/ImgChromem_main.png").length());
		assertEquals("captured", Files.readString(new File(HOME, "Image/ImgIemain.png").toPath()));
		// Six files in total: the images the run created plus the one written before it.
		assertEquals(6, new File(HOME, "Image").list().length);
	}

	@Test
	public void copiesPngOfNewestCaptureRun() throws Exception {
		File report = new File(HOME, "report/sample");
		File copy = new File("target/uitest-copy");
		delete(report);
		delete(copy);
		touch(new File(report, "r1/capture/old.png"));
		touch(new File(report, "r2/capture/new.png"));
		touch(new File(report, "r2/capture/log.txt"));
		// Set after the files are touched, since creating a file updates its directory's time; r1
		// is a minute older, so r2 is the newest run.
		new File(report, "r1").setLastModified(System.currentTimeMillis() - 60000);
		new File(report, "r2").setLastModified(System.currentTimeMillis());
		GuiTester.main(new String[] { EXAMPLE, copy.getPath() });
		// Only the png of r2 is copied; its log.txt and the older run's png are not.
		assertArrayEquals(new String[] { "new.png" }, new File(copy, "Image").list());
	}
}
