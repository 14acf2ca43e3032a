package fenlevex.security;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Decides whether a web request may go on.
 */
public interface WebAuthorizer {

	/**
	 * @param extraValue null, or the name of the command asked for
	 * @return false when the request is refused and already answered (login page, redirect)
	 */
	boolean authorize(HttpServletRequest req, HttpServletResponse resp, Object extraValue)
			throws IOException, ServletException;
}
