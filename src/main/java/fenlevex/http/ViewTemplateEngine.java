/*
 * Declares the one hook a view renderer implements to write a page into an HTTP response.
 */
package fenlevex.http;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Renders a view page to the response.
 */
public interface ViewTemplateEngine {
	/**
	 * Only IOException is declared, so any other rendering failure must be an unchecked exception.
	 */
	public void process(String viewPagePath, HttpServletRequest request,
			HttpServletResponse response, ServletContext servletCtx) throws IOException;
}
