/*
 * Exercises XmlDataSet as an XML store addressed by path. One test builds a document with add and
 * put, reads it back by path, by index and by XPath search, removes nodes and compares the
 * pretty-printed text. The other test parses XML from a StringBuffer and checks that a default key
 * prefix changes which paths containsKey accepts.
 */
package fenlevex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.w3c.dom.NodeList;

public class XmlDataSetTest {

	@Test
	public void buildReadRemoveAndPrint() {
		XmlDataSet xds = new XmlDataSet();
		// The namespace declaration is set before any path uses the p: prefix, so the items added
		// below resolve into urn:p.
		xds.setProperty("xmlns:p", "urn:p");
		xds.add("/root/a/b/@k", "v");
		xds.add("/root/p:item", "one");
		xds.add("/root/p:item", "two");
		xds.add("/root/c/text()", "x<y");
		// A put with no index replaces the first item, so one becomes uno. Index 2 is one past the
		// two existing items, so the put that follows adds a third item, three.
		xds.put("/root/p:item", "uno");
		xds.put("/root/a/b/@k", "w");
		xds.put("/root/p:item", "three", 2);

		assertEquals("w", xds.getText("/root/a/b/@k"));
		assertEquals("x<y", xds.getText("/root/c"));
		assertEquals(3, xds.getCount("/root/p:item"));
		assertEquals("two", xds.get("/root/p:item", 1));
		// Index 3 is past the three items and gives an empty string. A path with no match at all
		// gives getNullStr instead.
		assertEquals("", xds.getText("/root/p:item", 3));
		assertEquals(xds.getNullStr(), xds.getText("/root/none"));
		NodeList items = xds.getSearchNodeList("//p:item");
		assertEquals(3, items.getLength());
		assertEquals("three", xds.getNodeValue(items.item(2), "."));
		assertEquals("w", xds.getNodeValue(xds.getDocument(), "//b/@k"));

		xds.remove("/root/a/b/@k");
		xds.remove("/root/p:item", 0);
		assertEquals("two", xds.getText("/root/p:item"));
		// Removing index 0 drops uno, which leaves two first. Removing the attribute leaves b
		// empty, and the text containing < is printed as CDATA.
		assertEquals("<root xmlns:p=\"urn:p\">\n  <a>\n    <b/>\n  </a>\n  <item xmlns=\"urn:p\">two</item>\n"
				+ "  <c><![CDATA[x<y]]></c>\n  <item xmlns=\"urn:p\">three</item>\n</root>\n", xds.toString(true, "  ", true));
	}

	@Test
	public void bufferTextAndDefaultPrefix() throws Exception {
		XmlDataSet xds = new XmlDataSet(new StringBuffer("<?xml version='1.0' encoding='EUC-KR'?><r><a>\uac00\u00e9</a></r>"));
		assertEquals("\uac00\u00e9", xds.getText("/r/a"));
		xds.setDefaultPrefixKeyName("/r");
		assertTrue(xds.containsKey("/a"));
		assertFalse(xds.containsKey("/r/a"));
	}
}
