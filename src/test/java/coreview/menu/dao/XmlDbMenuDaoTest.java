/*
 * Imports a sitemap XML under the source name site1 through XmlDbMenuDao and reads it back as a
 * WebSiteMenu, checking the site parameters, the whole menu tree and the stored time. tree prints
 * each menu as id(name,url[,source-url,time-gap])[children], so a single string shows every field
 * the import must keep.
 */
package coreview.menu.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fenlevex.RunningApplication;
import fenlevex.data.XmlDataSet;

import coreview.menu.entity.MenuItem;
import coreview.menu.entity.WebSiteMenu;

import corelogic.adapter.jdbc.JdbcTestHome;

import java.io.File;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;

public class XmlDbMenuDaoTest {

	@ClassRule
	public static final RunningApplication APP = new RunningApplication(JdbcTestHome.CONFIG);

	private static String tree(List<MenuItem> menus) {
		StringBuilder sb = new StringBuilder();
		for (MenuItem m : menus) {
			sb.append(' ').append(m.getId()).append('(').append(m.getProperty("name")).append(',').append(m.getUrl());
			// The publish fields are printed only when a source-url exists; in the expected string
			// only guide01 carries them, with 60 as its time-gap.
			if (m.getProperty("publish/source-url") != null)
				sb.append(',').append(m.getProperty("publish/source-url")).append(',').append(m.getProperty("publish/time-gap"));
			// Children are printed the same way inside square brackets, so a leaf ends in an empty
			// "[]".
			sb.append(")[").append(tree(m.getChildList())).append(']');
		}
		return sb.toString();
	}

	@Test
	public void storesAndReadsBackSitemapXml() throws Exception {
		long before = System.currentTimeMillis();
		XmlDbMenuDao.setXmlDataSet("site1", new XmlDataSet(new File("src/test/resources/jdbc/sitemap.xml")));
		long after = System.currentTimeMillis();

		WebSiteMenu menu = new XmlDbMenuDao().getWebSiteMenu("", "site1");
		assertEquals("Test site localhost", menu.getParam("name") + " " + menu.getParam("domain"));
		assertEquals(" home(Kim's home,/index.html)[] guide(Guide,/guide/index.html)["
				+ " start(Start,/guide/start.html)[ start00(Install,/guide/install.html)[]]"
				+ " guide01(News,/guide/news.html,http://127.0.0.1:8080/news,60)[]]", tree(menu.getMenuList()));
		// setXmlDataSet ran between the two clock reads, so the stored time must fall within the
		// import.
		long lastModified = XmlDbMenuDao.getLastModified("site1");
		assertTrue(before <= lastModified && lastModified <= after);
	}
}
