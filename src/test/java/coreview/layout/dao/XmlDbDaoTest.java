/*
 * Checks that a layout XML imported into the database through XmlDbDao loads into the same state
 * as reading the file directly with XmlFileDao. load flattens a loaded DAO into one string, so two
 * DAOs are compared with a single assertEquals. importAndLoad stores a file under the source name
 * site1 and then loads it back through a new XmlDbDao. The class rule starts the application on
 * the JDBC test config before any test runs.
 */
package coreview.layout.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fenlevex.RunningApplication;
import fenlevex.data.XmlDataSet;

import coreview.layout.entity.Layout;

import corelogic.adapter.jdbc.JdbcTestHome;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.ClassRule;
import org.junit.Test;

public class XmlDbDaoTest {

	@ClassRule
	public static final RunningApplication APP = new RunningApplication(JdbcTestHome.CONFIG);

	/** What a loaded DAO holds: default device, devices, default layout, layouts with their pages. */
	private static String load(LayoutDaoBase dao, String sourceInfo) throws Exception {
		dao.setSourceInfo(sourceInfo);
		List<Layout> layouts = new ArrayList<Layout>();
		// The list is read below, so load must fill it, and the order it gives becomes part of the
		// compared string.
		dao.load(new HashMap<String, Layout>(), layouts);
		StringBuilder sb = new StringBuilder(dao.getDeviceName(JdbcTestHome.fake(HttpServletRequest.class,
				new HashMap<String, Object>(), new ArrayList<String>())) + " ");
		for (LayoutDaoBase.PatternInfo pi : dao.getPatternInfoList())
			sb.append(pi.getDeviceName()).append('|').append(pi.getPattern()).append('|').append(pi.getDomainPattern()).append(' ');
		sb.append(dao.getDefaultLayout().getName());
		for (Layout l : layouts)
			sb.append(' ').append(l.getName()).append(l.getTemplatePageList());
		return sb.toString();
	}

	private static String importAndLoad(String file) throws Exception {
		XmlDbDao.setXmlDataSet("site1", new XmlDataSet(new File(file)));
		return load(new XmlDbDao(), "site1");
	}

	@Test
	public void storesAndReadsBackLayoutXml() throws Exception {
		long before = System.currentTimeMillis();
		String fromDb = importAndLoad("home/layout.xml");
		long after = System.currentTimeMillis();
		// The same file read directly gives the expected string, so the database round trip must
		// keep every device pattern, layout and template page.
		assertEquals(load(new XmlFileDao(), new File("home/layout.xml").getAbsolutePath()), fromDb);
		// The import ran between the two clock reads, so the stored time must be the moment of the
		// import, not the file's own modification time.
		long lastModified = XmlDbDao.getLastModified("site1");
		assertTrue(before <= lastModified && lastModified <= after);

		String shortLayout = "src/test/resources/jdbc/layout-short.xml";
		// A second, shorter file repeats the round trip on other content.
		assertEquals(load(new XmlFileDao(), new File(shortLayout).getAbsolutePath()), importAndLoad(shortLayout));
	}
}
