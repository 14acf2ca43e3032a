package corelogic.adapter.jdbc;

import fenlevex.Configuration;
import fenlevex.data.ResourceException;
import fenlevex.log.Logger;

import corelogic.spi.adapter.AbstractResourceAdapter;
import corelogic.spi.adapter.ResourceAdapter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The database adapter ("jdbc"): driver, url, user and password are bean properties. The first
 * connection asked for opens the database: it runs the statements of the schema file, if one is
 * set, and stays open until stop, so an in-memory or embedded database lives as long as the
 * adapter. A home whose BLDs never reach the database leaves it untouched.
 */
public class ResourceAdapterImpl
extends AbstractResourceAdapter
implements ResourceAdapter {

	private String driver;
	private String url;
	private String user = "";
	private String password = "";
	private String schema;
	private Connection keptConnection;

	public ResourceAdapterImpl() {
		name = "jdbc";
		processorFactory = new ProcessorFactoryImpl();
		connectionFactory = new ConnectionFactoryImpl(this);
	}

	@Override
	public String getProcessorClassName() {
		return JdbcProcessor.class.getName();
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	/**
	 * ${NAME} is expanded, e.g. jdbc:h2:${FENLEVEX_CONFIG_HOME}/db/fenlevex.
	 */
	public void setUrl(String url) {
		this.url = Configuration.getSystemValue(url);
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * A file of SQL statements separated by ";" run when the database is opened, e.g. CREATE TABLE
	 * IF NOT EXISTS; ${NAME} is expanded.
	 */
	public void setSchema(String schema) {
		this.schema = Configuration.getSystemValue(schema);
	}

	/**
	 * Synchronized so concurrent first callers open and initialize the database once.
	 * keptConnection is set only after the schema has run, so a failed schema is tried again on
	 * the next call. Every call returns a fresh connection; the kept one only holds the database
	 * open.
	 */
	synchronized Connection openConnection() throws SQLException {
		if (keptConnection == null) {
			Connection conn = DriverManager.getConnection(url, user, password);
			try (Statement st = conn.createStatement()) {
				String text = schema == null ? ""
						: new String(Files.readAllBytes(Paths.get(schema)), StandardCharsets.UTF_8);
				for (String sql : text.split(";")) {
					if (sql.trim().length() > 0)
						st.execute(sql);
				}
			} catch (IOException | SQLException e) {
				// Closed before rethrowing so the half-initialized connection does not hold the
				// database.
				conn.close();
				throw new SQLException("schema " + schema + " failed", e);
			}
			keptConnection = conn;
		}
		return DriverManager.getConnection(url, user, password);
	}

	/**
	 * Loading the named class lets a driver that registers itself in a static initializer reach
	 * DriverManager. With no driver set, DriverManager's own discovery is used.
	 */
	public void start() {
		try {
			if (driver != null)
				Class.forName(driver);
		} catch (ClassNotFoundException e) {
			throw new ResourceException(e);
		}
		Logger.info.println("<adapter> JDBC adapter start " + url);
	}

	/**
	 * Synchronized with openConnection so stop cannot interleave with a first open. The field is
	 * cleared even when close fails, so a later open starts afresh.
	 */
	public synchronized void stop() {
		try {
			if (keptConnection != null)
				keptConnection.close();
		} catch (SQLException e) {
			Logger.err.println("<adapter> JDBC adapter stop", e);
		}
		keptConnection = null;
		Logger.info.println("<adapter> JDBC adapter stop");
	}
}
