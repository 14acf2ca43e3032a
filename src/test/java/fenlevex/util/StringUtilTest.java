/*
 * Checks StringUtil.split. Empty items before, between and after separators are kept, and a block
 * marked by the given mark hides separators and loses its marks. Separators may be more than one
 * character, and text with no separator gives a single item.
 */
package fenlevex.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class StringUtilTest {

	@Test
	public void splitKeepsEmptyItemsAndSkipsBlocks() {
		assertArrayEquals(new String[] { "a", "b,c", "", "d" }, StringUtil.split("a,\"b,c\",,d", ",", "\""));
		assertArrayEquals(new String[] { "", "a", "", "b", "" }, StringUtil.split("/a//b/", "/"));
		// With a null block mark, the quote is plain text and splitting happens only at "||".
		assertArrayEquals(new String[] { "a\"b", "c" }, StringUtil.split("a\"b||c", "||", null));
		assertArrayEquals(new String[] { "one" }, StringUtil.split("one", ","));
	}
}
