package fenlevex.util;

/**
 * HTML text helpers.
 */
public class HtmlUtil {

	/**
	 * Escapes &amp;, &lt;, &gt;, " and ' so the text is safe in HTML content and quoted attributes.
	 */
	public static String translateText(String text) {
		// A null text throws NullPointerException.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&' : sb.append("&amp;"); break;
				case '<' : sb.append("&lt;"); break;
				case '>' : sb.append("&gt;"); break;
				case '"' : sb.append("&quot;"); break;
				// &#39; because &apos; is not defined in HTML 4.
				case '\'' : sb.append("&#39;"); break;
				default : sb.append(c);
			}
		}
		return sb.toString();
	}
}
