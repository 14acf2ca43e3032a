/*
 * Checks JDBC processing through the sitemap layout BLDs on the database of JdbcTestHome's config.
 * One test shows that a statement failing mid-run rolls back the statements before it, and another
 * that an unknown sqlId is refused with its name in the message.
 */
package corelogic.adapter.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fenlevex.RunningApplication;
import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.data.ResourceException;

import org.junit.ClassRule;
import org.junit.Test;

public class JdbcProcessorTest {

	@ClassRule
	public static final RunningApplication APP = new RunningApplication(JdbcTestHome.CONFIG);

	/**
	 * Each add appends one value per column, so every id becomes one row with the other key
	 * columns set to "rb" and ELEMENT_SEQ 0; rows("B", "B") therefore yields two rows with the
	 * same key.
	 */
	private static DataSet rows(String... ids) {
		DataSet ds = new DataSet();
		for (String id : ids) {
			for (String key : new String[] { "SITE_ID", "ELEMENT_TP", "ELEMENT_PID", "ELEMENT_NM", "ELEMENT_TEXT", "JSON" })
				ds.add(key, "rb");
			ds.add("ELEMENT_ID", id);
			ds.add("ELEMENT_SEQ", 0);
		}
		return ds;
	}

	@Test
	public void failingStatementRollsBackTheRowsBeforeIt() {
		InteractionBean ib = new InteractionBean();
		// Seeds row A; after the failed run it must still be the only row, so the delete in that
		// run was undone as well.
		ib.execute("system/sitemap/layoutTransform", rows("A"));
		try {
			// the delete and the first insert run, the second insert breaks the primary key
			ib.execute("system/sitemap/layoutTransform", rows("B", "B"));
			fail("duplicate key accepted");
		} catch (ResourceException expected) {
		}
		DataSet out = ib.execute("system/sitemap/layoutSelect", rows("A"));
		assertEquals(1, out.getCount("ELEMENT_ID"));
		assertEquals("A", out.getText("ELEMENT_ID"));
	}

	@Test
	public void unknownSqlIdFails() {
		DataSet input = new DataSet();
		// deleteAll is no statement of this BLD, and the message has to name it.
		input.put("sqlId", "deleteAll");
		input.put("SITE_ID", "rb");
		try {
			new InteractionBean().execute("system/sitemap/layoutSelect", input);
			fail("unknown sqlId ran");
		} catch (ResourceException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("unknown sqlId deleteAll"));
		}
	}
}
