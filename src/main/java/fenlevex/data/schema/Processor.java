package fenlevex.data.schema;

import fenlevex.data.DataSet;
import fenlevex.data.cci.Connection;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Executes one BLD: the adapter's processor gets the BLD properties and schema, then execute runs
 * executeAll on the input and output.
 */
public abstract class Processor {

	/**
	 * getProperties and getProcessProperties hand out this one store, so changes through either
	 * show in getProperty.
	 */
	private Properties properties = new Properties();
	/**
	 * Per-processor values; HashMap accepts a null key and null values.
	 */
	private Map<String, Object> attributes = new HashMap<String, Object>();
	private IOSchema ioSchema;
	private Connection dataSetConnection;

	/**
	 * Only delegates; subclasses put their work into executeAll.
	 */
	public void execute(DataSet input, DataSet output) throws Exception {
		executeAll(input, output);
	}

	protected abstract void executeAll(DataSet input, DataSet output) throws Exception;

	/**
	 * Called by readers for each row they read when a subclass needs to handle rows one by one;
	 * does nothing here.
	 */
	protected void readOneRowDataSet(int rowIndex, DataSet row, DataSet output) throws Exception {
	}

	public void setAttribute(String key, Object value) {
		attributes.put(key, value);
	}

	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	/**
	 * @return the BLD property
	 */
	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	/**
	 * Looks the key up as the input's property, else the input's field, else the BLD property.
	 */
	public String getProperty(String key, DataSet input) {
		// An input property wins even when empty, since only null falls through; an empty field
		// text falls through to the BLD property, which may be null.
		String val = input.getProperty(key);
		if (val != null)
			return val;
		val = input.getText(key);
		if (val.length() > 0)
			return val;
		return getProperty(key);
	}

	public Properties getProperties() {
		return properties;
	}

	/**
	 * The same store as getProperties().
	 */
	public Properties getProcessProperties() {
		return properties;
	}

	public IOSchema getIOSchema() {
		return ioSchema;
	}

	public void setIOSchema(IOSchema ioSchema) {
		this.ioSchema = ioSchema;
	}

	/**
	 * The connection the processor's data travels over, for adapters that keep one.
	 */
	public void setDataSetConnection(Connection conn) {
		this.dataSetConnection = conn;
	}

	public Connection getDataSetConnection() {
		return dataSetConnection;
	}
}
