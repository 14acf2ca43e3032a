package fenlevex;

/**
 * Read-only view of one node of config.xml, as returned by Configuration.lookup(prefix).
 */
public interface Config {

	/**
	 * The attribute name of the node, else the text of its child element name; null when neither
	 * exists.
	 */
	String getString(String name);

	/**
	 * getString(name), or defaultValue when that is null.
	 */
	String getString(String name, String defaultValue);

	/**
	 * The text of the node, or null when the node does not exist.
	 */
	String getText();
}
