/*
 * Runs BLD test cases declared in XML files under the configured BLD root directory and writes the
 * results as a JUnit-style testsuite XML file. testBld(config, xml) starts the application, writes
 * the suite header, walks the directory tree through test, and finally writes the document. For
 * each /transaction/test/case, test reads the input fields into a DataSet and calls the per-case
 * testBld. That method runs the BLD and then the case's check script in a BldTestShell. The
 * outcome is collected in a BldExcuteContext, and writeUnitTestResult appends it as a numbered
 * testcase element.
 */
package corelogic.spi.test;

import fenlevex.CoreApplication;
import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.data.XmlDataSet;
import fenlevex.util.DateTime;
import fenlevex.util.NumericUtil;
import fenlevex.util.StringUtil;
import fenlevex.xml.DOMWriter;
import fenlevex.xml.XMLReferer;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptableObject;

/**
 * BLD 단위 테스트를 실행하고 결과를 XML 파일로 기록하는 클래스
 * 
 *
 */
public class BldUnitTester {
	
	public static void main(String[] args) throws Exception {
		
		// If only args[0] is given, reading args[1] throws after configPath is already set. The
		// config then comes from the argument while the output path keeps its default.
		String configPath = "./test/resources/fenlevex/config.xml";
		String xmlPath = "./target/test-results/test.xml";
		try {
			configPath = args[0];
			xmlPath = args[1] + "/TEST-BLD.xml";
			
		} catch(Exception e) {
			// 인자가 없으면 기본 경로를 사용한다
		}
		BldUnitTester tester = new BldUnitTester();
		tester.testBld(configPath, xmlPath);
	}
	
	/**
	 * This is the 1-based XPath index of the next testcase element. It must equal the number of
	 * testcase elements already added.
	 */
	private int idx = 1;
	
	private BldUnitTester() {
		
	}
	
	private void testBld(String configPath, String xmlPath)  throws Exception {
		CoreApplication app = 
			CoreApplication.getInstance(configPath);
		try {
			// Startup must run before BLD_ROOT_DIRECTORY is read, and the finally block pairs it
			// with shutdown.
			app.startup();
			
			XmlDataSet xds = new XmlDataSet();
	        xds.add("/testsuite", "");
	        xds.add("/testsuite/@errors", "0");
	        xds.add("/testsuite/@failures", "0");
	        xds.add("/testsuite/@hostname", "0");
	        xds.add("/testsuite/@name", "BLD");
	        xds.add("/testsuite/@tests", "1");
	        xds.add("/testsuite/@time", "0.116");
	        
	        // The timestamp is assembled from two separate format calls as date, "T", time.
	        String timeTxt = DateTime.getFormatString("yyyy-MM-dd") 
	        	+ "T"
	            + DateTime.getFormatString("HH:mm:ss");
	        xds.add("/testsuite/@timestamp", timeTxt);
			
			String bldPath = CoreApplication.getInstance()
				.getAttributeText("BLD_ROOT_DIRECTORY");
			System.out.println("BLD ROOT:" + bldPath);
			File bldFilePath = new File(bldPath);
			
			// An empty base name at the root makes BLD names relative to the root directory.
			test(bldFilePath, "", xds);
			
			bldFilePath.listFiles();
			
			xds.add("/testsuite/system-out", "");
			xds.add("/testsuite/system-err", "");
			
			File f = new File(xmlPath);
			System.out.println(f.getAbsolutePath());
			FileWriter writer = new FileWriter(f, Charset.forName("euc-kr"));
			try {
				DOMWriter dWriter = new DOMWriter(writer);
				// The XML header declares the charset that the FileWriter writes with, so the two
				// agree.
				dWriter.setXmlEncoding("euc-kr");
				dWriter.print(xds.getDocument());
			} finally {
				writer.close();
			}
		}finally {
			app.shutdown();
		}
	}
	
