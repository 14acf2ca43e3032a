/*
 * Runs BldUnitTester's main on a config and an output directory and reads the JUnit-style
 * TEST-BLD.xml it writes, whose testcases use "BLD." plus the BLD name as classname. The shipped
 * home must report both readCsv cases as passing and the failing check with its message. The test
 * config's Fail processor shows how a failure without a message is named.
 */
package corelogic.spi.test;

import static org.junit.Assert.assertEquals;

import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;
import fenlevex.data.XmlDataSet;

import java.io.File;

import corelogic.adapter.java.JavaProcessor;

import org.junit.Test;

public class BldUnitTesterTest {

	@Test
	public void reportsEveryCaseOfTheShippedBlds() throws Exception {
		// The directory is made first because main writes the report into it.
		new File("target/bld-report").mkdirs();
		BldUnitTester.main(new String[] { "home/config.xml", "target/bld-report" });
		XmlDataSet report = new XmlDataSet(new File("target/bld-report/TEST-BLD.xml"));
		String readCsv = "/testsuite/testcase[@classname='BLD.sample/file/readCsv']";
		assertEquals(2, report.getCount(readCsv));
		assertEquals(0, report.getCount(readCsv + "/failure"));
		assertEquals("the header line is read too expected:3 actual:4",
				report.getText("/testsuite/testcase[@classname='BLD.sample/file/failingCheck']/failure/@message"));
	}

	@Test
	public void failureWithoutMessageIsReportedUnderItsName() throws Exception {
		new File("target/bld-fail").mkdirs();
		BldUnitTester.main(new String[] { "src/test/resources/bld/config.xml", "target/bld-fail" });
		XmlDataSet report = new XmlDataSet(new File("target/bld-fail/TEST-BLD.xml"));
		assertEquals(1, report.getCount("/testsuite/testcase[@classname='BLD.java/fail']/failure"));
		assertEquals("메시지 없는 실패", report.getText("/testsuite/testcase[@classname='BLD.java/fail']/@name"));
	}

	public static class Fail extends JavaProcessor {
		@Override
		protected void executeAll(DataSet input, DataSet output) {
			// With a null message the report still records one failure, under the case's name.
			throw new ResourceException((String) null);
		}
	}
}
