/*
 * Reads a test XML file, loads its property elements into a Properties object, and then either
 * generates test scripts or copies captured images. In script mode it fills a per-device template
 * (pc, then mobile) once per test-case URL and writes two text files, one for unit mode and one
 * for capture mode, creating empty placeholder PNG files for each case. In copy mode it finds the
 * newest report run directory and copies its captured PNGs into the test home's Image folder.
 * setXmlPath must run first because both modes read the shared props and xref fields.
 */
package coreview.uitest;

import fenlevex.io.SmartFile;
import fenlevex.util.StringUtil;
import fenlevex.xml.XMLReferer;

import java.io.File;
import java.io.FileFilter;
import java.util.Properties;

/**
 * GUI Test, Result Egine
 */
public class GuiTester {
	
	/**
	 * Ends each prefix and each generated unit; it is CRLF on every platform.
	 */
	private static final String NEWLINE = "\r\n";
	
	private Properties props;
	private XMLReferer xref;
	private String testImgDir;
	
	public static void main(String[] args) throws Exception {
		
		// SET xml file path!!!!!!!!!
		String urlXmlPath = "D:/eclipse_workspace_new/fenlevex5_core/fenlevex/test-url.xml";
		
		String testHome4Copy = null;
		// With no arguments, args[0] throws and the empty catch keeps the default path; only
		// exactly two arguments switch to copy mode, so a third argument leaves testHome4Copy
		// null.
		try {
			urlXmlPath = args[0];
			if (args.length==2) {
				testHome4Copy = args[1];
			}
		} catch (Exception e) {
		}
	
		GuiTester tester =  new GuiTester();
		tester.setXmlPath(urlXmlPath);
		
		if (testHome4Copy != null) {
			tester.copyImage(testHome4Copy);
		} else {
			tester.makeScript();
		}
		
	}
	
	/**
	 * Each property element's name attribute and text go into props, so a repeated name keeps its
	 * last value; the same referer is returned for the later script lookups.
	 */
	private XMLReferer getXMLReferer(String urlXmlPath, Properties props) throws Exception {
		File f = new File(urlXmlPath);
		XMLReferer xref = new XMLReferer(f);
		xref.lookup("/test/properties/property");
		while (xref.next()) {
			props.setProperty(xref.getString("name"), xref.getText());
		}
	
		return xref;
	}
	
	private void setXmlPath(String urlXmlPath) throws Exception {
		props = new Properties();
		xref = getXMLReferer(urlXmlPath, props);
	}
	
	private void copyImage(String testhome) {
		// An empty or missing argument falls back to testscript.home.
		if (!StringUtil.hasLength(testhome) ) {
			testhome = props.getProperty("testscript.home");
		}
		
		String testName = props.getProperty("testscript.test.name");
		String reportHome = props.getProperty("testscript.report.home");
		// With report home "r" and test name "t", the newest subdirectory of "r/t" is searched for
		// a capture folder.
		String reportPath = reportHome + "/" + testName;
		
		File dir = lastFileModified(reportPath);
		System.out.println (dir);
		if (dir != null) {
			String captureDir = dir.getAbsolutePath() + "/capture";
			String testCaseImgDir = testhome + "/Image";
			File captureDirFile = new File(captureDir);
			if (captureDirFile.exists()) {
				
				File[] files = captureDirFile.listFiles();
				for (File f : files) {
					// Matches ".png" anywhere in the name, not only as the suffix.
					if (f.getName().indexOf(".png") >= 0) {
						System.out.println (f.getAbsolutePath() + " > " + testCaseImgDir);
						SmartFile sf = new SmartFile(f.getAbsolutePath());
						sf.copyTo(testCaseImgDir);
					}
				}
			}
		}
		
	}
	
