package fenlevex.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * A text file read and written whole in one encoding (utf-8 unless set). Writes create missing
 * parent directories; I/O errors other than in getBufferedReader are thrown as
 * UncheckedIOException.
 */
public class SmartFile extends File {
	private static final long serialVersionUID = 3904518416740651263L;
	/**
	 * Applies to every later read and write; an unknown name fails as
	 * UnsupportedEncodingException, wrapped everywhere except in getBufferedReader.
	 */
	private String encoding = "utf-8";

	public SmartFile(String path) {
		super(path);
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * The whole text of the file.
	 */
	public String getContent() {
		try {
			return new String(Files.readAllBytes(toPath()), encoding);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Replaces the content of the file, creating it when missing.
	 */
	public void setContent(String text) {
		write(text, false);
	}

	/**
	 * Appends the text to the file, creating it when missing.
	 */
	public void appendContent(String text) {
		write(text, true);
	}

	/**
	 * A reader over the file; a missing file throws FileNotFoundException.
	 */
	public BufferedReader getBufferedReader() throws IOException {
		return new BufferedReader(new InputStreamReader(new FileInputStream(this), encoding));
	}

	/**
	 * Copies the file, under the same name, into the directory (created when missing), replacing
	 * a file already there.
	 */
	public void copyTo(String dir) {
		try {
			// createDirectories accepts an existing directory; the target keeps this file's name.
			Path target = Files.createDirectories(Paths.get(dir)).resolve(getName());
			Files.copy(toPath(), target, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void write(String text, boolean append) {
		// The mkdirs result is not checked; when the directory cannot be made, the
		// FileOutputStream below throws instead.
		getAbsoluteFile().getParentFile().mkdirs();
		// try-with-resources flushes and closes the writer even when write throws.
		try (Writer out = new OutputStreamWriter(new FileOutputStream(this, append), encoding)) {
			out.write(text);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
