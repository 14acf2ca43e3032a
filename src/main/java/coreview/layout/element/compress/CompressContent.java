package coreview.layout.element.compress;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collects the files that the css (href) or js (src) tags of a page reference, in order and
 * without repeats, so that they can be fetched as one response from the comp servlet command.
 */
public class CompressContent {
	private Pattern filePattern;

	private Set<String> fileSet = new LinkedHashSet<String>();

	public CompressContent(String type) {
		// Any type other than "css", null included, reads src. The non-greedy match stops each
		// value at its first closing quote.
		filePattern = Pattern.compile(("css".equals(type) ? "href" : "src") + "=\"(.*?)\"",
				Pattern.CASE_INSENSITIVE);
	}

	/**
	 * Adds the files referenced by the given tag markup.
	 */
	public void setTagInfo(String content) {
		Matcher matcher = filePattern.matcher(content);
		while (matcher.find()) {
			// The set keeps each file at its first position. For example a.js, b.js, a.js gives
			// "a.js,b.js".
			fileSet.add(matcher.group(1));
		}
	}

	/**
	 * The collected files separated by commas: the files parameter of the comp command.
	 */
	@Override
	public String toString() {
		// Empty string when no file was found.
		return String.join(",", fileSet);
	}
}