	/**
	 * When the check script mentions "InteractionBean", the script is expected to run the BLD
	 * itself, so the script execution is what gets timed. Otherwise the BLD runs here first, and
	 * an exception ends the case without running the script.
	 */
	private void testBld(String bldName, DataSet input
			, String javaScriptCode, BldExcuteContext bldContext) {
		
		DataSet output = new DataSet();
		
		if(javaScriptCode.indexOf("InteractionBean") < 0) {
			try {
				 
				InteractionBean interact = new InteractionBean(); 
				long t1 = System.currentTimeMillis();
				interact.execute(bldName
						, input
						, output);
				long t2 = System.currentTimeMillis();
				
				long gap = t2 - t1;
				bldContext.setExecuteTime(gap);
				
			} catch (Exception e) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				bldContext.setStackTrace(sw.toString());
				bldContext.setErrorMsg(StringUtil.hasLength(e.getMessage()) ? e.getMessage() : e.toString());
				return;
			}
		}
		
		ContextFactory factory = new ContextFactory();
		// enterContext binds the context to the current thread, and the Context.exit in finally is
		// its required pairing.
		Context context = factory.enterContext();
		
		try {
			context.setLanguageVersion(Context.VERSION_DEFAULT);
			
			BldTestShell scope = new BldTestShell(context);
			ScriptableObject.putProperty(scope, "input", input);
			ScriptableObject.putProperty(scope, "output", output);
			ScriptableObject.putProperty(scope, "BLDNAME", bldName);
			
			StringBuffer buf = new StringBuffer();
			
			buf.append("importPackage(Packages.fenlevex.data);");
			buf.append("importPackage(Packages.fenlevex.log);");
			buf.append("importPackage(Packages.fenlevex.data.schema);");
			buf.append("importPackage(Packages.java.lang);");
			buf.append(javaScriptCode);

			Script script = context.compileString(
					buf.toString()
					, "<string>", 1, null);
			
			long t1 = System.currentTimeMillis();
			script.exec(context, scope);
			long t2 = System.currentTimeMillis();
			
			if(javaScriptCode.indexOf("InteractionBean") >= 0) {
				long gap = t2 - t1;
				bldContext.setExecuteTime(gap);
			}
			
			// This is null when every assertion passed, which leaves the case without a failure
			// element.
			bldContext.setErrorMsg(scope.getErrorMsg());
			
		} catch(Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			bldContext.setStackTrace(sw.toString());
			bldContext.setErrorMsg(StringUtil.hasLength(e.getMessage()) ? e.getMessage() : e.toString());
			return;
		}finally {
			 Context.exit();
		}
	}
	
	/**
	 * Recurses through directories, skipping any whose name contains ".svn" together with
	 * everything under it. For example, root/acct/sub/Order.xml is reached with baseName
	 * "acct/sub".
	 */
	private void test(File bldFilePath, String baseName, XmlDataSet outputXds) {
		
		if(bldFilePath.getName().indexOf(".svn") >= 0) return;
		
		File[] files = bldFilePath.listFiles();
		 
		for(File f : files) {
			if(f.isDirectory()) {
				String newBaseName = null;
				if(StringUtil.hasLength(baseName)) {
					newBaseName = baseName + "/" + f.getName();
				} else {
					newBaseName = f.getName();
				}
				
				test(f, newBaseName, outputXds);
				
				continue;
			}
			
			String fileName = f.getName();
			// The condition requires ".xml" somewhere after the first character of the name,
			// compared case-insensitively.
			if(fileName.toLowerCase().indexOf(".xml") > 0) {
				try {
					XmlDataSet xds = new XmlDataSet(f, false);
					XMLReferer xref = new XMLReferer(xds);
					xref.lookup("/transaction/test/case");
					
					boolean isFirst = true;
					
					while(xref.next()) {
						if(isFirst) {
							System.out.println("check : " + f.getAbsolutePath());
							isFirst = false;
						}
						
						DataSet input = new DataSet();
						String testName = xref.getString("name");
						System.out.println("testName=" + testName);						
						
						// The nested lookup moves the referer's cursor. Mark and reset bracket it
						// so that find("check") and the outer next() act relative to the current
						// case.
						xref.mark();
						xref.lookup("input/field");
						
						while(xref.next()) {
							String fieldName = xref.getString("name");
							String fieldType = xref.getString("type");
							String fieldValue = xref.getString("value");
							System.out.println(fieldName + " : " + fieldType);
							// The field type is only printed, and every value is stored as a
							// string.
							input.put(fieldName, fieldValue);
						}
						
						xref.reset();
						
						String jsCode = xref.find("check").getText();
						System.out.println("jsCode=" + jsCode);
						
						String bldFullName = null; 
						if(StringUtil.hasLength(baseName)) {
							bldFullName = baseName + "/" + f.getName();
						} else {
							bldFullName = f.getName();
						}
						
						// Example: "acct/sub/Order.xml" becomes "acct/sub/Order", which is used as
						// the BLD name and, with "BLD.", as the classname.
						bldFullName = StringUtil.removeStr(bldFullName, ".xml");
						
						BldExcuteContext bldCtx = new BldExcuteContext();
						testBld(bldFullName, input, jsCode, bldCtx);
						
						this.writeUnitTestResult(outputXds, bldFullName, testName, bldCtx);
					}
					
				} catch(Exception e) {
					System.err.println(f.getAbsolutePath() + " error " + e);
					// the file's remaining cases did not run: the error is reported as a failure
					BldExcuteContext bldCtx = new BldExcuteContext();
					bldCtx.setErrorMsg(f.getAbsolutePath() + " error " + e);
					// No case name is available here, so the file name is used as the testcase
					// name.
					this.writeUnitTestResult(outputXds, StringUtil.removeStr((StringUtil.hasLength(baseName) ? baseName + "/" : "") + f.getName(), ".xml"), f.getName(), bldCtx);
				}
			}
		}
	}
	
	/**
	 * Holds one case's outcome. A non-empty errorMsg marks the case as failed, and stackTrace is
	 * set only when an exception was caught.
	 */
	private static class BldExcuteContext {
		private long executeTime;
		private String errorMsg;
		private String stackTrace;
		
		public long getExecuteTime() {
			return executeTime;
		}
		
		/**
		 * Converts milliseconds to seconds, for example 1234 becomes 1.234.
		 */
		public double getExecuteSecondTime() {
			double t1 = executeTime;
			t1 = t1 / 1000;
			return t1;
		}
		
		public void setExecuteTime(long executeTime) {
			this.executeTime = executeTime;
		}
		
		public String getErrorMsg() {
			return errorMsg;
		}
		
		public void setErrorMsg(String errorMsg) {
			this.errorMsg = errorMsg;
		}
	
		public String getStackTrace() {
			return stackTrace;
		}

		public void setStackTrace(String stackTrace) {
			this.stackTrace = stackTrace;
		}

	}
	
	/**
	 * Appends an empty testcase and then addresses it by idx. The time is formatted with
	 * "#,##0.0000", so 1.234 becomes "1.2340". Assertion failures write a failure element whose
	 * message attribute holds the assertion text, but they have no stack trace.
	 */
	private double writeUnitTestResult(XmlDataSet xds, String bldName, String testcase, BldExcuteContext bldCtx) {
		double processTime = bldCtx.getExecuteSecondTime();
		String failMsg = bldCtx.getErrorMsg();
		
		try {
			xds.add("/testsuite/testcase", "");
			String rootXpath = "/testsuite/testcase[" + idx + "]";
			xds.add(rootXpath + "/@classname", 
					"BLD." + bldName);
			xds.add(rootXpath + "/@name", 
					testcase);
			
			String timeText = NumericUtil.format(processTime
					, "#,##0.0000");
			
			xds.add(rootXpath + "/@time", 
					timeText);
			
			if(StringUtil.hasLength(failMsg)) {	
				
				String stackTraceMsg = bldCtx.getStackTrace();
				xds.add(rootXpath + "/failure", stackTraceMsg);
				xds.add(rootXpath + "/failure/@message", failMsg);
			}
			
			// The index advances only after every add for this case has succeeded.
			idx ++;
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// The returned seconds are not used by the callers in this class.
		return processTime;
	}
	
}
