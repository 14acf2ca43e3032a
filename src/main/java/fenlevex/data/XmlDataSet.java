/*
 * Presents an XML DOM document as a DataSet whose keys are XPath expressions: reads evaluate the
 * key against the document, and writes create, update or delete the matching nodes. Every
 * key-based method puts defaultPrefix in front of the key before evaluating it, but the
 * getSearchNode and getSearchNodeList methods take raw XPath. Namespace prefixes used in keys must
 * first be registered on xpathHelper through "xmlns:prefix" properties. add builds any missing
 * ancestors by calling itself on the parent path, and put falls back to add when asked for the
 * slot just past the last match. DummyNodeList adapts the helper's List results to the DOM
 * NodeList interface.
 */
package fenlevex.data;

import fenlevex.log.Logger;
import fenlevex.util.StringUtil;
import fenlevex.xml.DOMWriter;
import fenlevex.xml.DocBuilder;
import fenlevex.xml.XPathHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlDataSet extends DataSet {
	/**
	 * Put in front of re-serialized fragments so the parser reads the bytes as UTF-8.
	 */
	private final static String XML_PI = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";

	private static final long serialVersionUID = -9193637698168444765L;
	/**
	 * Transient, so default Java serialization does not carry the tree, and a deserialized
	 * instance holds no document.
	 */
	private transient Document doc;
	/**
	 * Resolves XPath and namespace prefixes for every lookup; "xmlns:" properties add
	 * prefix-to-URI mappings to it.
	 */
	private XPathHelper xpathHelper = XPathHelper.getInstance();
	/**
	 * The last XPath evaluated by getSearchNodeList; add, put and remove reset it to null.
	 */
	private String preXpathExpression;
	/**
	 * Put in front of every key in add, getValue, getCount, put, remove and containsKey, so
	 * callers can pass paths relative to a fixed root.
	 */
	private String defaultPrefix = "";

	/**
	 * Starts with an empty document that has no root element; the first add of a one-step path
	 * such as "/root" creates it.
	 */
	public XmlDataSet() {
		super();
		DocumentBuilder builder = DocBuilder.getDocumentBuilder();
		doc = builder.newDocument();
	}

	public XmlDataSet(Node node) throws SAXException, IOException {
		super();
		// 為防止資料中有亂碼,轉換先還原為byte stream再從新讀取
		if (node.getNodeType() == Node.DOCUMENT_NODE) {
			doc = (Document) node;
		} else {
			// Parsing the text yields a new document, so later edits through this data set do not
			// touch the tree that holds the given node.
			StringWriter sw = new StringWriter();
			DOMWriter dw = new DOMWriter(sw);
			dw.print(node);
			ByteArrayInputStream bs = new ByteArrayInputStream((XML_PI + sw.toString()).getBytes("utf-8"));
			doc = DocBuilder.getDocument(bs);
		}
	}

	public XmlDataSet(StringBuffer buf) throws SAXException, IOException {
		super();
		// The text is parsed as characters, so the encoding it declares does not change them.
		doc = DocBuilder.getDocumentBuilder().parse(new InputSource(new StringReader(buf.toString())));
	}

	public XmlDataSet(Document doc) {
		super();
		this.doc = doc;
	}

	public XmlDataSet(String url) throws SAXException, IOException {
		super();
		doc = DocBuilder.getDocument(url);
	}

	public XmlDataSet(File xmlFile) throws SAXException, IOException {
		super();
		doc = DocBuilder.getDocument(xmlFile);
	}

	public XmlDataSet(File xmlFile, boolean setNamespaceAware) throws SAXException, IOException {
		super();
		doc = DocBuilder.getDocument(xmlFile, setNamespaceAware);
	}

	public XmlDataSet(InputStream is) throws SAXException, IOException {
		super();
		doc = DocBuilder.getDocument(is);
	}

	public XmlDataSet(InputStream is, boolean setNamespaceAware) throws SAXException, IOException {
		super();
		doc = DocBuilder.getDocument(is, setNamespaceAware);
	}

	public void setDocument(Document doc) {
		this.doc = doc;
	}

	/**
	 * load XPathHelper and prefixs by properties
	 * @param props
	 */
	public void setProperties(Properties props) {
		// Namespace mappings are read back through getProperties() after the superclass has stored
		// them.
		super.setProperties(props);
		//  namespace prefix
		initialize(props);

	}

	public void setProperty(String key, String val) {
		super.setProperty(key, val);
		// xmlns:prefix
		if (key.indexOf("xmlns:") == 0) {
			// Drops the six characters of "xmlns:", so the key "xmlns:ds" registers the prefix
			// "ds" for the value URI.
			String ns = key.substring(6);
			xpathHelper.addNamespace(ns, val);
		}
	}

	/**
	 * Scans all stored properties for "xmlns:" keys and registers each one on the helper that
	 * XPathHelper.getInstance() returns.
	 */
	private void initialize(Properties properties) {
		//  namespace prefix
		if (getProperties() != null) {
			xpathHelper = XPathHelper.getInstance();
			Enumeration e = getProperties().keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				// xmlns:prefix
				if (key.indexOf("xmlns:") == 0) {
					String ns = key.substring(6);
					xpathHelper.addNamespace(ns, getProperties().getProperty(key));
				}
			}
		}
	}
	private List findNodeList(Node node, String xpath) {
		return xpathHelper.findNodeList(node, xpath);
	}
	private Node findNode(Node node, String xpath) {
		return xpathHelper.selectSingleNode(node, xpath);
	}

	/**
	 * Keeps the current prefix when StringUtil.hasLength rejects the argument.
	 */
	public void setDefaultPrefixKeyName(String prefix) {
		if (StringUtil.hasLength(prefix))
			defaultPrefix = prefix;
	}

	public void clearDefaultPrefixKeyName() {
		defaultPrefix = "";
	}

	public synchronized Object add(Object key, Object val) {
		Object returnResult = null;
		setPreXpathExpression(null);
		String expression = defaultPrefix + key.toString();
		// parse expresion
		int lp = expression.lastIndexOf('/');
		if (lp < 0)
			throw new IllegalArgumentException(" xpath is not valid " + expression);
		String parentPath = expression.substring(0, lp);
		String childInfo = expression.substring(lp + 1);
		Element parentElement = null;
		try {
			boolean isCDATA = false;
			// For "/root/item/text()" the path shifts one step: childInfo becomes "item" and
			// parentPath becomes "/root".
			if ("text()".equals(childInfo)) {
				isCDATA = true;
				lp = parentPath.lastIndexOf('/');
				childInfo = parentPath.substring(lp + 1);
				parentPath = parentPath.substring(0, lp);
			}
			//  parent not exist, call self to add parent node
			// throw IndexOutOfBoundsException if expression is "/"
			if (lp > 0) {
				List nodes = findNodeList(doc, parentPath);
				if (nodes.size() == 0)
					add(parentPath, null);
				nodes = findNodeList(doc, parentPath);
				// Only the first match receives the child, so with several matches on the parent
				// path the node goes under the earliest one.
				parentElement = (Element) nodes.get(0);
			}
			String type = childInfo.substring(0, 1);
			if ("@".equals(type)) {
				String attrName = childInfo.substring(1);
				if (val != null)
					parentElement.setAttribute(attrName, val.toString());
			} else {
				// is namespace?
				int nsIdx = childInfo.indexOf(':');
				// xmlns
				String nsPrefix = null;
				// add new
				String elementNm = null;
				Element element = null;
				// With "ds:calc" the element is created in the URI that xpathHelper has registered
				// for "ds", under the local name "calc".
				if (nsIdx > 0) {
					nsPrefix = childInfo.substring(0, nsIdx);
					elementNm = childInfo.substring(nsIdx + 1);
					String namespaceURI = xpathHelper.translateNamespacePrefixToUri(nsPrefix);
					element = doc.createElementNS(namespaceURI, elementNm);
				} else {
					elementNm = childInfo;
					element = doc.createElement(elementNm);
				}
				if (val != null) {
					if (!isCDATA)
						element.appendChild(doc.createTextNode(val.toString()));
					else
						element.appendChild(doc.createCDATASection(val.toString()));
				}
				if (parentElement != null)
					parentElement.appendChild(element);
				else { //  set attribute is must for namespace aware
					// A new root element receives every registered "xmlns:" declaration as an
					// attribute, so the serialized document declares the prefixes used below it.
					if (getProperties() != null) {
						Enumeration enumer = getProperties().keys();
						while (enumer.hasMoreElements()) {
							String nsKey = enumer.nextElement().toString();
							if (nsKey.indexOf("xmlns:") == 0) {
								element.setAttribute(nsKey, getProperties().getProperty(nsKey));
							}
						}
					}
					doc.appendChild(element);
				}
				returnResult = element;
			}
		} catch (IndexOutOfBoundsException | NullPointerException | ClassCastException e) {
			Logger.warn.println("<XmlDataSet> add failed: " + expression, e);
		}
		// An attribute add leaves returnResult null, so the element that holds the attribute is
		// returned.
		if (returnResult != null)
			return returnResult;
		else
			return parentElement;
	}

	/**
	 * Unlike the key-based methods, this takes the XPath as given, with no defaultPrefix, and
	 * records it as the previous expression.
	 */
	public NodeList getSearchNodeList(String xpath) {
		List result = findNodeList(doc, xpath);
		NodeList nodes = new DummyNodeList(result);
		setPreXpathExpression(xpath);
		return nodes;
	}

	/**
	 * A helper IllegalArgumentException, such as a bad expression, is logged and turned into null.
	 */
	public Node getSearchNode(Node node, String xpath) {
		try {
			return findNode(node, xpath);
		} catch (IllegalArgumentException je) {
			Logger.warn.println(je.toString());
		}
		return null;
	}

	public Node getSearchNode(String xpath) {
		try {
			return findNode(doc, xpath);
		} catch (IllegalArgumentException je) {
			Logger.warn.println(je.toString());
		}
		return null;
	}

	/**
	 * A null start node means the search starts at the document.
	 */
	public NodeList getSearchNodeList(Node aSelNode, String xpath) {
		Node selNode = aSelNode;
		if (selNode == null)
			selNode = doc;
		List result = findNodeList(selNode, xpath);
		NodeList nodes = new DummyNodeList(result);
		setPreXpathExpression(xpath);
		return nodes;
	}

	/**
	 * An attribute or text match returns its own value. An element match returns its first child
	 * only if that child is a text node. An empty element, or one whose first child is CDATA or an
	 * element, gives null.
	 */
	public String getNodeValue(Node node, String xpath) {
		List result = findNodeList(node, xpath);
		NodeList nodes = new DummyNodeList(result);
		if (nodes.getLength() == 0)
			return null;
		Node selNode = nodes.item(0);
		/* for xpath=@xxxx */
		String resultTxt = selNode.getNodeValue();
		if (resultTxt == null) {
			Node textNode = selNode.getChildNodes().item(0);
			if (textNode == null)
				return null;
			if (textNode.getNodeType() == Node.TEXT_NODE)
				return textNode.getNodeValue();
		}
		return resultTxt;
	}

	/**
	 * An out-of-range seq or a missing child leads to a NullPointerException that is caught, and
	 * the DataSet null string is returned instead. For an element whose first child is text and
	 * whose second is CDATA, as when whitespace comes before a CDATA section, the CDATA content
	 * wins.
	 */
	public Object getValue(Object key, int seq) {
		String expression = defaultPrefix + key.toString();
		try {
			NodeList nodes = getSearchNodeList(expression);
			Node selNode = nodes.item(seq);
			String resultTxt = selNode.getNodeValue();
			if (resultTxt != null)
				return resultTxt;
			Node textNode = selNode.getChildNodes().item(0);
			if (textNode.getNodeType() == Node.TEXT_NODE) {
				Node nextSb = textNode.getNextSibling();
				if (nextSb != null && nextSb.getNodeType() == Node.CDATA_SECTION_NODE) {
					return nextSb.getNodeValue();
				}
				return textNode.getNodeValue();
			}
			if (textNode.getNodeType() == Node.CDATA_SECTION_NODE)
				return textNode.getNodeValue();
		} catch (IndexOutOfBoundsException iobe) {
		} catch (NullPointerException npe) {
		}
		return getNullStr();
	}

	/**
	 * Each call also records the prefixed expression as the previous XPath, through
	 * getSearchNodeList.
	 */
	public int getCount(Object key) {
		if (key == null)
			return 0;
		String expression = defaultPrefix + key.toString();
		try {
			NodeList nodes = getSearchNodeList(expression);
			return nodes.getLength();
		} catch (IndexOutOfBoundsException iobe) {
		} catch (NullPointerException npe) {
		}
		return 0;
	}
	/**
	 * A null from getValue becomes the null string through the caught exception.
	 */
	public String getText(Object key, int seq) {
		Object result = getValue(key, seq);
		try {
			return result.toString();
		} catch (NullPointerException e) {
			return getNullStr();
		}
	}

	public Object put(Object key, Object val, int seq) {
		setPreXpathExpression(null);
		try {
			String expression = defaultPrefix + key.toString();
			// remove text() xpath
			if (expression.endsWith("text()"))
				expression = expression.substring(0, expression.length() - 7);
			List result = findNodeList(doc, expression);
			NodeList nodes = new DummyNodeList(result);
			// With two matches, seq 2 appends a third node through add, while seq 5 finds no node
			// and returns val unchanged.
			if (nodes.getLength() == seq) {
				add(key, val);
				return val;
			}
			Node node = nodes.item(seq);
			if (node == null)
				return val;
			int nodeTyp = node.getNodeType();
			switch (nodeTyp) {
				// change value for first text child of element node
				case Node.ELEMENT_NODE : {
					NodeList children = node.getChildNodes();
					if (children.getLength() == 0) {
						node.appendChild(doc.createTextNode(val.toString()));
						return val;
					}
					// Only the first text child is rewritten; an element whose children include no
					// text node is left as it was, yet val is still returned.
					for (int i = 0; i < children.getLength(); i++) {
						Node child = children.item(i);
						if (child.getNodeType() == Node.TEXT_NODE) {
							child.setNodeValue(val.toString());
							break;
						}
					}
					return val;
				}
					// for attribute node and CDATA
				case Node.ATTRIBUTE_NODE :
				case Node.TEXT_NODE :
				case Node.CDATA_SECTION_NODE :
					node.setNodeValue(val.toString());
					return val;
				default :
					return val;
			}

		} catch (IndexOutOfBoundsException iobe) {
		} catch (NullPointerException e) {
		}
		return null;
	}

	/**
		remove all elements which satisfy key
	*/
	public Object remove(Object key) {
		setPreXpathExpression(null);
		String expression = defaultPrefix + key.toString();
		// parse expresion
		int lp = expression.lastIndexOf('/');
		String parentPath = expression.substring(0, lp);
		String childInfo = expression.substring(lp + 1);
		try {
			// throw IndexOutOfBoundsException if expression is "/"
			String
				type =
					childInfo.substring(0, 1);
			if ("@".equals(type)) {
				List result = findNodeList(doc, parentPath);
				NodeList nodes = new DummyNodeList(result);
				int count = nodes.getLength();
				String attrName = childInfo.substring(1);
				for (int i = 0; i < count; i++) {
					Element parentElement = (Element) nodes.item(i);
					parentElement.removeAttribute(attrName);
				}
			} else {
				List result = findNodeList(doc, expression);
				NodeList nodes = new DummyNodeList(result);
				int count = nodes.getLength();
				for (int i = 0; i < count; i++) {
					Node selNode = nodes.item(i);
					if (selNode != null)
						selNode.getParentNode().removeChild(selNode);
				}
			}
		} catch (IndexOutOfBoundsException iobe) {
		} catch (NullPointerException e) {
		}
		return null;
	}

	/**
	 * Same as remove(Object), but acts only on the match at position seq, and an out-of-range seq
	 * does nothing.
	 */
	public Object remove(Object key, int seq) {
		setPreXpathExpression(null);
		String expression = defaultPrefix + key.toString();
		// parse expresion
		int lp = expression.lastIndexOf('/');
		String parentPath = expression.substring(0, lp);
		String childInfo = expression.substring(lp + 1);
		try {
			// throw IndexOutOfBoundsException if expression is "/"
			String type = childInfo.substring(0, 1);
			if ("@".equals(type)) {
				List result = findNodeList(doc, parentPath);
				NodeList nodes = new DummyNodeList(result);
				// An out-of-range seq gives null here, and the NullPointerException that follows
				// is caught, so nothing is removed.
				Element parentElement = (Element) nodes.item(seq);
				String attrName = childInfo.substring(1);
				parentElement.removeAttribute(attrName);
			} else {
				List result = findNodeList(doc, expression);
				NodeList nodes = new DummyNodeList(result);
				Node selNode = nodes.item(seq);
				if (selNode != null)
					selNode.getParentNode().removeChild(selNode);
			}
		} catch (IndexOutOfBoundsException iobe) {
		} catch (NullPointerException e) {
		}
		return null;
	}

	public boolean containsKey(Object key) {
		try {
			// Like the other lookups, containsKey adds defaultPrefix to the key.
			String expression = defaultPrefix + key.toString();
			List result = findNodeList(doc, expression);
			NodeList nodes = new DummyNodeList(result);
			// The key counts as present when the XPath matches at least one node of any type.
			if (nodes.item(0) == null)
				return false;
			else
				return true;
		} catch (NullPointerException e) {
		}
		return false;
	}

	public boolean containsValue(Object value) {
		return false;
	}

	public Document getDocument() {
		return doc;
	}

	/**
	 * Serializes the whole document with newlines turned on, through DOMWriter.
	 */
	public String toString() {
		StringWriter w = new StringWriter();
		DOMWriter writer = new DOMWriter(w);
		writer.setNewlines(true);
		writer.print(doc);
		return w.toString();
	}

	/**
	 * Passes the line-break, indent and trim settings to DOMWriter before it serializes the
	 * document.
	 */
	public String toString(boolean newLine, String indent, boolean trim) {
		StringWriter w = new StringWriter();
		DOMWriter writer = new DOMWriter(w);
		writer.setNewlines(newLine);
		writer.setIndent(indent);
		writer.setTrim(trim);
		writer.print(doc);
		return w.toString();
	}

	public String getPreXpathExpression() {
		return preXpathExpression;
	}

	/**
	 * @param preXpathExpression
	 */
	public void setPreXpathExpression(String preXpathExpression) {
		this.preXpathExpression = preXpathExpression;
	}

	/**
	 * Wraps a List of nodes as a NodeList without copying it, so later changes to that list show
	 * through.
	 */
	public static class DummyNodeList implements NodeList {
		private List nodes;
		public DummyNodeList(List nodes) {
			this.nodes = nodes;
		}
		public int getLength() {
			return nodes.size();
		}
		/**
		 * Any index outside the list, including a negative one, gives null instead of an
		 * exception, which is the rule NodeList.item follows.
		 */
		public Node item(int index) {
			try {
				return (Node) nodes.get(index);
			} catch (IndexOutOfBoundsException ie) {
				return null;
			}
		}
	}

	/**
	 * Loads a document from a local file, registers the "ds" prefix, and prints the whole tree and
	 * one lookup.
	 */
	public static void main2(String[] args) throws Exception {
		File f = new File("d:/tmp/test.xml");
		XmlDataSet xds = new XmlDataSet(f);
		System.out.println(xds);
		xds.setProperty("xmlns:ds", "corelogic/process/service/ga_product_List");
		Object x = xds.get("//ds:calcdate");
		System.out.println(x);
	}
	
	/**
	 * Loads a document from a file URL, registers the "ds" prefix, and prints one value as text
	 * and as a long through the inherited getters.
	 */
	public static void main(String[] args) throws Exception {
		 XmlDataSet xds = new XmlDataSet("file:///d:/tmp/soap.xml");
		 xds.setProperty("xmlns:ds", "corelogic/process/service/calculate4ex");
			System.out.println(">> " + xds.getText("//ds:substandard_grade"));
			System.out.println(xds.getLong("//ds:substandard_grade"));		
	}
}
