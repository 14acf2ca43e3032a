package corelogic.adapter.file;

import fenlevex.Configuration;

/**
 * Settings of the file adapter, set as bean properties.
 */
public class AdapterProperties {

	/**
	 * The default already ends with '/', as the getter requires; the setter keeps that rule for
	 * any other value.
	 */
	private String rootDirectory = "./";
	private String delimiter = ",";
	private String lineDelimiter = "\n";
	private String skipBlockText = "\"";
	private boolean textNumber = true;
	private boolean writeMode = false;
	private boolean lengthMode = false;

	/**
	 * Fixed to SmartFileProcessor; there is no setter for it.
	 */
	public String getProcessorClassName() {
		return SmartFileProcessor.class.getName();
	}

	/**
	 * Always ends with '/', since processors append file names to it; ${NAME} is expanded.
	 */
	public String getRootDirectory() {
		return rootDirectory;
	}

	/**
	 * ${NAME} is expanded before the slash check. For example, "./data" becomes "./data/", while
	 * "./data/" is kept as is.
	 */
	public void setRootDirectory(String rootDirectory) {
		String dir = Configuration.getSystemValue(rootDirectory);
		this.rootDirectory = dir.endsWith("/") ? dir : dir + "/";
	}

	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public String getLineDelimiter() {
		return lineDelimiter;
	}

	public void setLineDelimiter(String lineDelimiter) {
		this.lineDelimiter = lineDelimiter;
	}

	/**
	 * Text that encloses an item, the same on both sides, so the delimiter may appear inside it.
	 */
	public String getSkipBlockText() {
		return skipBlockText;
	}

	public void setSkipBlockText(String skipBlockText) {
		this.skipBlockText = skipBlockText;
	}

	/**
	 * Numbers are written as zero-filled text rather than binary.
	 */
	public boolean isTextNumber() {
		return textNumber;
	}

	public void setTextNumber(boolean textNumber) {
		this.textNumber = textNumber;
	}

	public boolean isWriteMode() {
		return writeMode;
	}

	public void setWriteMode(boolean writeMode) {
		this.writeMode = writeMode;
	}

	public boolean isLengthMode() {
		return lengthMode;
	}

	public void setLengthMode(boolean lengthMode) {
		this.lengthMode = lengthMode;
	}
}
