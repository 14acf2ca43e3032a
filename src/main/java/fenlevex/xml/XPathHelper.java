package fenlevex.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XPath evaluation with the namespace prefixes registered through addNamespace. Each getInstance
 * call gives a new helper with no prefixes.
 */
public class XPathHelper {
	/**
	 * A concurrent map, so addNamespace may run while another thread evaluates.
	 */
	private final Map<String, String> namespaces = new ConcurrentHashMap<String, String>();
	private final XPath xpath = XPathFactory.newDefaultInstance().newXPath();

	private XPathHelper() {
		xpath.setNamespaceContext(new NamespaceContext() {
			public String getNamespaceURI(String prefix) {
				String uri = namespaces.get(prefix);
				// An unregistered prefix maps to no namespace instead of failing. Unprefixed names
				// in XPath 1.0 also match only elements without a namespace, so default-namespace
				// elements of a namespace-aware document need a registered prefix.
				return uri == null ? XMLConstants.NULL_NS_URI : uri;
			}

			public String getPrefix(String namespaceURI) {
				// XPath evaluation only resolves prefix to URI, so the reverse lookups are not
				// supported.
				return null;
			}

			public Iterator<String> getPrefixes(String namespaceURI) {
				return null;
			}
		});
	}

	public static XPathHelper getInstance() {
		// Helpers never share prefixes.
		return new XPathHelper();
	}

	public void addNamespace(String prefix, String uri) {
		namespaces.put(prefix, uri);
	}

	/**
	 * The URI registered for prefix, or null.
	 */
	public String translateNamespacePrefixToUri(String prefix) {
		return namespaces.get(prefix);
	}

	/**
	 * Nodes selected by the expression from node, in document order.
	 * @throws IllegalArgumentException when the expression is not valid
	 */
	public List<Node> findNodeList(Node node, String expression) {
		NodeList nodes = (NodeList) evaluate(node, expression, XPathConstants.NODESET);
		List<Node> result = new ArrayList<Node>(nodes.getLength());
		for (int i = 0; i < nodes.getLength(); i++)
			result.add(nodes.item(i));
		return result;
	}

	/**
	 * The first node selected by the expression from node, or null.
	 * @throws IllegalArgumentException when the expression is not valid
	 */
	public Node selectSingleNode(Node node, String expression) {
		// NODE yields the first node in document order, or null when nothing matches.
		return (Node) evaluate(node, expression, XPathConstants.NODE);
	}

	// XPath objects are not thread-safe, and one helper may serve several threads.
	private synchronized Object evaluate(Node node, String expression, QName type) {
		try {
			return xpath.evaluate(expression, node, type);
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException(expression, e);
		}
	}
}
