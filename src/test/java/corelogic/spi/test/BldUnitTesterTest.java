package corelogic.spi.test;

import static org.junit.Assert.assertEquals;

import fenlevex.data.XmlDataSet;

import java.io.File;

import org.junit.Test;

public class BldUnitTesterTest {

	@Test
	public void reportsEveryCaseOfTheShippedBlds() throws Exception {
		new File("target/bld-report").mkdirs();
		BldUnitTester.main(new String[] { "home/config.xml", "target/bld-report" });
		XmlDataSet report = new XmlDataSet(new File("target/bld-report/TEST-BLD.xml"));
		String readCsv = "/testsuite/testcase[@classname='BLD.sample/file/readCsv']";
		assertEquals(2, report.getCount(readCsv));
		assertEquals(0, report.getCount(readCsv + "/failure"));
		assertEquals("the header line is read too expected:3 actual:4",
				report.getText("/testsuite/testcase[@classname='BLD.sample/file/failingCheck']/failure/@message"));
	}
}