	private void makeScript() {
		StringBuffer buf = new StringBuffer();
		String testhome = props.getProperty("testscript.home");
		String testName = props.getProperty("testscript.test.name");
		// Must be set before the makeScriptCode calls, which write placeholder images under it.
		testImgDir = testhome + "/Image";
		
		makeScript (xref, buf, "pc", "unit", props);
		makeScript (xref, buf, "mobile", "unit", props);
	
		//save to file
		SmartFile sf = new SmartFile(testhome + "/" + testName + ".txt");
		sf.setContent(buf.toString());
		System.out.println (sf.getAbsolutePath() );
		
		System.out.println (buf.toString());
		
		//for Capture Tool
		buf = new StringBuffer();
		
		makeScript (xref, buf, "pc", "capture", props);
		makeScript (xref, buf, "mobile", "capture", props);
	
		//save to file
		sf = new SmartFile(testhome + "/" + testName + "_capture.txt");
		sf.setContent(buf.toString());
		System.out.println (sf.getAbsolutePath() );
		
		System.out.println (buf.toString());
	}
	
	private void makeScript (XMLReferer xref, StringBuffer buf, String device, String mode, Properties props) {
		
		// The lookup order matters: prefix, then the template for the mode, and last the url
		// lookup, whose node set makeScriptCode walks with next().
		xref.lookup("/test/script/" + device + "/prefix");
			String prefix = xref.getText();
			buf.append (prefix).append(NEWLINE);
				
		xref.lookup("/test/script/" + device + "/" + mode);
			String unitFunc = xref.getText();
		
		xref.lookup("/test/test-case/" + device + "/url");
		makeScriptCode (xref, unitFunc, buf, props);
	
	}
	
	private void makeScriptCode (XMLReferer xref,  String template, StringBuffer buf, Properties props ) {
		
		while (xref.next()) {
			String id = xref.getString("id");
			String title = xref.getString("title");
			String url = xref.getText();
			String waitTime = xref.getString("wait-time");
			// Wait-time precedence: the element's wait-time attribute, then default.wait.second,
			// then "3".
			if (!StringUtil.hasLength(waitTime)) {
				waitTime = props.getProperty("default.wait.second");
				if (!StringUtil.hasLength(waitTime)) {
					waitTime = "3";
				}
			}
		
			//make Imagefile
			SmartFile sf = new SmartFile(testImgDir + "/ImgIe" + id + ".png");
			
			// The file is created empty only when absent, so an existing reference image is never
			// overwritten.
			if (!sf.exists()) {
				sf.setContent("");
			}
			
			sf = new SmartFile(testImgDir + "/ImgChrome" + id + ".png");
					
			if (!sf.exists()) {
				sf.setContent("");
			}
			
			String baseUrl = props.getProperty("base.url");
			// Plain concatenation: base "B" and url "/x" give "B/x", so the slash must come from
			// one of them.
			url = baseUrl + url;
			
			//Select Unit
			String unitFunc = template;
			
			// REPLACE action
			unitFunc = StringUtil.replaceStr(unitFunc, "${id}", id); 
			unitFunc = StringUtil.replaceStr(unitFunc, "${title}", title); 
			unitFunc = StringUtil.replaceStr(unitFunc, "${url}", url); 
			unitFunc = StringUtil.replaceStr(unitFunc, "${wait}", waitTime);
			
			buf.append (unitFunc).append(NEWLINE);
			
			
		}
	}
	
	/**
	 * Returns null when the path is missing or not a directory (listFiles gives null) or has no
	 * subdirectories; otherwise returns the subdirectory with the greatest lastModified, and on a
	 * tie the first one listed is kept.
	 */
	private static File lastFileModified(String dir) {
	    File fl = new File(dir);
	    File[] files = fl.listFiles(new FileFilter() {          
	        public boolean accept(File file) {
	            return file.isDirectory();
	        }
	    });
	    if (files == null) {
	        return null;
	    }
	    long lastMod = Long.MIN_VALUE;
	    File choice = null;
	    for (File file : files) {
	        if (file.lastModified() > lastMod) {
	            choice = file;
	            lastMod = file.lastModified();
	        }
	    }
	    return choice;
	}
}
