/*
 * Holds one application instance that loads the framework configuration, builds the bean factory
 * and starts the services, and stops them again in shutdown(). getInstance(String) only records
 * the config path, taken from its argument, the system properties or the user directory. startup()
 * then checks the file, initialises Configuration, logging and the selector pool, builds the
 * thread pool, bean factory, JNDI transaction support and event/security managers, and starts the
 * services. The attributes map is shared state read and written across all of these steps and by
 * outside callers. The order is getInstance(String), startup(), then shutdown(), after which
 * getInstance() fails until a new instance is created.
 */
package fenlevex;

import fenlevex.beans.BeanFactory;
import fenlevex.beans.DefaultBeanFactory;
import fenlevex.beans.SpringBeanFactory;
import fenlevex.data.cci.ConnectionFactory;
import fenlevex.log.Logger;
import fenlevex.log.LoggerFactory;
import fenlevex.pool.SelectorPool;
import fenlevex.security.WebSecurityManager;
import fenlevex.security.impl.DummySecurityManager;
import fenlevex.service.Service;
import fenlevex.service.ServiceManager;
import fenlevex.service.event.EventObject;
import fenlevex.service.event.FrameworkEventListener;
import fenlevex.service.event.FrameworkEventManager;
import fenlevex.service.event.FrameworkEventManagerImpl;
import fenlevex.service.transaction.JdbcTransactionManager;
import fenlevex.service.transaction.JtaTransactionManager;
import fenlevex.service.transaction.TransactionManager;
import fenlevex.util.CollectionFactory;
import fenlevex.util.DateTime;
import fenlevex.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.UserTransaction;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

/**
 * fenleVex application: loads the configuration, the bean factory and the services.
 */
public final class CoreApplication {

	/**
	 * Used both as the system property that names the config file and as the attribute that holds
	 * its canonical path once startup has checked the file.
	 */
	public final static String FENLEVEX_CONFIG_FILE = "FENLEVEX_CONFIG_FILE";

	/**
	 * System property naming the config directory; as an attribute it holds the canonical path of
	 * the config file's parent directory.
	 */
	public final static String FENLEVEX_CONFIG_HOME = "FENLEVEX_CONFIG_HOME";

	/**
	 * When this attribute is non-empty, getConfigFilePath scans the directory it names for web
	 * application bean-info.xml files; setAttribute rejects changes to it while attributeLock is
	 * set.
	 */
	public final static String WEB_DOCUMENT_ROOT = "WEB_DOCUMENT_ROOT";

	public final static String WEB_CONTEXT_NAME = "WEB_CONTEXT_NAME";

	public final static String SERVLET_CONTEXT_EVENT = "SERVLET_CONTEXT_EVENT";

	public final static String BLD_ROOT_DIRECTORY = "BLD_ROOT_DIRECTORY";

	/**
	 * Set to a timestamp string near the end of a successful startup, after the services have
	 * started.
	 */
	public final static String FRAMEWORK_LOADTIME = "FRAMEWORK_LOADTIME";

	/**
	 * Attribute holding the list of web application home directories in which a bean-info.xml was
	 * found.
	 */
	public final static String WEBAPP_HOME_DIRS = "WEBAPP_HOME_DIRS";

	/** default configuration file name */
	public final static String DEFAULT_CONFIG_NAME = "config.xml";

	private static final String LOG_LINE = "**********************************************************";

	/** singleton instance */
	private static CoreApplication instance;

	/** framework confing file path */
	private String configPath;

	/**
	 * Built from beanConfigPaths in initBeanManager, used by startService, and closed in shutdown.
	 */
	private BeanFactory beanFactory;

	private String majorVersion = "5.0";

	/**
	 * Replaced by build.number from the fenlevex.build bundle when that bundle exists, so
	 * getVersionInfo gives "5.0.123" for build 123 and "5.0.0" otherwise.
	 */
	private String minorVersion = "0";

