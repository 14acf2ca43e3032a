/*
 * Implements the security manager and encoder interfaces as pass-throughs. Requests and responses
 * come back unchanged, decoding, encryption, decryption and safe-HTML validation return their
 * input, and isValidFileName accepts every name. Only encodeForHTML and encodeForHTMLAttribute
 * change their value, both through HtmlUtil.translateText, while JavaScript, CSS and URL encoding
 * return the value as given.
 */
package fenlevex.security.impl;

import fenlevex.security.WebSecurityEncoder;
import fenlevex.security.WebSecurityManager;
import fenlevex.util.HtmlUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DummySecurityManager implements WebSecurityManager, WebSecurityEncoder {

	@Override
	public HttpServletRequest getSecurityRequest(HttpServletRequest req, HttpServletResponse resp) {
		return req;
	}

	@Override
	public HttpServletResponse getSecurityResponse(HttpServletRequest req, HttpServletResponse resp) {
		return resp;
	}

	@Override
	public String decodeForHTML(String txt) {
		return txt;
	}

	@Override
	public boolean isValidFileName(String inputFileName) {
		return true;
	}

	@Override
	public String encrypt(String input) throws fenlevex.security.SecurityException {
		return input;
	}

	@Override
	public String decrypt(String input) throws fenlevex.security.SecurityException {
		return input;
	}

	@Override
	public String getValidSafeHTML(String text, int maxLength, boolean allowNull) throws fenlevex.security.SecurityException {
		return text;
	}

	@Override
	public String encodeForHTML(String value) {
		return HtmlUtil.translateText(value);
	}

	@Override
	public String encodeForHTMLAttribute(String value) {
		// Attribute encoding uses the same HtmlUtil translation as body text encoding.
		return HtmlUtil.translateText(value);
	}

	@Override
	public String encodeForJavaScript(String value) {
		return value;
	}

	@Override
	public String encodeForCSS(String value) {
		return value;
	}

	@Override
	public String encodeForURL(String value) {
		return value;
	}
}
