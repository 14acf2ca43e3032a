package fenlevex.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Security of the web part: request and response wrappers, input checks and encryption.
 */
public interface WebSecurityManager extends WebSecurityEncoder {

	/**
	 * @return the request to use instead of req
	 */
	HttpServletRequest getSecurityRequest(HttpServletRequest req, HttpServletResponse resp);

	/**
	 * @return the response to use instead of resp
	 */
	HttpServletResponse getSecurityResponse(HttpServletRequest req, HttpServletResponse resp);

	/**
	 * Checks a file name that comes from the user before it is used.
	 */
	boolean isValidFileName(String inputFileName);

	/**
	 * decrypt is the inverse of this: decrypt(encrypt(s)) gives s back.
	 */
	String encrypt(String input) throws SecurityException;

	String decrypt(String input) throws SecurityException;

	/**
	 * @return the text with only safe HTML left
	 */
	String getValidSafeHTML(String text, int maxLength, boolean allowNull) throws SecurityException;
}
