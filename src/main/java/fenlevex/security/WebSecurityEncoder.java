package fenlevex.security;

/**
 * Encodes text for the places of a web page it is written to.
 */
public interface WebSecurityEncoder {

	String encodeForHTML(String value);

	/**
	 * The reverse of encodeForHTML, for text read back from a page.
	 */
	String decodeForHTML(String value);

	String encodeForHTMLAttribute(String value);

	String encodeForJavaScript(String value);

	String encodeForCSS(String value);

	String encodeForURL(String value);
}
