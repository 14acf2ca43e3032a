package fenlevex.xml;

import java.io.PrintWriter;
import java.io.Writer;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes a DOM node as XML text. The XML declaration is written only when an encoding is set.
 * With newlines on, each element with element children puts them on their own lines, indented by
 * the indent text per level, and whitespace-only text between them is dropped; trim trims every
 * text node.
 */
public class DOMWriter {
	private static final String NEWLINE = "\n";

	private PrintWriter out;
	private String xmlEncoding;
	private boolean newlines;
	private String indent = "";
	private boolean trim;

	public DOMWriter(Writer writer) {
		// PrintWriter never throws IOException; a write failure shows only through checkError.
		out = writer instanceof PrintWriter ? (PrintWriter) writer : new PrintWriter(writer);
	}

	public void setXmlEncoding(String xmlEncoding) {
		this.xmlEncoding = xmlEncoding;
	}

	public void setNewlines(boolean newlines) {
		this.newlines = newlines;
	}

	public void setIndent(String indent) {
		this.indent = indent;
	}

	public void setTrim(boolean trim) {
		this.trim = trim;
	}

	/**
	 * Writes the node and flushes the writer.
	 */
	public void print(Node node) {
		print(node, 0);
		out.flush();
	}

	private void print(Node node, int depth) {
		switch (node.getNodeType()) {
			case Node.DOCUMENT_NODE :
				if (xmlEncoding != null)
					out.print("<?xml version=\"1.0\" encoding=\"" + xmlEncoding + "\"?>" + NEWLINE);
				for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
					// Top-level nodes always start at depth 0.
					print(child, 0);
					if (newlines)
						out.print(NEWLINE);
				}
				break;
			case Node.ELEMENT_NODE :
				printElement((Element) node, depth);
				break;
			case Node.TEXT_NODE :
				// Text and attribute values are escaped, but CDATA, comments and processing
				// instructions are written verbatim.
				out.print(escape(trim ? node.getNodeValue().trim() : node.getNodeValue()));
				break;
			case Node.CDATA_SECTION_NODE :
				out.print("<![CDATA[" + node.getNodeValue() + "]]>");
				break;
			case Node.COMMENT_NODE :
				out.print("<!--" + node.getNodeValue() + "-->");
				break;
			case Node.PROCESSING_INSTRUCTION_NODE :
				out.print("<?" + node.getNodeName() + " " + node.getNodeValue() + "?>");
				break;
			case Node.ENTITY_REFERENCE_NODE :
				out.print("&" + node.getNodeName() + ";");
				break;
			default :
				// document type and other nodes are not written
		}
	}

	private void printElement(Element element, int depth) {
		String name = element.getNodeName();
		out.print("<" + name);
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node attr = attrs.item(i);
			// Values are quoted with '"', which is why escape also handles that character.
			out.print(" " + attr.getNodeName() + "=\"" + escape(attr.getNodeValue()) + "\"");
		}
		// An element made with createElementNS and no prefix declares its namespace as the
		// default one, unless its parent is already in that default namespace.
		String ns = element.getNamespaceURI();
		if (ns != null && element.getPrefix() == null && !element.hasAttribute("xmlns")) {
			Node parent = element.getParentNode();
			// lookupNamespaceURI(null) gives the parent's default namespace, so a child in the
			// same namespace does not repeat the declaration.
			if (parent == null || parent.getNodeType() != Node.ELEMENT_NODE || !ns.equals(parent.lookupNamespaceURI(null)))
				out.print(" xmlns=\"" + escape(ns) + "\"");
		}
		// Any element without child nodes is self-closed, as <a/>.
		if (!element.hasChildNodes()) {
			out.print("/>");
			return;
		}
		out.print(">");
		// Elements with only text stay on one line, so their text keeps no added whitespace.
		boolean block = newlines && hasElementChild(element);
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (block) {
				// Dropping whitespace-only text means rewriting an indented document does not
				// stack extra blank lines.
				if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() == 0)
					continue;
				newline(depth + 1);
			}
			print(child, depth + 1);
		}
		// The closing tag goes at the element's own depth, one level less than its children.
		if (block)
			newline(depth);
		out.print("</" + name + ">");
	}

	private static boolean hasElementChild(Node node) {
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE)
				return true;
		}
		return false;
	}

	private void newline(int depth) {
		out.print(NEWLINE);
		for (int i = 0; i < depth; i++)
			out.print(indent);
	}

	/**
	 * "a<b & c" gives "a&lt;b &amp; c". The apostrophe is left alone because values use double
	 * quotes.
	 */
	private static String escape(String text) {
		StringBuilder buf = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&' :
					buf.append("&amp;");
					break;
				case '<' :
					buf.append("&lt;");
					break;
				case '>' :
					buf.append("&gt;");
					break;
				case '"' :
					buf.append("&quot;");
					break;
				default :
					buf.append(c);
			}
		}
		return buf.toString();
	}
}
