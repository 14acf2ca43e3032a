package corelogic.adapter.jdbc;

import fenlevex.CoreApplication;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * CoreApplication on src/test/resources/jdbc/config.xml: the shipped BLDs of home/bld on an
 * in-memory H2 database that lives while the application runs.
 */
public class JdbcTestHome {

	public static final String CONFIG = "src/test/resources/jdbc/config.xml";

	/** A connection of the adapter, for rows no BLD writes and for checks. */
	public static Connection connect() throws SQLException {
		// The bean named adapter.jdbc must be a ResourceAdapterImpl for this cast.
		return ((ResourceAdapterImpl) CoreApplication.getInstance().getBean("adapter.jdbc")).openConnection();
	}

	/**
	 * A stand-in for the interface: a call answers "method:firstArgument" or "method" from the
	 * map, else null or zero, and is written to the log as "method [arguments]".
	 */
	@SuppressWarnings("unchecked")
	public static <T> T fake(Class<T> type, Map<String, Object> answers, List<String> log) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, args) -> {
			// Every call is logged, answered or not. A call without arguments logs as "name null".
			log.add(m.getName() + " " + Arrays.toString(args));
			// Only the first argument forms the key, e.g. "prepareStatement:select 1". An
			// exact-argument answer wins over one keyed by method name alone.
			String key = m.getName() + (args == null ? "" : ":" + args[0]);
			if (answers.containsKey(key) || answers.containsKey(m.getName()))
				return answers.containsKey(key) ? answers.get(key) : answers.get(m.getName());
			Class<?> rt = m.getReturnType();
			// A null returned for a primitive return type makes the proxy throw
			// NullPointerException. The one-element array yields 0 or false instead.
			return rt.isPrimitive() && rt != void.class ? Array.get(Array.newInstance(rt, 1), 0) : null;
		});
	}
}