	private ConnectionFactory connectFactory;

	private ServiceManager serviceManager;
	/**
	 * Shared attribute store; startup logs every entry, shutdown clears it, and setAttribute
	 * guards two of its keys.
	 */
	private Map<String, Object> attributes = CollectionFactory.getDefaultMap();

	/** bean definition file paths */
	private String[] beanConfigPaths;

	/** startup flag */
	private boolean isStartup = false;

	/**
	 * Created in initConfig and given the Configuration as a selector; shutdown, or a failed
	 * startup, calls stopWaitingJob(10000L) on it.
	 */
	private SelectorPool selectorPool;

	private FrameworkEventManager eventManager;

	/**
	 * Falls back to DummySecurityManager when the bean factory cannot supply
	 * "fenlevex.webSecurityManager".
	 */
	private WebSecurityManager webSecurityManager;

	private ExecutorService executorService = null;

	/** J2EE initial context, set only when JTA is available */
	private InitialContext j2eeInitialContext = null;

	/**
	 * Receives the collector from startLogCollectEventMgr2 in startup's finally block, so the
	 * collected startup log stays readable after startup ends.
	 */
	private StartLogCollectEventManager startLogCollectEventMgr;
	/**
	 * Live collector only while startup runs; it is null before and after, which is what
	 * getStartupLogCollectEventManager returns then.
	 */
	private StartLogCollectEventManager startLogCollectEventMgr2;

	/**
	 * Streams captured at startup and put back by shutdown, so any redirection done while running
	 * is undone.
	 */
	private PrintStream initSystemOut;
	private PrintStream initSystemErr;

	private CoreApplication() throws IOException {
		this(null);
	}

	/**
	 * Only records the path and never touches the file, so a missing config file shows up only
	 * when startup() runs.
	 */
	private CoreApplication(String configPath) throws IOException {
		initConfig(configPath);
	}

	public SelectorPool getSelectorPool() {
		return selectorPool;
	}

	/**
	 * True only between a completed startup and the start of shutdown; main's console loop polls
	 * it.
	 */
	public boolean isRunning() {
		return isStartup;
	}

	/**
	 * Starts the framework: configuration, bean factory and services.
	 */
	public void startup() {
		// A second startup on a running instance only logs and returns, leaving pools and beans as
		// they are.
		if (isStartup) {
			Logger.sys.println("<f:CoreApplication> is already running");
			return;
		}
		this.initSystemOut = System.out;
		this.initSystemErr = System.err;
		this.startLogCollectEventMgr2 = new StartLogCollectEventManager();

		// Clears any lock from lockingAttributeValue so the web root and context name keys can be
		// set again until something locks them anew.
		attributeLock = false;

		try {
			initConfig();
			// A missing or non-integer "core.threadPoolNum" gives 10; a value of "abc" yields 10,
			// while "0" reaches newFixedThreadPool, which rejects it and ends up wrapped in a
			// RuntimeException.
			int threadPoolNum = getAttributeNumber("core.threadPoolNum", 10);
			this.executorService = Executors.newFixedThreadPool(threadPoolNum);
			Logger.sys.println("* fenleVex thread pool number:" + threadPoolNum);

			// The bean manager must come first: startService reads beans from beanFactory, and the
			// serverStart event further down needs the eventManager set there.
			initBeanManager();
			startService();

			setAttribute(FRAMEWORK_LOADTIME, DateTime.getTimeStampString());

			Set<String> keys = this.attributes.keySet();
			StringBuffer buf = new StringBuffer();
			for (String key : keys) {
				Object val = this.attributes.get(key);
				// A key starting with "encrypt.", such as "encrypt.db.password", is logged with
				// the value "--encrypt--" instead of its real value.
				if (key.indexOf("encrypt.") == 0) {
					val = "--encrypt--";
				}

				buf.append(System.getProperty("line.separator"));
				buf.append(" * ").append(key);
				buf.append(System.getProperty("line.separator"));
				buf.append("\t").append(val);
			}

			Logger.info.println("* fenleVex Property Information " + buf.toString());

			Logger.debug.println(LOG_LINE);
			Logger.sys.println("fenleVex complete startup process. Version:" + getVersionInfo());
			Logger.debug.println(LOG_LINE);
			// Set before raising serverStart, so listeners already see isRunning() as true.
			isStartup = true;
			this.eventManager.raiseEvent("cf:serverStart", null);
		} catch (FileNotFoundException fe) {
			throw new RuntimeException(fe);
		} catch (ExecutionException ee) {
			ee.getCause().printStackTrace();
			Logger.warn.println(ee.getCause().getMessage());
			throw new RuntimeException(ee.getCause());
		} catch (Exception e) {
			e.printStackTrace();
			Logger.warn.println(e.getMessage());
			throw new RuntimeException(e);
		} finally {
			// Runs on success and failure alike, so the startup log ends up in
			// startLogCollectEventMgr in both cases.
			this.startLogCollectEventMgr = this.startLogCollectEventMgr2;
			this.startLogCollectEventMgr2 = null;
			// A failed startup releases the pools it made, since shutdown returns early then.
			if (!isStartup) {
				if (this.executorService != null)
					this.executorService.shutdownNow();
				if (this.selectorPool != null)
					this.selectorPool.stopWaitingJob(10000L);
			}
		}
	}

