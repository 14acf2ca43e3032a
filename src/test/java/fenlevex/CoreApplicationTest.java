/*
 * Tests CoreApplication startup, configuration, reloading and shutdown on a fresh copy of
 * src/test/resources/core under target/core-home. start copies that tree, swaps the bean factory
 * class name in config.xml, sets FENLEVEX_ENC_KEY, clears LOG and starts the application; tearDown
 * shuts down whatever app a test left running. Svc and Recorder append to the shared LOG when
 * services start or stop or events are raised, so tests check the exact order. Upper's
 * upper-casing and "!" suffix match the expected class.out and class.once values.
 */
package fenlevex;

import static org.junit.Assert.*;

import fenlevex.beans.SpringBeanFactory;
import fenlevex.data.XmlDataSet;
import fenlevex.service.Service;
import fenlevex.service.UserDaemonService;
import fenlevex.service.event.EventObject;
import fenlevex.service.event.listener.AbstractFrameworkEventListener;
import fenlevex.service.transaction.JdbcTransactionManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

public class CoreApplicationTest {

	/**
	 * Entries are added from the application's threads, such as the config reload, while the test
	 * thread reads the list.
	 */
	static final List<String> LOG = new CopyOnWriteArrayList<String>();

	private static final Path HOME = Paths.get("target/core-home").toAbsolutePath();

	private CoreApplication app;

	public static class Svc extends UserDaemonService {
		public void startService() {
			LOG.add("start " + getName());
			status = 2;
		}

		public void stopService() {
			LOG.add("stop " + getName());
			status = 0;
		}
	}

	public static class Recorder extends AbstractFrameworkEventListener {
		public void raiseEvent(String eventName, EventObject eventSource) {
			LOG.add(eventName);
		}
	}

	public static class Upper {
		public String up(String value) {
			return value.toUpperCase();
		}

		public String tag(String value) {
			return value + "!";
		}
	}

	/** Starts a fresh copy of src/test/resources/core with the given bean factory. */
	private CoreApplication start(String factory) throws Exception {
		Path src = Paths.get("src/test/resources/core");
		if (Files.exists(HOME))
			Files.walk(HOME).map(Path::toFile).sorted((a, b) -> b.compareTo(a)).forEach(File::delete);
		// Only the parent is created, since copying the walk's first entry creates HOME itself.
		Files.createDirectories(HOME.getParent());
		// Files.walk yields each directory before its contents, so every target directory exists
		// before its files are copied.
		for (Path p : (Iterable<Path>) Files.walk(src)::iterator)
			Files.copy(p, HOME.resolve(src.relativize(p).toString()));
		Path conf = HOME.resolve("config.xml");
		// The same config then starts with DefaultBeanFactory or SpringBeanFactory.
		Files.writeString(conf, Files.readString(conf).replace("DefaultBeanFactory", factory));
		System.setProperty("FENLEVEX_ENC_KEY", "testkey");
		LOG.clear();
		app = CoreApplication.getInstance(conf.toString());
		// Set before startup, so the web application directories are found under HOME/web, as
		// startupWithDefaultBeanFactory checks for web/WEB-APP/app1.
		app.setAttribute(CoreApplication.WEB_DOCUMENT_ROOT, HOME.resolve("web").toString());
		app.startup();
		return app;
	}

	@After
	public void tearDown() {
		if (app != null)
			app.shutdown();
	}

	@Test
	public void configurationLoadsProperties() throws Exception {
		start("DefaultBeanFactory");
		assertEquals("p1", app.getAttribute("plain"));
		assertEquals(HOME + "/bld", app.getAttribute("home.bld"));
		assertEquals("hello", app.getAttribute("cmd.out"));
		assertEquals("ABC", app.getAttribute("class.out"));
		assertEquals("a!", app.getAttribute("class.once"));
		assertEquals("secret", app.getAttribute("enc"));
		assertEquals("e1", app.getAttribute("ext.key"));
		assertEquals("i1", app.getAttribute("inc.key"));
		assertEquals("x1", app.getAttribute("xml.key"));
		assertEquals("euc-kr", Configuration.getInstance().getTargetEncoding());
		// References in ${...} are filled from application attributes: "${plain}/${ext.key}" gives
		// "p1/e1".
		assertEquals("p1/e1", Configuration.getSystemValue("${plain}/${ext.key}"));
		Config beans = Configuration.lookup("/beans");
		assertEquals("fenlevex.beans.DefaultBeanFactory", beans.getString("factoryClass"));
		assertEquals("./beans/*-bean.xml", beans.getString("configLocation"));
		// The default "true" comes back only when print is missing; the config sets it to false.
		assertEquals("false", Configuration.lookup("/logger/info").getString("print", "true"));
		// An unknown path still gives a Config, whose text is null.
		assertNull(Configuration.lookup("/none").getText());
	}

	@Test
	public void configurationInitWithAFilePath() throws Exception {
		System.setProperty("FENLEVEX_ENC_KEY", "testkey");
		// After init with a path, getInstance without an argument uses that config.
		Configuration.init("src/test/resources/core/config.xml");
		app = CoreApplication.getInstance();
		assertEquals("p1", app.getAttribute("plain"));
		assertEquals("i1", app.getAttribute("inc.key"));
		app.startup();
	}

