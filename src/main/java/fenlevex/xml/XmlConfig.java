/*
 * Answers Config lookups from the element that configuration.getConfigObject returns for the
 * prefix, fetched again on each call. getString prefers an attribute of that name, then the text
 * of the first direct child element with that name, else null; getText gives the whole element's
 * text. When no element exists, every lookup yields null or the given default.
 */
package fenlevex.xml;

import fenlevex.Config;
import fenlevex.Configuration;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Config over the node of config.xml at a prefix. The node is read again on every call, so the
 * view follows reloads.
 */
public class XmlConfig implements Config {
	private Configuration configuration;
	private String prefix;

	public XmlConfig(Configuration configuration, String prefix) {
		this.configuration = configuration;
		this.prefix = prefix;
	}

	private Element getElement() {
		return (Element) configuration.getConfigObject(prefix);
	}

	public String getString(String name) {
		Element element = getElement();
		if (element == null)
			return null;
		// hasAttribute lets an attribute that is present but empty return "" instead of falling
		// through to child elements.
		if (element.hasAttribute(name))
			return element.getAttribute(name);
		// Only direct children are searched, and the first match wins.
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName()))
				return child.getTextContent();
		}
		return null;
	}

	public String getString(String name, String defaultValue) {
		String value = getString(name);
		return value == null ? defaultValue : value;
	}

	public String getText() {
		Element element = getElement();
		return element == null ? null : element.getTextContent();
	}
}
