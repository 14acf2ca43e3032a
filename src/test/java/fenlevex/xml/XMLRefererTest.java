package fenlevex.xml;

import static org.junit.Assert.assertEquals;

import fenlevex.data.XmlDataSet;

import java.io.File;

import org.junit.Test;

public class XMLRefererTest {

	/** Walks the cases as BldUnitTester does: the fields between mark and reset, then the check of the case. */
	@Test
	public void walkCases() throws Exception {
		File file = new File(getClass().getResource("/foundation/cases.xml").toURI());
		XMLReferer xref = new XMLReferer(new XmlDataSet(file, false));
		StringBuilder walk = new StringBuilder();
		xref.lookup("/transaction/test/case");
		while (xref.next()) {
			walk.append(xref.getString("name")).append(':');
			// mark saves the position on the case, so reset returns to it after the nested lookup.
			xref.mark();
			xref.lookup("input/field");
			while (xref.next())
				walk.append(xref.getString("name")).append('=').append(xref.getString("value")).append(',');
			xref.reset();
			// A missing element or attribute reads as "", which is why the second case ends in
			// "c=3,;".
			walk.append(xref.find("check").getText()).append(xref.getString("missing")).append(';');
		}
		assertEquals("first:a=1,b=2,output.getText(\"x\") == \"1\" && 1 < 2;second:c=3,;", walk.toString());
		// Once next has gone past the last case, the text is empty.
		assertEquals("", xref.getText());
		// as GuiTester reads it: the text right after lookup, without next
		assertEquals("second", new XMLReferer(file).lookup("//case[last()]/@name").getText());
	}
}
