package fenlevex.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers used throughout the framework.
 */
public class StringUtil {

	/**
	 * True when the text is not null and not empty.
	 */
	public static boolean hasLength(String text) {
		return text != null && text.length() > 0;
	}

	/**
	 * True when the text holds at least one non-whitespace character.
	 */
	public static boolean hasText(String text) {
		// trim drops only characters up to U+0020, so other Unicode spaces still count as text.
		return text != null && text.trim().length() > 0;
	}

	/**
	 * Splits on the literal delimiter, keeping empty items: "/a//b/" gives "", "a", "", "b", "".
	 */
	public static String[] split(String text, String delim) {
		return split(text, delim, null);
	}

	/**
	 * Splits like split(text, delim), but text between two blockText marks is one item: the
	 * delimiter inside it is ignored and the marks are removed. With ',' and '"', the line
	 * a,"b,c",d gives a / b,c / d. A null or empty blockText marks nothing.
	 */
	public static String[] split(String text, String delim, String blockText) {
		boolean hasBlock = hasLength(blockText);
		List<String> items = new ArrayList<String>();
		StringBuilder item = new StringBuilder();
		boolean inBlock = false;
		int i = 0;
		// A block mark is tested before the delimiter. An unclosed mark keeps the rest of the text
		// in one item.
		while (i < text.length()) {
			if (hasBlock && text.startsWith(blockText, i)) {
				inBlock = !inBlock;
				i += blockText.length();
			} else if (!inBlock && text.startsWith(delim, i)) {
				items.add(item.toString());
				item.setLength(0);
				i += delim.length();
			} else {
				item.append(text.charAt(i++));
			}
		}
		// The last item is always added. Empty text gives one empty item, and a trailing delimiter
		// gives a trailing empty item.
		items.add(item.toString());
		return items.toArray(new String[items.size()]);
	}

	/**
	 * Left-pads the text with '0' up to size characters; longer text is kept whole.
	 */
	public static String fillZero(String text, int size) {
		StringBuilder buf = new StringBuilder();
		// fillZero("42", 5) gives "00042"; a size at or below the length adds nothing.
		for (int i = text.length(); i < size; i++)
			buf.append('0');
		return buf.append(text).toString();
	}

	/**
	 * Replaces every occurrence of the literal from; a null replacement is written as "null".
	 */
	public static String replaceStr(String text, String from, String to) {
		return text.replace(from, String.valueOf(to));
	}

	/**
	 * Replaces again until from no longer occurs, so "a    b" with "  " to " " gives "a b".
	 */
	public static String replaceRecursive(String text, String from, String to) {
		// Repeats until nothing changes: "a    b" takes two passes. from must be non-empty and
		// must not occur in to, or the loop never ends.
		while (text.indexOf(from) >= 0)
			text = text.replace(from, to);
		return text;
	}

	/**
	 * Deletes every occurrence of the literal str.
	 */
	public static String removeStr(String text, String str) {
		return text.replace(str, "");
	}

	/**
	 * The item at idx, or null when the array is shorter.
	 */
	public static String getArrayValue(String[] array, int idx) {
		// A negative idx still throws ArrayIndexOutOfBoundsException.
		return idx < array.length ? array[idx] : null;
	}
}
