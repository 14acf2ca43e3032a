/*
 * Tests the validation service defined in home/config.xml as coreview.validationService, and the
 * ApacheCommonValidation class itself. It covers validating a map of strings against a named form,
 * generating the JavaScript for several forms, and reloading a changed rule file. model turns
 * alternating key and value arguments into a map. The last test runs its own instance on a copy of
 * the rule files so that it can edit them.
 */
package coreview.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fenlevex.RunningApplication;
import fenlevex.CoreApplication;
import fenlevex.http.ValidationException;
import fenlevex.io.SmartFile;
import fenlevex.service.validation.DataValidationService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

public class ApacheCommonValidationTest {

	@ClassRule
	public static final RunningApplication APP = new RunningApplication("home/config.xml");

	private static DataValidationService shipped() {
		return (DataValidationService) CoreApplication.getInstance().getBean("coreview.validationService");
	}

	private static Map<String, String> model(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		// Example: model("name", "x") gives {name=x}; an odd count of arguments makes kv[i + 1]
		// throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	@Test
	public void validModelPassesAndEachFailedPropertyGetsItsMessage() throws Exception {
		shipped().validate("user", model("name", "Kim", "email", "kim@127.0.0.1"));
		try {
			// The name given is 15 characters, so it fails only max length, while the missing
			// email fails required; the message holds every failed property, but not name's
			// required rule, because name is present.
			shipped().validate("user", model("name", "Kim Minseo Park"));
			fail();
		} catch (ValidationException e) {
			String msg = e.getMessage();
			assertTrue(msg, msg.contains("Name must be at most 10 characters."));
			assertTrue(msg, msg.contains("E-mail is required."));
			assertFalse(msg, msg.contains("Name is required."));
		}
	}

	@Test
	public void generatesEachFormsRulesAndEachScriptOnce() {
		StringWriter out = new StringWriter();
		// Form names are separated by a comma; each form gets its own array of rules.
		shipped().generateJS("user,login", new PrintWriter(out));
		String js = out.toString();
		assertTrue(js, js.contains("validationFormJSON['user'] = \n[{name:\"name\",msg:\"Name is required.\",fn:\"validateRequired\",vars:{maxlength:\"10\"}},"
				+ "{name:\"name\",msg:\"Name must be at most 10 characters.\",fn:\"validateMaxLength\",vars:{maxlength:\"10\"}},"
				+ "{name:\"email\",msg:\"E-mail is required.\",fn:\"validateRequired\"}];"));
		assertTrue(js, js.contains("validationFormJSON['login'] = \n[{name:\"name\",msg:\"Name is required.\",fn:\"validateRequired\"}];"));
		// Splitting on a text that occurs once, and not at the very end, gives two parts, so
		// length - 1 counts its occurrences; the shared functions must be written once for both
		// forms.
		assertEquals(1, js.split("function validateRequired").length - 1);
		assertEquals(1, js.split("function validateMaxLength").length - 1);
	}

	@Test
	public void changedRuleFileIsReloaded() throws Exception {
		// A copy under target/validation lets the test edit user.xml without touching the files
		// under home.
		new SmartFile("home/web/form-validation/validator-rules.xml").copyTo("target/validation");
		SmartFile user = new SmartFile("target/validation/user.xml");
		user.setContent(new SmartFile("home/web/form-validation/user.xml").getContent());
		ApacheCommonValidation v = new ApacheCommonValidation();
		v.setRuleDir("target/validation");
		// The reload check runs every 2 seconds; the loop below waits up to 6 seconds (60 times
		// 100 ms), long enough for more than one check.
		v.setReloadCheckTimeSec(2);
		v.start();
		try {
			Map<String, String> noMail = model("name", "Kim");
			try {
				v.validate("user", noMail);
				fail();
			} catch (ValidationException e) {
			}
			// The pause lets the edit get a later modification time than the first write.
			Thread.sleep(50);
			// Dropping depends="required" from email makes a model without email valid, so a
			// passing validate shows the new rules were loaded.
			user.setContent(user.getContent().replace("property=\"email\" depends=\"required\"", "property=\"email\""));
			for (int i = 0; i < 60; i++) {
				Thread.sleep(100);
				try {
					v.validate("user", noMail);
					// return ends the test at the first passing validate; the finally still stops
					// the instance.
					return;
				} catch (ValidationException e) {
				}
			}
			fail("not reloaded");
		} finally {
			v.stop();
		}
	}
}