	/**
	 * Resolves the configuration file path from the system properties.
	 * @param useUserDir fall back to the user directory
	 * @return configpath
	 */
	public static String getSystemPropertyConfig(boolean useUserDir) {
		String configPath = System.getProperty(FENLEVEX_CONFIG_FILE);
		if (configPath == null) {
			configPath = System.getProperty(FENLEVEX_CONFIG_HOME);
			if (configPath != null) {
				// FENLEVEX_CONFIG_FILE wins over FENLEVEX_CONFIG_HOME; a home of "/opt/cf" gives
				// "/opt/cf/config.xml".
				configPath = configPath + "/" + DEFAULT_CONFIG_NAME;
			}
		}

		// Without either property, useUserDir gives user.dir "/srv/app" the path
		// "/srv/app/config.xml"; with useUserDir false the result is null.
		if (configPath == null && useUserDir) {
			configPath = System.getProperty("user.dir") + "/" + DEFAULT_CONFIG_NAME;
		}
		return configPath;
	}

	/**
	 * A null argument falls back to the system properties with the user directory allowed, so
	 * configPath is never null afterwards, since concatenation with the user directory always
	 * yields a string.
	 */
	private void initConfig(String aConfigPath) throws IOException {
		String configPath = aConfigPath;
		if (configPath == null) {
			configPath = getSystemPropertyConfig(true);
		}

		this.configPath = configPath;
	}

	private void initConfig() throws IOException, SAXException {

		File f = new File(this.configPath);
		// The file is checked before anything else is initialised, so a bad path fails startup
		// before any pool or logger exists.
		if (!f.exists())
			throw new FileNotFoundException(this.configPath);

		try {
			ResourceBundle rb = ResourceBundle.getBundle("fenlevex.build");
			this.minorVersion = rb.getString("build.number");
		} catch (MissingResourceException e) {
			Logger.warn.println(e.getMessage());
		}

		// Both config attributes are recorded before Configuration.init receives this application.
		setAttribute(FENLEVEX_CONFIG_FILE, f.getCanonicalPath());
		setAttribute(FENLEVEX_CONFIG_HOME, f.getAbsoluteFile().getParentFile().getCanonicalPath());

		Configuration configuration = Configuration.init(this);

		this.selectorPool = new SelectorPool("coreSelectorPool", 8, 16);

		// The logger starts from the loaded Configuration; Logger calls above this point run
		// before LoggerFactory.startup.
		LoggerFactory.startup(configuration);
		this.selectorPool.addSelector(configuration);

		Logger.sys.println("<f:CoreApplication> fenleVex " + this.getVersionInfo());
		URL classUrl = getClass().getResource("/fenlevex/CoreApplication.class");
		if (classUrl != null) {
			Logger.sys.println("<f:CoreApplication> fenleVex jar:" + classUrl.getFile());
		}
		Logger.debug.println("<f:CoreApplication> starting ...........................................  ");

		// Bean definition paths are resolved now, against the config file's directory, and later
		// consumed by initBeanManager.
		this.beanConfigPaths = getConfigFilePath(configuration, this.configPath);

	}

