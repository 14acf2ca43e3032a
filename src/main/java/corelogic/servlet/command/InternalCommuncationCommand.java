/*
 * Maps the cmd request parameter to a fixed reply text. An unknown command gets a 400 error;
 * otherwise the text is written as UTF-8 plain text. The command keeps no state, and init does
 * nothing.
 */
package corelogic.servlet.command;

import fenlevex.Configuration;
import fenlevex.CoreApplication;
import fenlevex.security.WebAuthorizer;

import corelogic.servlet.HttpServletCommand;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers the framework console's commands as plain text, like the console of
 * CoreApplication.main: {@code <servlet>/terminal?cmd=help|version|config}.
 */
public class InternalCommuncationCommand implements HttpServletCommand {

	public void init(ServletConfig config) throws ServletException {
	}

	public void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// A missing cmd is null, matches none of the branches and so gets the 400 error "unknown
		// command: null".
		String cmd = req.getParameter("cmd");
		String text;
		if ("help".equals(cmd)) {
			text = "command: version\ncommand: config\ncommand: help";
		} else if ("version".equals(cmd)) {
			text = "fenleVex " + CoreApplication.getInstance().getVersionInfo();
		} else if ("config".equals(cmd)) {
			// Both paths come from the Configuration singleton, one per line.
			text = "FENLEVEX_CONFIG_HOME:" + Configuration.getInstance().getConfigDirPath()
					+ "\nFENLEVEX_CONFIG:" + Configuration.getInstance().getConfigFilePath();
		} else {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "unknown command: " + cmd);
			return;
		}
		// Must come before getWriter, since the charset given here sets the writer's encoding.
		resp.setContentType("text/plain; charset=utf-8");
		resp.getWriter().println(text);
	}

	/**
	 * The servlet's authorizer applies.
	 */
	public WebAuthorizer getWebAithorizer() {
		return null;
	}
}
