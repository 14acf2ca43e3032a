package corelogic.adapter.mail;

import static org.junit.Assert.*;

import corelogic.adapter.NetAdapterTestBase;
import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MailAdapterTest extends NetAdapterTestBase {

	private static GreenMail smtp;

	@BeforeClass
	public static void startPeer() {
		smtp = new GreenMail(new ServerSetup(18935, "127.0.0.1", "smtp"));
		// This is the account that SMTP AUTH checks in htmlTemplateMailWithSmtpAuth.
		smtp.setUser("kim@test.local", "kim", "secret");
		smtp.start();
	}

	@AfterClass
	public static void stopPeer() {
		smtp.stop();
	}

	@Before
	public void clear() throws Exception {
		smtp.purgeEmailFromAllMailboxes();
	}

	private static String personal(javax.mail.Address a) {
		// Returns the display name of an address; the cast holds for the internet addresses these
		// messages carry.
		return ((InternetAddress) a).getPersonal();
	}

	@Test
	public void textMailToSeveralRecipients() throws Exception {
		DataSet in = new DataSet();
		in.add("to_email", "kim@test.local");
		in.add("to_name", "Kim");
		in.add("to_email", "lee@test.local");
		in.add("to_name", "Lee");
		DataSet out = run("mail/send", in, "from_email", "admin@test.local", "from_name", "관리자", "subject", "s", "content", "hello");
		assertEquals("success", out.getText("result"));
		MimeMessage[] msgs = smtp.getReceivedMessages();
		// GreenMail keeps one copy per recipient mailbox, so 2 means one message sent to both
		// rows, which its recipient list of Kim and Lee confirms.
		assertEquals(2, msgs.length);
		// The non-ASCII sender name has to survive header encoding.
		assertEquals("관리자", personal(msgs[0].getFrom()[0]));
		assertEquals("Lee", personal(msgs[0].getAllRecipients()[1]));
		assertEquals("hello", msgs[0].getContent());
	}

	@Test
	public void singleFilledRecipientAfterAnEmptyRow() throws Exception {
		DataSet in = new DataSet();
		in.add("to_email", "");
		in.add("to_email", "lee@test.local");
		run("mail/send", in, "from_email", "admin@test.local", "subject", "s", "content", "hi");
		assertEquals("lee@test.local", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
	}

	@Test
	public void htmlTemplateMailWithSmtpAuth() throws Exception {
		DataSet in = new DataSet();
		in.setProperty("mail.auth.id", "kim");
		in.setProperty("mail.auth.pwd", "secret");
		// htmlFilepath carries a placeholder for the config home, and the name field fills the
		// template, giving "<p>Hello Kim</p>".
		run("mail/send", in, "from_email", "admin@test.local", "to_email", "kim@test.local", "to_name", "Kim", "subject", "s",
				"type", "html", "htmlFilepath", "${FENLEVEX_CONFIG_HOME}/bld/mail/notice.html", "name", "Kim");
		MimeMessage msg = smtp.getReceivedMessages()[0];
		assertTrue(msg.getContentType().startsWith("text/html"));
		assertEquals("<p>Hello Kim</p>", msg.getContent());
		assertEquals("Kim", personal(msg.getAllRecipients()[0]));
		in.setProperty("mail.auth.pwd", "wrong");
		try {
			run("mail/send", in);
			fail();
		} catch (ResourceException e) {
			// The failed send must not add a second message.
			assertEquals(1, smtp.getReceivedMessages().length);
		}
	}
}