	private void initBeanManager() throws XPathExpressionException, IOException, SAXException {

		Config conf = Configuration.lookup("/beans");
		// Only the exact string "fenlevex.beans.SpringBeanFactory" selects Spring; any other
		// value, including a misspelt class name, silently builds the default factory.
		String factoryClassName = conf.getString("factoryClass", "fenlevex.beans.DefaultBeanFactory");

		if ("fenlevex.beans.SpringBeanFactory".equals(factoryClassName)) {
			Logger.sys.println("<f:CoreApplication> beanFactory:" + factoryClassName);
			this.beanFactory = new SpringBeanFactory(this.beanConfigPaths);
		} else {
			Logger.sys.println("<f:CoreApplication> beanFactory:fenlevex.beans.DefaultBeanFactory");
			this.beanFactory = new DefaultBeanFactory(this.beanConfigPaths);
		}

		// JTA is used only when a UserTransaction can be looked up
		InitialContext ctx = null;
		// Any exception here, such as a missing /j2ee section, a null initialContext or
		// providerURL that Properties.put rejects, a naming failure or a failed cast, leads to
		// JDBC transactions and closes a context that was already opened.
		try {
			conf = Configuration.lookup("/j2ee");
			String initialContext = conf.getString("initialContext");
			String providerURL = conf.getString("providerURL");
			
			Properties ctxProps = new Properties();
			ctxProps.put(Context.INITIAL_CONTEXT_FACTORY, initialContext);
			ctxProps.put(Context.PROVIDER_URL, providerURL);

			ctx = new InitialContext(ctxProps);

			UserTransaction ut = (UserTransaction) ctx.lookup("java:comp/UserTransaction");
			if (ut != null) {
				// The context is kept only when the UserTransaction lookup returns a non-null
				// object; getTransactionManager and shutdown both depend on this field.
				this.j2eeInitialContext = ctx; //JTA
				Logger.sys.println("<f:CoreApplication> supportJTA:true");
			}

		} catch (Exception e) {
			this.j2eeInitialContext = null;
			if (ctx != null) {
				try {
					ctx.close();
				} catch (NamingException ne) {
				}
			}
			Logger.sys.println("<f:CoreApplication> supportJTA:false use JdbcTransaction");
		}

		try {
			// Any failure to get or cast the "fenlevex.eventManager" bean falls back to a
			// FrameworkEventManagerImpl, so eventManager is set once this method completes.
			this.eventManager = (FrameworkEventManager) this.beanFactory.getBean("fenlevex.eventManager");
		} catch (Exception e) {
			this.eventManager = new FrameworkEventManagerImpl();
		}

		try {
			this.webSecurityManager = (WebSecurityManager) this.beanFactory.getBean("fenlevex.webSecurityManager");
		} catch (Exception e) {
			this.webSecurityManager = new DummySecurityManager();
		}

		Logger.sys.println("<f:CoreApplication> init - complete");
	}

