/*
 * Contract for servlet commands: init runs once from the servlet's init, service handles each
 * matching request, and a null authorizer means the servlet-wide one applies.
 */
package corelogic.servlet;

import fenlevex.security.WebAuthorizer;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HttpServletCommand {
	public void init(ServletConfig config) throws ServletException;

	public void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException;

	public WebAuthorizer getWebAithorizer();
}
