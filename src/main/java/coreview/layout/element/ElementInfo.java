package coreview.layout.element;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * A file of the web document root that an element references by src or href. Its md5 is
 * computed again whenever the file's modification time changes.
 */
public class ElementInfo {
	private File file;

	/**
	 * Starting at -1 makes the first call compute the md5. A missing file reads as time 0, fails
	 * to read, and gives "".
	 */
	private long lastModified = -1;

	private String md5;

	public ElementInfo(File file) {
		this.file = file;
	}

	/**
	 * Hex md5 of the file content, or an empty string when the file cannot be read.
	 */
	public synchronized String getMd5() {
		// Only the modification time is compared. A change that keeps the same time keeps the old
		// md5.
		if (file.lastModified() != lastModified) {
			lastModified = file.lastModified();
			try {
				md5 = HexFormat.of().formatHex(
						MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())));
			} catch (Exception e) {
				md5 = "";
			}
		}
		return md5;
	}
}
