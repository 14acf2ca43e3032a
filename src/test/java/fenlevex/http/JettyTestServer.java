/*
 * Runs the web application in an embedded Jetty server for one test class and offers static
 * helpers that send GET requests to it. before builds the connector, the webapp context and the
 * session cache, starts the server, and then creates one shared HttpClient. The client's
 * CookieManager carries the session cookie across calls. get and body rely on the static server
 * and client, so they work only between before and after. after stops the server, waits for the
 * request monitor and then calls LayoutManager.clear.
 */
package fenlevex.http;

import fenlevex.CoreApplication;
import fenlevex.service.performance.PerformanceMonitor;

import coreview.layout.LayoutManager;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;

import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.session.DefaultSessionCache;
import org.eclipse.jetty.server.session.NullSessionDataStore;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.rules.ExternalResource;

/**
 * Class rule: src/main/webapp in Jetty on 127.0.0.1 under the context path /fx, the configuration
 * home given as context-param; sessions end with the context. A request header X-Forwarded-For
 * sets the client address.
 */
public class JettyTestServer extends ExternalResource {
	/**
	 * Static so that tests can stop and restart the context directly. before replaces it on every
	 * run.
	 */
	public static WebAppContext webapp;

	public static HttpClient client;

	private static Server server;

	private final String home;

	public JettyTestServer(String home) {
		this.home = home;
	}

	@Override
	protected void before() throws Exception {
		server = new Server();
		HttpConfiguration http = new HttpConfiguration();
		http.addCustomizer(new ForwardedRequestCustomizer());
		ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(http));
		// No port is set, so the system picks one at start. get reads the actual port back from
		// the connector.
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		webapp = new WebAppContext("src/main/webapp", "/fx");
		webapp.setInitParameter(CoreApplication.FENLEVEX_CONFIG_HOME, home);
		// With parent loader priority, the webapp loads its classes from the test class path
		// first. It then shares static singletons such as CoreApplication with the tests.
		webapp.setParentLoaderPriority(true);
		// Registers the Jasper initializer so that JSPs can compile. The starter bean added next
		// runs the registered initializers when the context starts.
		webapp.setAttribute("org.eclipse.jetty.containerInitializers",
				Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		webapp.addBean(new ServletContainerInitializersStarter(webapp), true);
		DefaultSessionCache sessions = new DefaultSessionCache(webapp.getSessionHandler());
		// NullSessionDataStore keeps sessions in memory only. Invalidating on shutdown is what
		// ends every session when the context stops.
		sessions.setSessionDataStore(new NullSessionDataStore());
		sessions.setInvalidateOnShutdown(true);
		webapp.getSessionHandler().setSessionCache(sessions);
		server.setHandler(webapp);
		server.start();
		client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	/** Also waits until the JVM-wide monitor "webpage" shows no request in the last second. */
	@Override
	protected void after() {
		try {
			server.stop();
			while (PerformanceMonitor.getInstance("webpage").getCurrentTPS() > 0) {
				Thread.sleep(100);
			}
		} catch (Exception e) {
			// ExternalResource.after declares no checked exceptions, so a failure to stop or an
			// interrupted sleep is rethrown unchecked.
			throw new IllegalStateException(e);
		}
		LayoutManager.clear();
	}

	/** GET of the path under the context, with header name and value pairs. */
	public static HttpResponse<String> get(String path, String... headers) throws Exception {
		// Connector 0 is the only connector added in before, so it holds the port chosen at start.
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:"
				+ ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/fx" + path));
		// The builder's headers method refuses an empty array, so it is called only when name and
		// value pairs were given.
		return client.send((headers.length > 0 ? b.headers(headers) : b).build(), HttpResponse.BodyHandlers.ofString());
	}

	public static String body(String path, String... headers) throws Exception {
		return get(path, headers).body();
	}
}
