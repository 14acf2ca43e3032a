package fenlevex.http;

import fenlevex.CoreApplication;
import fenlevex.service.event.EventObject;
import fenlevex.service.performance.PerformanceMonitor;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Runs fenleVex inside the servlet container (listener of web.xml). The configuration home is
 * the context-param FENLEVEX_CONFIG_HOME when given, else the system properties
 * FENLEVEX_CONFIG_FILE or FENLEVEX_CONFIG_HOME decide, as for CoreApplication.main.
 */
public class WebStartListener implements ServletContextListener, HttpSessionListener,
		ServletRequestListener {

	private PerformanceMonitor monitor;

	/**
	 * Starts the framework with the web document root and the context path ("" or "/name").
	 */
	public void contextInitialized(ServletContextEvent sce) {
		ServletContext ctx = sce.getServletContext();
		String home = ctx.getInitParameter(CoreApplication.FENLEVEX_CONFIG_HOME);
		// The context-param names a directory, and the default configuration file name is
		// appended; without it, null leaves the choice to the system properties.
		CoreApplication app = CoreApplication.getInstance(home == null ? null : home + "/"
				+ CoreApplication.DEFAULT_CONFIG_NAME);
		app.setAttribute(CoreApplication.WEB_DOCUMENT_ROOT, new File(ctx.getRealPath("/")).getAbsolutePath());
		app.setAttribute(CoreApplication.WEB_CONTEXT_NAME, ctx.getContextPath());
		app.setAttribute(CoreApplication.SERVLET_CONTEXT_EVENT, sce);
		// Order: the attributes are set before startup, and lockingAttributeValue runs only after
		// it.
		app.startup();
		app.lockingAttributeValue();
		// requestInitialized counts every request on this monitor, so it must be set here before
		// requests arrive.
		monitor = PerformanceMonitor.register("webpage");
	}

	public void contextDestroyed(ServletContextEvent sce) {
		CoreApplication.getInstance().shutdown();
	}

	public void sessionCreated(HttpSessionEvent se) {
		raise("cf:webuserSessionCreate", se);
	}

	public void sessionDestroyed(HttpSessionEvent se) {
		raise("cf:webuserSessionDestory", se);
	}

	/**
	 * Session events stay on this node.
	 */
	private void raise(String eventName, HttpSessionEvent se) {
		EventObject event = new EventObject();
		event.put("httpSessionEvent", se);
		event.setPropagation(false);
		CoreApplication.getInstance().getFrameworkEventManager().raiseEvent(eventName, event);
	}

	public void requestInitialized(ServletRequestEvent sre) {
		monitor.count();
	}

	public void requestDestroyed(ServletRequestEvent sre) {
	}
}
