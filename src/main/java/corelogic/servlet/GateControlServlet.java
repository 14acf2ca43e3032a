/*
 * Front servlet that routes each request to an HttpServletCommand named by the first segment of
 * its path info. init looks up the command manager and an optional WebAuthorizer as application
 * beans, then initialises every command. A request with no path segment gets an XML page
 * describing the JVM, framework properties, statistics, services and adapters. That page is
 * allowed by the authorizer when one exists, or else only from a loopback address. For commands, a
 * command's own authorizer takes precedence over the servlet-wide one. The client IP and the
 * request are placed in ThreadSession for the duration of the call.
 */
package corelogic.servlet;

import fenlevex.Configuration;
import fenlevex.CoreApplication;
import fenlevex.data.XmlDataSet;
import fenlevex.log.Logger;
import fenlevex.security.WebAuthorizer;
import fenlevex.service.Service;
import fenlevex.service.performance.PerformanceMonitor;
import fenlevex.service.session.ThreadSession;
import fenlevex.util.NumericUtil;
import fenlevex.xml.DOMWriter;

import corelogic.spi.adapter.ResourceAdapter;
import corelogic.spi.management.AdapterManagementService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GateControlServlet extends HttpServlet {
	private static final long serialVersionUID = -136403300471860749L;

	private static final String LOG_ID = "<l:GateControlServlet> ";

	/**
	 * Required: init calls getAllCommand on it without a null check.
	 */
	private transient CommandManager manager;

	/**
	 * Derived from the first request URI that can be split, then reused by later requests.
	 */
	private String servletAliasName;

	/**
	 * Stays null if the bean lookup fails. Commands without their own authorizer then run
	 * unchecked, and the info page accepts loopback callers only.
	 */
	private transient WebAuthorizer author;

	@Override
	public void init(ServletConfig config) throws ServletException {
		manager = (CommandManager) CoreApplication.getInstance().getBean(
				"corelogic.httpCommandManager");

		try {
			author = (WebAuthorizer) CoreApplication.getInstance().getBean(
					"corelogic.httpWebAuthorizer");
		} catch (Exception e) {
			Logger.err.println(LOG_ID + "WebAuthorizer error");
		}

		HttpServletCommand[] commands = manager.getAllCommand();

		for (HttpServletCommand command : commands) {
			// Each command receives this servlet's config once, before any request is served.
			command.init(config);
		}
	}

	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		// Set before any parameter is read, since the servlet API applies the encoding only to
		// parameters not yet parsed.
		req.setCharacterEncoding(Configuration.getInstance()
				.getTargetEncoding());

		String pathInfo = req.getPathInfo();
		// A null path or a bare "/" selects the info page rather than a command.
		if (pathInfo == null || pathInfo.length() < 2) {
			if (author != null) {
				if (!author.authorize(req, resp, null)) {
					return;
				}
			} else {
				if (!isLoopbackAddress(req.getRemoteAddr())) {
					// remote access needs an authorizer
					resp.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
			}
			viewInfo(req, resp);
			return;
		}

		if (author != null) {
			// Exposed as a request attribute so that commands can reach the servlet-wide
			// authorizer.
			req.setAttribute("corelogic.httpWebAuthorizer", author);
		}

		String page = pathInfo.substring(1);
		if (servletAliasName == null) {
			try {
				String reqUri = req.getRequestURI();
				// Example: URI "/ctx/gate/comp/x" with page "comp/x" finds page at index 10, so
				// the alias is "/ctx/gate". If the page is not found, the negative index throws,
				// the exception is ignored, and the next request tries again.
				servletAliasName = reqUri.substring(0, reqUri.indexOf(page) - 1);
				Logger.info.println(LOG_ID + "servlet Alias : "
						+ servletAliasName);
			} catch (IndexOutOfBoundsException ee) {
			}
		}

		// Only the first segment names the command: "comp/a/b" becomes "comp".
		int idx = page.indexOf('/');
		if (idx > 0) {
			page = page.substring(0, idx);
		}

		String commandName = page;

		HttpServletCommand command = manager.getCommand(commandName);

		if (command == null) {
			throw new ServletException(commandName + " command is not exist");
		}

		WebAuthorizer wAuthor = command.getWebAithorizer();
		if (wAuthor == null) {
			wAuthor = author;
		}

		// A false result ends the request without calling the command.
		if (wAuthor != null && !wAuthor.authorize(req, resp, commandName)) {
			return;
		}

		// "terminal" requests are left out of the debug log.
		if (!"terminal".equals(commandName))
			Logger.debug.println(LOG_ID + "commandName:" + commandName);

		ThreadSession.getInstance().setAttribute("ID:clientIp",
				req.getRemoteAddr());

		ThreadSession.getInstance().setAttribute("ID:request", req);

		try {
			command.service(req, resp);
		} finally {
			// Cleared in finally so that the IP and request do not stay on a reused thread after
			// the command returns or throws.
			ThreadSession.getInstance().clear();
		}
	}

	/**
	 * Builds the info document in an XmlDataSet and writes it as UTF-8 XML. Adding a path with a
	 * null value creates an empty container element.
	 */
	private void viewInfo(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		Logger.info.println(LOG_ID + "view Framework Informantion "
				+ req.getRemoteAddr());

		resp.setContentType("text/xml; charset=utf-8");

		CoreApplication c = CoreApplication.getInstance();
		XmlDataSet xds = new XmlDataSet();

		xds.add("/information", null);
		xds.add("/information/name", "FenleVex");
		xds.add("/information/verdor", "Acme Systems");
		xds.add("/information/version", c.getVersionInfo());
		xds.add("/information/http-request-encoding",
				req.getCharacterEncoding());

		xds.add("/information/jvm/java-version",
				System.getProperty("java.version"));
		xds.add("/information/jvm/java-vendor",
				System.getProperty("java.vm.vendor"));
		xds.add("/information/jvm/os-name", System.getProperty("os.name"));
		xds.add("/information/jvm/file-encoding",
				System.getProperty("file.encoding"));
		xds.add("/information/jvm/data-bit",
				System.getProperty("sun.arch.data.model"));

		long freeMem = Runtime.getRuntime().freeMemory();
		long totalMem = Runtime.getRuntime().totalMemory();

		xds.add("/information/jvm", null);
		xds.add("/information/jvm/totalMemory", totalMem);
		xds.add("/information/jvm/usedMemory", totalMem - freeMem);
		xds.add("/information/jvm/freeMemory", freeMem);

		xds.add("/information/framework-properties", null);

		String[] keys = c.getAttributeKeyArray();
		// XPath positions start at 1, so property[seq] addresses the element added just before it.
		int seq = 1;

		for (String keyName : keys) {
			String keyValue = c.getAttributeText(keyName);
			xds.add("/information/framework-properties/property", null);
			String xpath = "/information/framework-properties/property["
					+ (seq) + "]";
			xds.put(xpath + "/@key", keyName);
			xds.put(xpath + "/@value", keyValue);
			seq++;
		}

		// System properties are included only when the request has properties=true.
		if ("true".equals(req.getParameter("properties"))) {
			xds.add("/information/system-properties", null);
			Enumeration<Object> keys1 = System.getProperties().keys();
			seq = 1;
			while (keys1.hasMoreElements()) {
				String key = (String) keys1.nextElement();
				xds.add("/information/system-properties/property", null);
				String xpath = "/information/system-properties/property["
						+ (seq) + "]";
				xds.put(xpath + "/@key", key);
				xds.put(xpath + "/@value", System.getProperty(key));
				seq++;
			}
		}

		// With threaddump=true, each thread adds a line such as "#12 Thread[main] java.lang.Thread
		// RUNNABLE (5)" plus its flags, followed by one tab-indented class(file:line) line per
		// stack frame.
		if ("true".equals(req.getParameter("threaddump"))) {
			Map<Thread, StackTraceElement[]> m = Thread.getAllStackTraces();
			StringBuffer buf = new StringBuffer();
			Iterator<?> iterator = m.entrySet().iterator();
			while (iterator.hasNext()) {
				@SuppressWarnings({ "rawtypes", "unchecked" })
				Map.Entry<Thread, StackTraceElement[]> e = (Map.Entry) iterator
						.next();
				Thread t = e.getKey();
				StackTraceElement[] stes = e.getValue();
				buf.append("#" + t.getId() + " Thread[" + t.getName() + "] "
						+ t.getClass().getName() + " " + t.getState().toString()
						+ " (" + t.getPriority() + ") "
						+ getText("daemon", t.isDaemon()) + " "
						+ getText("dead", !t.isAlive()) + " "
						+ getText("interrupted", t.isInterrupted()));
				buf.append("\n");
				for (StackTraceElement ste : stes) {
					buf.append("\t" + ste.getClassName() + "("
							+ ste.getFileName() + ":" + ste.getLineNumber()
							+ ")");
					buf.append("\n");
				}
			}
			xds.add("/information/thread-dump", buf.toString());
		}

		xds.add("/information/statistics", null);

		// Each TPS block appears only when a monitor with that name exists.
		PerformanceMonitor pm = PerformanceMonitor.getInstance("webpage");

		if (pm != null) {
			xds.add("/information/statistics/webpage/currentTPS",
					NumericUtil.format(pm.getCurrentTPS(), "#,##0.000"));
			xds.add("/information/statistics/webpage/maxTPS",
					NumericUtil.format(pm.getMaxTPS(), "#,##0.000"));
			xds.add("/information/statistics/webpage/avgTPS",
					NumericUtil.format(pm.getAvgTPS(), "#,##0.000"));
		}

		pm = PerformanceMonitor.getInstance("bld");

		if (pm != null) {
			xds.add("/information/statistics/bld/currentTPS",
					NumericUtil.format(pm.getCurrentTPS(), "#,##0.000"));
			xds.add("/information/statistics/bld/maxTPS",
					NumericUtil.format(pm.getMaxTPS(), "#,##0.000"));
			xds.add("/information/statistics/bld/avgTPS",
					NumericUtil.format(pm.getAvgTPS(), "#,##0.000"));
		}

		xds.add("/information/thread-selectorPool", null);

		xds.add("/information/thread-selectorPool/currentJobQueueSize", c
				.getSelectorPool().getJobQueueSize());
		xds.add("/information/thread-selectorPool/currentPoolThreadSize", c
				.getSelectorPool().getPoolThreadSize());
		xds.add("/information/thread-selectorPool/currentRunningObjectSize", c
				.getSelectorPool().getRunningObjectCount());
		xds.add("/information/thread-selectorPool/jvm-thread-activeCount",
				Thread.activeCount());

		xds.add("/information/services", null);

		Service[] services = c.getServiceManager().getServiceArray();
		seq = 1;

		for (Service service : services) {
			xds.add("/information/services/service", null);
			String path = "/information/services/service[" + (seq) + "]";
			xds.put(path + "/@name", service.getName());
			xds.put(path + "/@class", service.getClass().getName());
			xds.put(path + "/@status", service.getStatusText());
			seq++;
		}

		// Lists every adapter with its name, connection factory class and processor class.
		AdapterManagementService ags = (AdapterManagementService) c
				.getBean("corelogic.adapterService");
		ResourceAdapter[] ads = ags.getResourceAdapterArray();

		xds.add("/information/resource-adapters", null);
		seq = 1;
		for (ResourceAdapter adapter : ads) {
			xds.add("/information/resource-adapters/adapter", null);
			String path = "/information/resource-adapters/adapter[" + (seq)
					+ "]";
			xds.put(path + "/@adapter-name", adapter.getName());
			xds.put(path + "/@class-name", adapter.getConnectionFactory()
					.getClass().getName());
			xds.put(path + "/@processor-class", adapter.getProcessorClassName());
			seq++;
		}

		// The whole document is printed in one pass to the response writer.
		DOMWriter writer = new DOMWriter(resp.getWriter());
		writer.print(xds.getDocument());
	}

	/**
	 * A null or unresolvable address counts as non-loopback, so such callers are refused when no
	 * authorizer is set.
	 */
	private static boolean isLoopbackAddress(String addr) {
		if (addr == null) {
			return false;
		}
		try {
			return InetAddress.getByName(addr).isLoopbackAddress();
		} catch (UnknownHostException e) {
			return false;
		}
	}

	/**
	 * Gives the flag's label when it is set and an empty string otherwise, leaving a double space
	 * in the dump line.
	 */
	private static String getText(String title, boolean isRight) {
		if (isRight) {
			return title;
		}
		return "";
	}
}
