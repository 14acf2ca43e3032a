/*
 * Holds the name-to-command map that GateControlServlet uses to dispatch requests. setCommandMap
 * must run first, because every other method reads the map it stores.
 */
package corelogic.servlet;

import corelogic.servlet.command.CompressCommand;
import corelogic.servlet.command.InternalCommuncationCommand;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class CommandManager {
	private Map<String, HttpServletCommand> commandMap;

	/**
	 * The supplied map itself is kept and modified. "comp" and "terminal" are added with built-in
	 * commands only when the map lacks them.
	 */
	public void setCommandMap(Map<String, HttpServletCommand> commandMap) {
		this.commandMap = commandMap;

		if (this.commandMap.get("comp") == null) {
			this.commandMap.put("comp", new CompressCommand());
		}

		if (this.commandMap.get("terminal") == null) {
			this.commandMap.put("terminal", new InternalCommuncationCommand());
		}
	}

	/**
	 * The array order follows the map's own iteration order.
	 */
	public HttpServletCommand[] getAllCommand() {
		Collection<HttpServletCommand> c = commandMap.values();
		return c.toArray(new HttpServletCommand[c
				.size()]);
	}

	/**
	 * Returns null for an unknown name, which the servlet turns into a ServletException.
	 */
	public HttpServletCommand getCommand(String name) {
		return commandMap.get(name);
	}

	public String[] getAllCommandNames() {
		Set<String> keys = commandMap.keySet();
		return keys.toArray(new String[keys.size()]);
	}
}
