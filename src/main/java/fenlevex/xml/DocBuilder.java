package fenlevex.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Parses XML into DOM documents. Documents are namespace aware unless asked otherwise; external
 * DTDs are not fetched, and the nodes are built at once so a document can be read by several
 * threads.
 */
public final class DocBuilder {

	/**
	 * Holds static methods only.
	 */
	private DocBuilder() {
	}

	public static DocumentBuilder getDocumentBuilder() {
		return getDocumentBuilder(true);
	}

	private static DocumentBuilder getDocumentBuilder(boolean namespaceAware) {
		// newDefaultInstance uses the JDK's built-in parser and ignores any factory configured by
		// system property or service lookup.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
		factory.setNamespaceAware(namespaceAware);
		try {
			// An unrecognized feature name raises ParserConfigurationException, which is rethrown
			// unchecked.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// With deferred expansion, nodes would be built when first read, so concurrent readers
			// would modify the tree.
			factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
			return factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Parses the document at a URL, for example "file:///opt/home/config.xml".
	 */
	public static Document getDocument(String url) throws SAXException, IOException {
		// The string is a URI, not a file path.
		return getDocumentBuilder().parse(url);
	}

	public static Document getDocument(File file) throws SAXException, IOException {
		return getDocument(file, true);
	}

	public static Document getDocument(File file, boolean namespaceAware) throws SAXException, IOException {
		return getDocumentBuilder(namespaceAware).parse(file);
	}

	public static Document getDocument(InputStream is) throws SAXException, IOException {
		return getDocument(is, true);
	}

	public static Document getDocument(InputStream is, boolean namespaceAware) throws SAXException, IOException {
		return getDocumentBuilder(namespaceAware).parse(is);
	}
}
