package fenlevex.util;

import fenlevex.data.XmlDataSet;
import fenlevex.xml.XMLReferer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Moves values between XML and the JSON kept in the database.
 * <p>
 * XML to JSON: a child element becomes its text, or with isArray a JSONArray with one object per
 * element holding its attributes and the text of its child elements by name, or, when it has no
 * child elements, its text under the key "content". JSON to XML writes elements:
 * text for a plain value, one element per item of a JSONArray, and for a JSONObject the key
 * "content" as the text and each other key as a child element, except that the plain values of an
 * object written at a position (a row of a list) become attributes of its element.
 */
public class XmlJsonUtil {
	/**
	 * Key of an element's text in a JSON object.
	 */
	public static final String CONTENT = "content";

	/**
	 * Writes json[key] at xpath when the key is present and its value is not empty.
	 */
	public static void setValueIfExist(XmlDataSet xds, String xpath, JSONObject json, String key) {
		// optString gives "" for a missing key, so a missing key writes nothing.
		setValueIfExist(xds, xpath, json.optString(key));
	}

	/**
	 * Writes the value at xpath (an element or "@attribute" path) when it is not empty.
	 */
	public static void setValueIfExist(XmlDataSet xds, String xpath, String value) {
		if (StringUtil.hasLength(value))
			xds.add(xpath, value);
	}

	/**
	 * Puts the value (a String or a JSONObject) under key when it is not empty.
	 */
	public static void setValueIfExist(JSONObject json, String key, Object value) {
		// A JSONObject prints as at least "{}", so even an empty object is put.
		if (value != null && StringUtil.hasLength(value.toString()))
			json.put(key, value);
	}

	/**
	 * Writes the value as the element at xpath. With idx above 0 it is the idx-th such element
	 * (1-based), added when missing, and a JSONObject is written as a row; with idx 0 a new element
	 * is appended. A JSONArray appends one row element per item.
	 */
	public static void jsonToXml(XmlDataSet xds, String xpath, Object value, int idx) {
		if (value instanceof JSONArray) {
			for (Object item : (JSONArray) value)
				jsonToXml(xds, xpath, item, xds.getCount(xpath) + 1);
			return;
		}
		// idx 0 never searches, so it always appends.
		Node node = idx > 0 ? xds.getSearchNode(xpath + "[" + idx + "]") : null;
		if (node == null)
			node = (Node) xds.add(xpath, null);
		write((Element) node, value, idx > 0);
	}

	/**
	 * Puts the text of the child element name of the referer's current node under name. An element
	 * that holds other elements has no text of its own and is skipped.
	 */
	public static void extractToJson(XMLReferer ref, String name, JSONObject json) {
		// mark and reset leave the caller's cursor where it was.
		ref.mark();
		// not(*) restricts the match to leaf elements.
		ref.lookup(name + "[not(*)]");
		if (ref.next())
			setValueIfExist(json, name, ref.getText());
		ref.reset();
	}

	/**
	 * With isArray, puts under name a JSONArray with one object for every child element name of
	 * the referer's current node (an empty array when there is none); else as
	 * extractToJson(ref, name, json).
	 */
	public static void extractToJson(XMLReferer ref, String name, JSONObject json, boolean isArray) {
		if (!isArray) {
			extractToJson(ref, name, json);
			return;
		}
		JSONArray array = new JSONArray();
		ref.mark();
		ref.lookup(name);
		while (ref.next()) {
			Element element = (Element) ref.getNode();
			JSONObject item = new JSONObject();
			NamedNodeMap attrs = element.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++)
				item.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
			for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE)
					item.put(n.getNodeName(), n.getTextContent().trim());
			}
			// Counts all descendants, not just children, so any nested element suppresses
			// "content".
			if (element.getElementsByTagName("*").getLength() == 0)
				setValueIfExist(item, CONTENT, element.getTextContent());
			array.put(item);
		}
		ref.reset();
		// Put even when empty, so readers always find an array under name.
		json.put(name, array);
	}

	private static void write(Element element, Object value, boolean row) {
		if (!(value instanceof JSONObject)) {
			// Numbers and booleans are written through toString; JSONObject.NULL becomes the text
			// "null".
			element.appendChild(element.getOwnerDocument().createTextNode(value.toString()));
			return;
		}
		JSONObject json = (JSONObject) value;
		// Children and attributes follow keySet order, which org.json does not fix.
		for (String key : json.keySet()) {
			Object child = json.get(key);
			if (CONTENT.equals(key)) {
				write(element, child, false);
			} else if (child instanceof JSONArray) {
				for (Object item : (JSONArray) child)
					write(addChild(element, key), item, true);
			} else if (row && !(child instanceof JSONObject)) {
				element.setAttribute(key, child.toString());
			} else {
				write(addChild(element, key), child, false);
			}
		}
	}

	private static Element addChild(Element parent, String name) {
		Element child = parent.getOwnerDocument().createElement(name);
		parent.appendChild(child);
		return child;
	}
}
