/*
 * Starts the application on the JDBC test home and checks the rows that the performance record
 * service writes to PERFORMANCE_LOG. A row must carry the local host address, a timestamp from
 * today, a web TPS of exactly 0, a BLDTPS of 0 or more, and a user count of 0. The static block
 * registers "webpage" before the class rule starts the application.
 */
package fenlevex.service.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fenlevex.RunningApplication;
import fenlevex.service.performance.PerformanceMonitor;

import corelogic.adapter.jdbc.JdbcTestHome;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The test configuration runs the service with a check gap of 100 ms.
 */
public class PerformanceRecordServiceTest {

	static {
		// before the application starts, so its first check records
		PerformanceMonitor.register("webpage");
	}

	@ClassRule
	public static final RunningApplication APP = new RunningApplication(JdbcTestHome.CONFIG);

	@Test
	public void writesARowEachCheck() throws Exception {
		// Today's date in the same eight-digit layout that TSDATE is expected to start with.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		try (Connection conn = JdbcTestHome.connect()) {
			ResultSet rs = null;
			// Checks up to 50 times, 100 ms apart, until the table has a row. The successful
			// rs.next() also moves onto that first row, which the getters below read.
			for (int i = 0; i < 50 && (rs == null || !rs.next()); i++) {
				Thread.sleep(100);
				rs = conn.createStatement().executeQuery("SELECT * FROM PERFORMANCE_LOG");
			}
			assertEquals(InetAddress.getLocalHost().getHostAddress(), rs.getString("SERVERID"));
			// TSDATE and TSTIME joined together must be today's eight digits followed by six time
			// digits.
			assertTrue(rs.getString("TSDATE") + rs.getString("TSTIME"), (rs.getString("TSDATE") + rs.getString("TSTIME")).matches(today + "\\d{6}"));
			// The test makes no web request, and WEBTPS must be exactly 0.
			assertEquals(0.0, rs.getDouble("WEBTPS"), 0);
			assertTrue(rs.getDouble("BLDTPS") >= 0);
			assertEquals(0, rs.getInt("USERCOUNT"));
		}
	}
}