	@Test
	public void startupWithABareConfigFileName() throws Exception {
		Path bare = Paths.get("bare-config.xml");
		Files.writeString(bare, Files.readString(Paths.get("src/test/resources/core/config.xml"))
				.replace("./beans/", "./src/test/resources/core/beans/"));
		try {
			System.setProperty("FENLEVEX_ENC_KEY", "testkey");
			app = CoreApplication.getInstance(bare.toString());
			app.startup();
			// With a bare file name, the config home becomes the canonical current directory.
			assertEquals(new File(".").getCanonicalPath(), app.getAttribute(CoreApplication.FENLEVEX_CONFIG_HOME));
		} finally {
			Files.delete(bare);
		}
	}

	@Test
	public void configChangeIsReloaded() throws Exception {
		start("DefaultBeanFactory");
		File inc = HOME.resolve("inc.properties").toFile();
		Files.writeString(inc.toPath(), "inc.key=i2\n");
		// Moving the time 5 seconds ahead makes the change visible even if the write falls in the
		// same clock tick as the copy; the loop then waits up to 10 seconds for the reload event.
		inc.setLastModified(inc.lastModified() + 5000);
		for (int i = 0; i < 100 && !LOG.contains("cf:frameworkConfigReload"); i++)
			Thread.sleep(100);
		assertTrue(LOG.contains("cf:frameworkConfigReload"));
		assertEquals("i2", app.getAttribute("inc.key"));
	}

	@Test
	public void configPropertyDecoderDecodesSecureValues() throws Exception {
		ConfigPropertyDecoder decoder = new ConfigPropertyDecoder();
		decoder.setConfigXmlDataSet(new XmlDataSet("file://" + new File("src/test/resources/core/config.xml").getAbsolutePath()));
		// The same value is decoded under the name secure.db but returned as given under db, so
		// decoding depends on the property name.
		assertEquals("pw1", decoder.decode("secure.db", "cnsjhdihwqw0Nagf3H9+ZA=="));
		assertEquals("cnsjhdihwqw0Nagf3H9+ZA==", decoder.decode("db", "cnsjhdihwqw0Nagf3H9+ZA=="));
	}

	@Test
	public void startupWithDefaultBeanFactory() throws Exception {
		start("DefaultBeanFactory");
		assertBeansAndServices();
		assertEquals("[" + HOME.resolve("web/WEB-APP/app1") + "]", String.valueOf(app.getAttribute(CoreApplication.WEBAPP_HOME_DIRS)));
		assertTrue(app.getStartLogStringArray().stream().anyMatch(l -> l.contains("fenleVex complete startup process")));
	}

	@Test
	public void startupWithSpringBeanFactory() throws Exception {
		start("SpringBeanFactory");
		assertTrue(app.getBeanFactory() instanceof SpringBeanFactory);
		assertBeansAndServices();
	}

	private void assertBeansAndServices() {
		assertNotNull(app.getBean("webapp.bean"));
		assertNotNull(app.getConnectionFactory());
		// Services a and b start in that order before the serverStart event; the events Recorder
		// sees carry the cf: prefix.
		assertEquals(List.of("start a", "start b", "cf:serverStart"), LOG);
		Service[] services = app.getServiceManager().getServiceArray();
		assertEquals("a", services[0].getName());
		assertEquals("RUNNING", services[1].getStatusText());
	}

	@Test
	public void shutdownStopsInReverseAndAllowsNewInstance() throws Exception {
		start("DefaultBeanFactory").shutdown();
		// Shutdown raises serverStopping first, then stops the services in reverse order of their
		// start.
		assertEquals(List.of("start a", "start b", "cf:serverStart", "cf:serverStopping", "stop b", "stop a"), LOG);
		assertFalse(app.isRunning());
		CoreApplication old = app;
		start("DefaultBeanFactory");
		// After shutdown, getInstance with a config gives a new instance rather than the stopped
		// one.
		assertNotSame(old, app);
		assertTrue(app.isRunning());
	}

	@Test
	public void beanAndTransactionRules() throws Exception {
		start("DefaultBeanFactory");
		// An unknown id and the id skipped both throw a RuntimeException.
		for (String id : new String[] { "nope", "skipped" }) {
			try {
				app.getBean(id);
				fail(id);
			} catch (RuntimeException expected) {
			}
		}
		assertTrue(app.getTransactionManager() instanceof JdbcTransactionManager);
	}

	@Test
	public void systemPropertyConfigPrecedence() {
		// clearProperty returns the earlier values, which restore puts back in finally.
		String file = System.clearProperty("FENLEVEX_CONFIG_FILE"), home = System.clearProperty("FENLEVEX_CONFIG_HOME");
		try {
			// With neither property set, false gives null and true falls back to config.xml in
			// user.dir; a home adds /config.xml, and a config file is used as given.
			assertNull(CoreApplication.getSystemPropertyConfig(false));
			assertEquals(System.getProperty("user.dir") + "/config.xml", CoreApplication.getSystemPropertyConfig(true));
			System.setProperty("FENLEVEX_CONFIG_HOME", "/h");
			assertEquals("/h/config.xml", CoreApplication.getSystemPropertyConfig(true));
			System.setProperty("FENLEVEX_CONFIG_FILE", "/f/c.xml");
			assertEquals("/f/c.xml", CoreApplication.getSystemPropertyConfig(false));
		} finally {
			restore("FENLEVEX_CONFIG_FILE", file);
			restore("FENLEVEX_CONFIG_HOME", home);
		}
	}

	private static void restore(String key, String value) {
		// setProperty rejects a null value, so a property that had none is cleared instead.
		if (value == null)
			System.clearProperty(key);
		else
			System.setProperty(key, value);
	}
}