	private String[] getConfigFilePath(Configuration conf, String baseConfigPath) throws IOException {

		// The result is the comma-separated configLocation text plus every web application
		// bean-info.xml found under the document root.
		StringBuffer path = new StringBuffer(conf.lookup("/beans/configLocation").getText());

		String docRoot = this.getAttributeText(CoreApplication.WEB_DOCUMENT_ROOT);
		if (StringUtil.hasLength(docRoot)) {
			// home directories of the web applications that have a bean-info.xml
			List<String> webappHomeDirs = new ArrayList<String>();
			this.setAttribute(CoreApplication.WEBAPP_HOME_DIRS, webappHomeDirs);

			// Two layouts are scanned, docRoot/WEB-APP/<app> and docRoot/<app>; with docRoot
			// "/www", "/www/shop/_resource/bean-info.xml" is appended and "/www/shop" goes into
			// WEBAPP_HOME_DIRS.
			String webAppPath = docRoot + "/WEB-APP";
			File webAppDir = new File(webAppPath);
			if (webAppDir.exists()) {
				File[] files = webAppDir.listFiles();
				for (File webappPath : files) {
					String beanPath = webappPath.getAbsolutePath() + "/_resource/bean-info.xml";
					File beanInfoFile = new File(beanPath);
					if (beanInfoFile.exists()) {
						path.append(",").append(beanPath);
						webappHomeDirs.add(webappPath.getAbsolutePath());
					}
				}
			}

			webAppPath = docRoot;
			webAppDir = new File(webAppPath);
			if (webAppDir.exists()) {
				File[] files = webAppDir.listFiles();
				for (File webappPath : files) {
					String beanPath = webappPath.getAbsolutePath() + "/_resource/bean-info.xml";
					File beanInfoFile = new File(beanPath);
					if (beanInfoFile.exists()) {
						path.append(",").append(beanPath);
						webappHomeDirs.add(webappPath.getAbsolutePath());
					}
				}

			}
		}

		// Entries are trimmed and blank ones skipped, so "a.xml, ,b.xml" gives two paths.
		String[] paths = StringUtil.split(path.toString(), ",");
		File f = new File(baseConfigPath);
		f = f.getAbsoluteFile().getParentFile();

		List<String> configPathList = new ArrayList<String>();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < paths.length; i++) {
			String file = paths[i].trim();
			if (file == null || file.length() == 0)
				continue;

			// "dir/*suffix" selects every file in dir ending with suffix
			int sp = file.indexOf('*');
			int ep = file.lastIndexOf('/');
			if (sp > 0) {
				String typeName = file.substring(sp + 1);
				file = file.substring(0, ep);
				if (file.indexOf(".") == 0) {
					file = f.getAbsolutePath() + "/" + file;
				}
				File dir = new File(file);
				if (!dir.exists()) {
					Logger.warn.println("<f:CoreApplication> path error[NOT FOUND] " + file);
				} else {
					File[] childFiles = dir.listFiles();
					for (File child : childFiles) {
						String fn = child.getName();
						int z = fn.indexOf(typeName);
						// The suffix counts only if its first occurrence ends the name, so
						// "a-bean.xml-bean.xml" is rejected.
						int chk = z + typeName.length();
						if (fn.indexOf(typeName) > 0 && chk == fn.length() && fn.indexOf("skip") < 0) {
							configPathList.add(child.getAbsolutePath());
							buf.append(child.getCanonicalPath()).append(System.getProperty("line.separator"));
						}
					}

				}
			} else {
				// Only entries starting with "." are joined to the config directory without
				// normalising: config "/opt/cf/config.xml" and "./beans.xml" give
				// "/opt/cf/./beans.xml"; other entries are passed on as written.
				if (file.indexOf(".") == 0) {
					file = f.getAbsolutePath() + "/" + file;
				}

				configPathList.add(file);
				buf.append(file).append(System.getProperty("line.separator"));
			}
		}

