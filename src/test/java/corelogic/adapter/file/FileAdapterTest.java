/*
 * Starts the application from the bld test home and runs the file BLDs through InteractionBean.
 * The checks cover reading delimited and fixed-width files, failing or skipping an overlong line,
 * writing fixed-width records, and row hooks in a SmartFileProcessor subclass. Adapter settings go
 * in as DataSet properties, and written files go under target/file-adapter.
 */
package corelogic.adapter.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fenlevex.RunningApplication;
import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.data.ResourceException;

import corelogic.spi.management.BLContextFactory;

import java.io.File;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;

public class FileAdapterTest {

	@ClassRule
	public static final RunningApplication APP = new RunningApplication("src/test/resources/bld/config.xml");

	/**
	 * props are name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on the last
	 * name.
	 */
	static DataSet run(String bld, DataSet in, String... props) {
		for (int i = 0; i < props.length; i += 2)
			in.setProperty(props[i], props[i + 1]);
		return new InteractionBean().execute(bld, in);
	}

	@Test
	public void readsDelimitedLines() {
		// With start-row and select-rownum both 1, exactly one row comes back, and its b value is
		// "d".
		DataSet out = run("file/text", new DataSet(), "fileName", "text.txt", "start-row", "1", "select-rownum", "1");
		assertEquals(1, out.getCount("a"));
		assertEquals("d", out.getText("b"));
		out = run("file/text", new DataSet(), "fileName", "semi.txt", "lineDelimiter", ";");
		assertEquals("5", out.getText("a", 2));
		// The file/semi BLD reads the same file without the lineDelimiter property and returns
		// "3,4" as a single b value.
		assertEquals("3,4", run("file/semi", new DataSet(), "fileName", "semi.txt").getText("b"));
	}

	@Test
	public void longLineFailsWithItsRowUnlessSkipped() {
		try {
			run("file/text", new DataSet(), "fileName", "long.txt");
			fail();
		} catch (ResourceException e) {
			// The cause's message begins with the number of the overlong row, 2 here.
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().startsWith("2"));
		}
		// With skipReadLineError the read goes past the bad line, so a later row is still
		// returned.
		assertEquals("c", run("file/text", new DataSet(), "fileName", "long.txt", "skipReadLineError", "true").getText("a", 2));
	}

	@Test
	public void readsFixedWidthRecords() {
		DataSet out = run("file/length", new DataSet(), "fileName", "fixed.dat");
		assertEquals("DEF", out.getText("code", 1));
		// Fixed-width fields come back typed: qty as Integer and amount as Long, not as text.
		assertEquals(Integer.valueOf(12), out.get("qty"));
		assertEquals(Long.valueOf(10), out.get("amount", 1));
	}

	@Test
	public void appendsFixedWidthRecords() throws Exception {
		File f = new File("target/file-adapter/out.dat").getAbsoluteFile();
		f.getParentFile().mkdirs();
		// Deleting first makes the first write start from no file.
		f.delete();
		DataSet in = new DataSet();
		in.add("code", "AB");
		in.add("qty", "7");
		in.add("code", "CD");
		in.add("qty", "42");
		run("file/write", in, "fileName", f.getPath(), "deleteBeforeWrite", "true");
		// A second run with deleteBeforeWrite leaves only its own records: code "AB" is padded to
		// "AB " and qty "7" is zero-filled to "0007".
		run("file/write", in, "fileName", f.getPath(), "deleteBeforeWrite", "true");
		assertEquals("AB 0007\nCD 0042\n", new String(Files.readAllBytes(f.toPath())));
		// Without deletion the same two records are appended, so the file has 4 lines.
		run("file/write", in, "fileName", f.getPath(), "deleteBeforeWrite", "false");
		assertEquals(4, Files.readAllLines(f.toPath()).size());
	}

	@Test
	public void writesTheInputLineDelimiter() throws Exception {
		File f = new File("target/file-adapter/crlf.dat").getAbsoluteFile();
		f.getParentFile().mkdirs();
		DataSet in = new DataSet();
		in.add("code", "AB");
		in.add("qty", "7");
		// The lineDelimiter property replaces "\n" as the record terminator.
		run("file/write", in, "fileName", f.getPath(), "deleteBeforeWrite", "true", "lineDelimiter", "\r\n");
		assertEquals("AB 0007\r\n", new String(Files.readAllBytes(f.toPath())));
	}

	@Test
	public void readsBinaryNumbersUnlessTextNumber() throws Exception {
		File f = new File("target/file-adapter/bin.dat").getAbsoluteFile();
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[] { 'A', 'B', 'C', 0, 0, 0, 12, 0, 0, 0, 0, 1, 0, '\n' });
		AdapterProperties props = (AdapterProperties) BLContextFactory.getInstance().getResourceAdapter("file");
		// This adapter setting is shared by every test, so finally restores text numbers for the
		// others.
		props.setTextNumber(false);
		try {
			DataSet out = run("file/length", new DataSet(), "fileName", f.getPath());
			assertEquals(Integer.valueOf(12), out.get("qty"));
			assertEquals(Long.valueOf(256), out.get("amount"));
		} finally {
			props.setTextNumber(true);
		}
	}

	@Test
	public void subclassGetsEachFixedWidthRow() {
		assertEquals("1:DEF3", run("file/lengthRows", new DataSet(), "fileName", "fixed.dat").getText("joined", 1));
	}

	@Test
	public void subclassGetsEachRow() {
		DataSet out = run("file/rows", new DataSet(), "fileName", "text.txt");
		assertEquals("1:cd", out.getText("joined", 1));
	}

	/**
	 * Builds joined as rowIndex:a+b; for example "1:cd" comes from row index 1 with a "c" and b
	 * "d".
	 */
	public static class RowJoiner extends SmartFileProcessor {
		@Override
		protected void readOneRowDataSet(int rowIndex, DataSet row, DataSet output) {
			output.add("joined", rowIndex + ":" + row.getText("a") + row.getText("b"));
		}
	}
}
