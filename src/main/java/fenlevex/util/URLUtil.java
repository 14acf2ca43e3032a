package fenlevex.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

/**
 * URL helpers.
 */
public class URLUtil {

	/**
	 * URL-encodes the value in the given character encoding ("x y" gives "x+y").
	 */
	public static String encode(String value, String enc) throws UnsupportedEncodingException {
		// Form encoding: a space becomes '+', not "%20".
		return URLEncoder.encode(value, enc);
	}

	/**
	 * The request URL with its query string, if any.
	 */
	public static StringBuffer getFullUrl(HttpServletRequest req) {
		// The request URL never includes the query string, so it is appended here.
		StringBuffer url = req.getRequestURL();
		if (req.getQueryString() != null)
			url.append('?').append(req.getQueryString());
		return url;
	}
}
