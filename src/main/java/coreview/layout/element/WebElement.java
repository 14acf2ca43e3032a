package coreview.layout.element;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One element definition: its content by type (css, js, html, in the order first defined), the
 * names of the elements it requires, and the files its src and href values reference.
 */
public class WebElement {
	private String name;

	private String[] requireElementNameArray;

	/**
	 * All pieces in document order. typeContentMap keeps the same pieces grouped by type.
	 */
	private StringBuilder content = new StringBuilder();

	private Map<String, String> typeContentMap = new LinkedHashMap<String, String>();

	private Map<String, ElementInfo> elementInfoMap = new HashMap<String, ElementInfo>();

	public WebElement(String name, String[] requireElementNameArray) {
		this.name = name;
		this.requireElementNameArray = requireElementNameArray;
	}

	/**
	 * Appends one content piece, which also goes to the end of the whole content.
	 */
	void addContent(String type, String text) {
		content.append(text).append('\n');
		// Repeated pieces of one type are joined in order, and the type keeps the position where
		// it first appeared. For example css "a" then css "b" gives "a\nb\n".
		typeContentMap.merge(type, text + "\n", String::concat);
	}

	public String getName() {
		return name;
	}

	public String[] getRequireElementNameArray() {
		// This returns the array itself, not a copy.
		return requireElementNameArray;
	}

	/**
	 * Every content piece in document order, whatever its type.
	 */
	public String getContent() {
		return content.toString();
	}

	public Iterator<String> getKeyIterator() {
		return typeContentMap.keySet().iterator();
	}

	public String getTypeContent(String type) {
		return typeContentMap.get(type);
	}

	/**
	 * Keyed by the src or href value as written in the content.
	 */
	public Map<String, ElementInfo> getElementInfoMap() {
		// This is the live map that ElementManagerService.load fills.
		return elementInfoMap;
	}
}
