package fenlevex.xml;

import fenlevex.data.XmlDataSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Cursor over an XML document. lookup selects the nodes of an XPath, absolute or relative to the
 * current node, and next walks them. Until the first next the current node is the first selected
 * one (the document before any lookup). mark and reset save and restore the cursor, nested like a
 * stack.
 */
public class XMLReferer {
	private Document doc;
	/**
	 * Each cursor gets a fresh helper with no prefixes registered.
	 */
	private XPathHelper xpath = XPathHelper.getInstance();
	private List<Node> nodes;
	/**
	 * -1 means no next yet; current() then reads the first node.
	 */
	private int pos = -1;
	private Deque<List<Node>> markedNodes = new ArrayDeque<List<Node>>();
	private Deque<Integer> markedPos = new ArrayDeque<Integer>();

	public XMLReferer(XmlDataSet xds) {
		this(xds.getDocument());
	}

	public XMLReferer(File file) throws SAXException, IOException {
		this(DocBuilder.getDocument(file));
	}

	private XMLReferer(Document doc) {
		this.doc = doc;
		this.nodes = Collections.<Node>singletonList(doc);
	}

	private Node current() {
		int i = pos < 0 ? 0 : pos;
		return i < nodes.size() ? nodes.get(i) : null;
	}

	/**
	 * Selects the nodes of the expression; a relative one is taken from the current node and
	 * selects nothing when there is none.
	 */
	public XMLReferer lookup(String expression) {
		// Expressions starting with "/" (including "//") ignore the cursor and run from the
		// document.
		Node context = expression.startsWith("/") ? doc : current();
		nodes = context == null ? Collections.<Node>emptyList() : xpath.findNodeList(context, expression);
		// Rewinds so that the next call to next() lands on the first selected node.
		pos = -1;
		return this;
	}

	/**
	 * Moves to the next selected node; false when there is none left.
	 */
	public boolean next() {
		if (pos + 1 < nodes.size()) {
			pos++;
			return true;
		}
		// Once past the end, current() returns null, so getText gives "" and getNode gives null.
		pos = nodes.size();
		return false;
	}

	/**
	 * The attribute of the current node, or "" when it or the node is missing.
	 */
	public String getString(String name) {
		Node node = current();
		// getAttribute gives "" for an absent attribute, matching the missing-node case.
		return node instanceof Element ? ((Element) node).getAttribute(name) : "";
	}

	/**
	 * The text of the current node, or "" when there is none.
	 */
	public String getText() {
		Node node = current();
		String text = node == null ? null : node.getTextContent();
		return text == null ? "" : text;
	}

	/**
	 * A new cursor on the nodes of the expression taken from the current node; this cursor does
	 * not move. Never null: with no match its getText is "".
	 */
	public XMLReferer find(String expression) {
		XMLReferer referer = new XMLReferer(doc);
		// Shares the list, but lookup replaces it rather than modifying it, so this cursor stays
		// intact.
		referer.nodes = nodes;
		referer.pos = pos;
		return referer.lookup(expression);
	}

	/**
	 * The current node, null when there is none.
	 */
	public Node getNode() {
		return current();
	}

	public void mark() {
		markedNodes.push(nodes);
		markedPos.push(pos);
	}

	/**
	 * Returns to the position of the latest mark.
	 */
	public void reset() {
		// Calling reset without a matching mark throws NoSuchElementException.
		nodes = markedNodes.pop();
		pos = markedPos.pop();
	}
}