		Logger.debug.println(
				"<f:CoreApplication> bean-info xml files" + System.getProperty("line.separator") + buf.toString());
		return configPathList.toArray(new String[configPathList.size()]);
	}

	/**
	 * Returns the initialized instance.
	 * @return framework instance
	 */
	public static CoreApplication getInstance() {
		// Throws before the first getInstance(String) and again after shutdown, which clears the
		// instance.
		if (instance == null) {
			throw new IllegalArgumentException("CoreApplication is not initialized");
		}

		return instance;
	}

	/**
	 * Synchronized so only one instance is created; once it exists, later arguments are ignored. A
	 * construction failure is only logged and null is returned.
	 */
	public synchronized static CoreApplication getInstance(String configFilePath) {
		try {
			if (instance == null) {
				instance = new CoreApplication(configFilePath);
			}
		} catch (Exception e) {
			Logger.warn.println(e.getMessage());
		}

		return instance;
	}

	/**
	 * Looks up a bean.
	 * @param objectId bean id
	 * @return the bean
	 */
	public Object getBean(String objectId) {
		return beanFactory.getBean(objectId);
	}

	public String[] getBeanDefinitionNames() {
		return beanFactory.getBeanDefinitionNames();
	}

	public BeanFactory getBeanFactory() {
		return beanFactory;
	}

	public static boolean isWindowsOs() {
		// Case-insensitive match, so "Windows 10" gives true.
		if (System.getProperty("os.name").toLowerCase(Locale.ENGLISH).indexOf("windows") >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the location the framework classes are loaded from.
	 * @return library path, or null when not found
	 */
	public static String getFrameworkLibraryPath() {
		String baseClassName = "fenlevex/Configuration.class";

		URL resourceUrl = Thread.currentThread().getContextClassLoader().getResource(baseClassName);
		if (resourceUrl == null) {
			return null;
		}
		// For a jar the URL path is "file:/C:/lib/f.jar!/fenlevex/Configuration.class": cutting
		// after "file:" gives "/C:/lib/f.jar!/...", cutting at '!' gives "/C:/lib/f.jar", and on
		// Windows the leading '/' is dropped.
		String jarPath = resourceUrl.getPath();
		int p = jarPath.indexOf("file:/");
		if (p >= 0) {
			jarPath = jarPath.substring(p + 5);
		}

		p = jarPath.indexOf('!');
		if (p >= 0) {
			jarPath = jarPath.substring(0, p);
		}
		int precutIdx = 0;
		try {
			if (CoreApplication.isWindowsOs() == true) {
				precutIdx = 1;
			}
		} catch (Exception ee) {
			// keep the path uncut
		}

		jarPath = jarPath.substring(precutIdx);

		// For a class directory the trailing "/fenlevex/Configuration.class" is removed, leaving
		// the classes root.
		int sp = jarPath.indexOf(baseClassName);
		if (sp > 0) {
			jarPath = jarPath.substring(0, sp - 1);
		}
		return jarPath;
	}

	public String getMajorVersion() {
		return majorVersion;
	}

	public String getMinorVersion() {
		return minorVersion;
	}

	public String getVersionInfo() {
		return majorVersion + "." + minorVersion;
	}

	public ConnectionFactory getConnectionFactory() {
		return connectFactory;
	}

	public SelectorPool getDefaultSelectorPool() {
		return selectorPool;
	}

	public ServiceManager getServiceManager() {
		return serviceManager;
	}

	/**
	 * Starts the fenleVex services.
	 * @throws Exception
	 */
	private void startService() throws Exception {

		// The connection factory is fetched through getBean before the service manager, and the
		// services receive this application so they can reach both.
		this.connectFactory = (ConnectionFactory) getBean("corelogic.connectionFactory");
		this.serviceManager = (ServiceManager) this.beanFactory.getBean("fenlevex.serviceManager");
		this.serviceManager.startService(this);
		Logger.sys.println("<f:CoreApplication> startService - complete");

	}

	/**
	 * Writes to the system log, or to stdout when the logger is gone.
	 * @param msg message
	 */
	private static void systemLog(String msg) {
		// Lets shutdown keep reporting around LoggerFactory.close by falling back to stdout when
		// Logger.sys is null.
		if (Logger.sys == null)
			System.out.println(msg);
		else
			Logger.sys.println(msg);
	}

	/**
	 * Stops fenleVex and releases its resources.
	 */
	public void shutdown() {
		if (!isStartup) {
			CoreApplication.systemLog("<f:CoreApplication> fenlevex already shutdown");
			return;
		}
		// Cleared first, so a repeated shutdown returns early and the console loop in main stops.
		isStartup = false;

		CoreApplication.systemLog(LOG_LINE);
		CoreApplication.systemLog("<f:CoreApplication> fenleVex stopping");
		try {
			// Listeners get serverStopping before the services stop. A failing service stop is
			// only logged, so beans, pools, logger and configuration are still released in that
			// order.
			if (this.eventManager != null)
				this.eventManager.raiseEvent("cf:serverStopping", null);

			try {
				if (serviceManager != null) {
					serviceManager.stopService(this);
				}
			} catch (RuntimeException re) {
				CoreApplication.systemLog("<f:CoreApplication> " + re);
			} catch (Exception e) {
				CoreApplication.systemLog("<f:CoreApplication> " + e.getMessage());
			}

			if (beanFactory != null)
				beanFactory.close();

			if (selectorPool != null) {
				selectorPool.stopWaitingJob(10000L);
			}

			LoggerFactory.close();
			Configuration.close();

			this.attributes.clear();

			if (this.executorService != null) {
				this.executorService.shutdownNow();
			}

			if (this.j2eeInitialContext != null) {
				try {
					this.j2eeInitialContext.close();
				} catch (NamingException ne) {
					ne.printStackTrace();
				}
				CoreApplication.systemLog("<f:CoreApplication> j2eeInitialContext close.");
			}
		} finally {
			// Runs even when a step above throws, so the singleton is always cleared and the
			// original stdout and stderr are restored.
			instance = null;
			System.setOut(this.initSystemOut);
			System.setErr(this.initSystemErr);

			CoreApplication.systemLog("fenleVex[CoreApplication] shutdown");
		}
	}

	/**
	 * Creates a new manager on each call; it is JTA-backed only when a context was kept at
	 * startup, and JDBC when the context is absent or JtaTransactionManager throws
	 * NamingException.
	 */
	public TransactionManager getTransactionManager() {
		if (this.j2eeInitialContext != null) {
			try {
				return new JtaTransactionManager(this.j2eeInitialContext);
			} catch (NamingException ne) {
				Logger.warn.println("<f:CoreApplication> " + ne.getMessage());
			}
		}
		return new JdbcTransactionManager();
	}

	private boolean attributeLock = false; // when set, the web root attributes cannot be changed

	public void lockingAttributeValue() {
		attributeLock = true;
	}

	public void setAttribute(String key, Object value) {
		// Only these two keys are guarded; after lockingAttributeValue, setting WEB_DOCUMENT_ROOT
		// throws while any other key is still stored.
		if (attributeLock && (WEB_DOCUMENT_ROOT.equals(key) || WEB_CONTEXT_NAME.equals(key))) {
			throw new IllegalArgumentException("cannot change attribute value : " + key);
		}

		this.attributes.put(key, value);
	}

	public Object getAttribute(String key) {
		return this.attributes.get(key);
	}

	public String getAttributeText(String key) {
		Object val = this.attributes.get(key);
		if (val == null)
			return null;
		else
			return val.toString();
	}

	/**
	 * A missing key reaches parseInt(null) and gets the default, as do "abc" and " 12" with a
	 * space.
	 */
	public int getAttributeNumber(String key, int defaultValue) {
		int val;
		try {
			val = Integer.parseInt(this.getAttributeText(key));
		} catch (Exception e) {
			val = defaultValue;
		}
		return val;
	}

	public String[] getAttributeKeyArray() {

		// Copies the keys into a new array, so callers iterate over a snapshot rather than the
		// live map.
		Set<String> s = attributes.keySet();
		return s.toArray(new String[s.size()]);
	}

	public FrameworkEventManager getFrameworkEventManager() {
		return this.eventManager;
	}

	public WebSecurityManager getWebSecurityManager() {
		return this.webSecurityManager;
	}

	public ExecutorService getExecutorService() {
		return this.executorService;
	}

	public static void main(String[] args) throws IOException, InterruptedException {

		// A null path means the config comes from the system properties or the user directory, and
		// startup errors surface as RuntimeExceptions.
		CoreApplication app = CoreApplication.getInstance(null);
		app.startup();

		Service[] svcs = app.getServiceManager().getServiceArray();
		StringBuffer bf = new StringBuffer();
		String svcName;
		for (Service svc : svcs) {
			String className = svc.getClass().getName();
			svcName = svc.getName();
			bf.append(System.getProperty("line.separator"))
					.append(" [" + svc.getStatusText() + "]\tclass=\"" + className + "\"  name=\"" + svcName + "\"");
		}

		Logger.sys.println("fenleVex Service status" + bf);

		// Only with the "console" argument does main keep running, read commands and call
		// shutdown; otherwise it returns after logging service status without shutting down.
		if ("console".equals(StringUtil.getArrayValue(args, 0))) {
			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

			String cmd;
			boolean isFirst = true;
			while (app.isRunning()) {
				// Reading only when input is available lets the loop recheck isRunning every 100
				// ms instead of blocking in readLine.
				if (System.in.available() > 0) {
					if (isFirst) {
						Logger.info.println(LOG_LINE);
						Logger.info.println("    fenleVex Command Consol");
						Logger.info.println(LOG_LINE);
						Logger.info.print(">");
						isFirst = false;
					}
					// At end of input readLine gives null, which matches no command, so only the
					// prompt is printed again.
					cmd = br.readLine();
					if ("help".equals(cmd)) {
						Logger.info.println("command: version ");
						Logger.info.println("command: help ");
					} else if ("version".equals(cmd)) {
						Logger.info.println("fenleVex " + app.getVersionInfo());
					} else if ("config".equals(cmd)) {
						Logger.info.println(
								"FENLEVEX_CONFIG_HOME:"
										+ Configuration.getInstance().getConfigDirPath());
						Logger.info.println(
								"FENLEVEX_CONFIG:" + Configuration.getInstance().getConfigFilePath());
					} else if ("exit".equals(cmd)) {
						break;
					}
					Logger.info.print(">");
				} else {
					Thread.sleep(100L);
				}
			}

			app.shutdown();
		}
	}

	public FrameworkEventManager getStartupLogCollectEventManager() {
		return this.startLogCollectEventMgr2;
	}

	public List<String> getStartLogStringArray() {
		// Returns the collector's own list, not a copy; the collector is set only when a startup
		// has ended.
		return this.startLogCollectEventMgr.toStringArray();
	}

	/**
	 * Collects the log messages raised during startup.
	 */
	private final class StartLogCollectEventManager implements FrameworkEventManager {
		/**
		 * Messages in the order raiseEvent delivered them during startup.
		 */
		private List<String> logBuf = new ArrayList<String>();

		@Override
		public void setEventListenerMap(Map<String, FrameworkEventListener> eventListenerMap) {
		}

		@Override
		public void registFrameworkEventListener(FrameworkEventListener eventListener) {
		}

		@Override
		public void unregistFrameworkEventListener(FrameworkEventListener eventListener) {
		}

		@Override
		public void raiseEvent(String eventName, EventObject eventSource) {
			// The event name is ignored; each event contributes the value stored under "cf.df",
			// which is cast to String, and it is added even when null.
			String msg = (String) eventSource.get("cf.df");
			logBuf.add(msg);
		}

		@Override
		public boolean existEventListener(String scope) {
			// Claims a listener for any scope; the register and unregister methods above do
			// nothing.
			return true;
		}

		public List<String> toStringArray() {
			return this.logBuf;
		}
	}

}
