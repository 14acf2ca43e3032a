/*
 * Sends one mail per run with JavaMail. executeAll reads mail settings from properties and builds
 * a session and a MimeMessage held in fields. It then sets the sender, recipients, subject and
 * body, where the body may be loaded from a URL or file and filled with input values. Finally it
 * sends through a transport and puts result success into output. The private setters write to the
 * msg field, so they only work after executeAll has created it.
 */
package corelogic.adapter.mail;

import fenlevex.Configuration;
import fenlevex.CoreApplication;
import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;
import fenlevex.data.schema.Block;
import fenlevex.data.schema.Field;
import fenlevex.data.schema.IOSchema;
import fenlevex.data.schema.Processor;
import fenlevex.http.URLReader;
import fenlevex.io.SmartFile;
import fenlevex.log.Logger;
import fenlevex.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailProcessor
extends Processor {
	
	private final static String LOG_ID = "<l:MailProcessor> ";

	/**
	 * Per-run state shared with the helper methods below; each executeAll call replaces both.
	 */
	private Message msg = null;
	private Session session = null;
	
	protected void executeAll(DataSet input, DataSet output) throws Exception {
		Logger.info.println(LOG_ID + "send mail.");
		
		MailAuthenticator pwdAuth = null;
		Properties props = getProperties();
		
		// parseBoolean is true only for the text true in any letter case, so a missing or other
		// value turns debug and session reuse off.
		boolean sessionDebug =  Boolean.parseBoolean(getProperty("mail.debug", input));
		boolean sessionReuse  = Boolean.parseBoolean(getProperty("mail.session.reuse", input));
		String encoding = getProperty("mail.content.encoding", input);
		String protocol = getProperty("mail.transport.protocol", input);
		String host = getProperty("mail.smtp_host", input);
		String port = getProperty("mail.smtp.port", input);
		String authId =  getProperty("mail.auth.id", input);
		String authPwd = getProperty("mail.auth.pwd", input);
		
		// Defaults are EUC-KR for subject, address names and body, and smtp for the protocol. The
		// protocol name also forms the property keys below, for example mail.smtp.auth and
		// mail.smtp.port.
		if (encoding == null || encoding.length()==0)
			encoding = "EUC-KR";
		
		if (protocol == null || protocol.length()==0)
			protocol = "smtp";
		
		// Authentication is used only when both id and password have length. The authenticator
		// then goes to the session, its user name becomes mail.smtp.submitter, and
		// mail.<protocol>.auth is set to true.
		if(StringUtil.hasLength(authId) && StringUtil.hasLength(authPwd)) {
			pwdAuth = new MailAuthenticator(authId, authPwd);
			props.setProperty("mail.smtp.submitter", pwdAuth.getPasswordAuthentication().getUserName());
			props.put("mail."+protocol+".auth", "true");
		}
		
		if(StringUtil.hasLength(port)) {
			props.put("mail."+protocol+".port", port);
		}
		
		// Host lookup order is mail.smtp_host, then mail.smtp.host, then mail.host, and the first
		// non-empty value wins.
		if (host==null || host.length()==0) {
			host = getProperty("mail.smtp.host", input);
		}
		if (host==null || host.length()==0) {
			host = getProperty("mail.host", input);
		}
		
		props.put("mail.host", host);
		props.put("mail.transport.protocol", protocol);

		// Session.getDefaultInstance keeps one process-wide session built from the first call's
		// properties, so later reusing runs get that same session and their own host, port and
		// auth settings are not applied.
		if (sessionReuse) {
			session = Session.getDefaultInstance(props, pwdAuth);
		} else {
			session = Session.getInstance(props, pwdAuth);
		}
		
		session.setDebug(sessionDebug);

		msg = new MimeMessage(session);
		msg.setSentDate(new Date());

		// An empty or null from_name gives a bare sender address.
		setFrom(input.getText("from_email"), input.getText("from_name"), encoding);
		
		
		// recipient
		if (getRecipientCount(input)==1) {
			setRecipient(getRecipientEmails(input).getText("recipient_email"), getRecipientNames(input).getText("recipient_name"), encoding);
		} else {
			InternetAddress[] users = getArrayRecipient(input);
			setRecipient(users);
		}
		
		setSubject(input.getText("subject"), encoding);
		
		// set content
		String content = input.getText("content");
		String htmlFilepath	= input.getText("htmlFilepath");
		
		// A non-blank htmlFilepath replaces the content field. The path first has a ${name}
		// placeholder expanded, then is read as a URL if it begins with http:, otherwise as a
		// file.
		if(StringUtil.hasText(htmlFilepath)) {
			htmlFilepath	= getValue(htmlFilepath);
			
			if(htmlFilepath.indexOf("http:") == 0) {
				URLReader urlReader = new URLReader(htmlFilepath);
				content = urlReader.getContent();
			}else {
				SmartFile sf = null;
				String enc = input.getText("htmlEncoding");
				// The file encoding comes from htmlEncoding in the input, or else from the
				// configuration's target encoding.
				if(!StringUtil.hasText(enc)) {
					enc = Configuration.getInstance().getTargetEncoding();
				}

				sf = new SmartFile(htmlFilepath);
				sf.setEncoding(enc);
				
				// A missing file stops the run with ResourceException before anything is sent.
				if( !sf.exists() ) {            
					throw new ResourceException(htmlFilepath + " file not exist");                         
				}                       
				
				content = sf.getContent();
			}
			
			IOSchema schema = input.getIOSchema();
			Block[] blocks  = schema.getInputBlocks();
			// Each input field name in braces is replaced by that field's input text, for example
			// {user} in the template becomes the input's user value. This substitution runs only
			// on template content, not on the plain content field.
			for(Block block : blocks) {
				Field[] fields = block.getFields();
				for(Field field : fields) {
					String keyName = field.getName();
					content = StringUtil.replaceStr(content, "{"+keyName+"}", input.getText(keyName));
				}
			}
		}
		
		// The type field selects the body. html in any letter case sets text/html with the mail
		// encoding as charset, and any other value sets plain text.
		if(input.getText("type").toLowerCase().equals("html")) {
			setHtmlContent(content, encoding);
		} else {
			setTextContent(content, encoding);
		}

		// send mail
		Transport transport = session.getTransport(protocol);
		transport.connect();
		try {
			transport.sendMessage(msg, msg.getAllRecipients());
		} finally {
			transport.close();   
		}
		
		output.put("result", "success");
		Logger.info.println(LOG_ID + "send mail complete");
	}                                                                               

	/**
	 * Expands only the first ${name} found. The name is looked up as an application attribute and,
	 * if non-empty, substituted through replaceStr, for example ${home}/mail.html with home set to
	 * /app gives /app/mail.html. An unset attribute leaves the text unchanged.
	 */
	private String getValue(String txt){
		String val = txt; 
		
		int p = txt.indexOf("${");
		if(p >= 0){
			int e = txt.indexOf("}",p);
			if(e > 0){
				String propertyName = txt.substring(p+2,e);
				String value = CoreApplication.getInstance().getAttributeText(propertyName);
				if(StringUtil.hasLength(value))
					val = StringUtil.replaceStr(txt, "${"+propertyName+"}", value);
			}
		}
		
		return val; 
	}

	private void setFrom(String address) throws AddressException, MessagingException {
		InternetAddress user = new InternetAddress(address);
		msg.setFrom(user);
	}
	
	/**
	 * A non-empty personal name is encoded with the given charset; otherwise the bare-address
	 * overload is used.
	 */
	private void setFrom(String address, String personal, String encoding)
	throws AddressException, UnsupportedEncodingException, MessagingException {
		InternetAddress user;
		
		Logger.debug.println(LOG_ID + "from mail : " + address);
		Logger.debug.println(LOG_ID + "from name : " + personal); 
		
		if (	personal != null && 
				!personal.equals("")) {
			user = new InternetAddress(address, personal, encoding);
			msg.setFrom(user);
		} else {
			setFrom(address);
		}
	}
	
	private void setRecipient(String recipient)
	throws AddressException, MessagingException {
		InternetAddress users[] = {new InternetAddress(recipient)};
		msg.setRecipients(Message.RecipientType.TO, users);
	}
	
	/**
	 * Same rule as setFrom, for a single TO recipient. setRecipients replaces any TO list already
	 * set rather than appending to it.
	 */
	private void setRecipient(String address, String personal, String encoding)
	throws AddressException, UnsupportedEncodingException, MessagingException {
		InternetAddress[] users;
		
		Logger.debug.println(LOG_ID + "to mail : " + address);
		Logger.debug.println(LOG_ID + "to name : " + personal);
		
		if (	personal != null && 
				!personal.equals("")) {
			users = new InternetAddress[]{
					new InternetAddress(address, personal, encoding)};
			msg.setRecipients(Message.RecipientType.TO, users);
		} else {
			setRecipient(address);
		}
	}
	
	/**
	 * Checked exceptions are logged, then rethrown wrapped, so this overload declares none.
	 */
	private void setRecipient(InternetAddress[] users) {
		try {
			msg.setRecipients(Message.RecipientType.TO, users);
		} catch (Exception e) {
			Logger.err.println(LOG_ID + "setRecipient error", e);
			throw new ResourceException(e);
		}
	}
	
	private void setSubject(String subject, String encoding)
	throws MessagingException {
	    ((MimeMessage) msg).setSubject(subject, encoding);
	}
	
	private void setHtmlContent(String content, String encoding)
	throws MessagingException {
	    ((MimeMessage) msg).setContent(content, "text/html; charset=" + encoding);
	}
	
	private void setTextContent(String content, String encoding)
	throws MessagingException {
	    ((MimeMessage) msg).setText(content, encoding);
	}

	/**
	 * Counts to_email entries that are not empty strings. The helpers below use the same filter,
	 * so their indexes refer to the filtered list.
	 */
	private int getRecipientCount(DataSet input) {
		int count = 0;
		for (int i=0; i<input.getCount("to_email"); i++) {
			if(	!input.getText("to_email", i).equals("")) {
				count++;
			}
		}
		return count;
	}
	
	private DataSet getRecipientEmails(DataSet input) {
		DataSet emails = new DataSet();
		for (int i=0; i<input.getCount("to_email"); i++) {
			if(!input.getText("to_email", i).equals("")) {
				emails.add("recipient_email", input.getText("to_email", i));
			}
		}
		return emails;
	}
	
	/**
	 * Names are collected at the same filtered positions as the emails, with an empty string where
	 * to_name is empty. For example, to_email [a, '', b] with to_name [A, X, ''] gives emails [a,
	 * b] and names [A, ''].
	 */
	private DataSet getRecipientNames(DataSet input) {
		DataSet names = new DataSet();
		for (int i=0; i<input.getCount("to_email"); i++) {
			if(!input.getText("to_email", i).equals("")) {
				if(!input.getText("to_name", i).equals("")) {
					names.add("recipient_name", input.getText("to_name", i));
				} else {
					names.add("recipient_name", "");
				}
			}
		}
		return names;
	}
	
	/**
	 * Pairs the filtered emails and names by index. An empty name gives a bare address; otherwise
	 * the name is encoded with the configuration's target encoding, not the mail encoding. Any
	 * address error is logged and rethrown as ResourceException.
	 */
	private InternetAddress[] getArrayRecipient(DataSet input) {
		InternetAddress[] users;
		users = new InternetAddress[getRecipientCount(input)];
		DataSet emails = getRecipientEmails(input);
		DataSet names = getRecipientNames(input);
		try {
			for (int i=0; i<users.length; i++) {
				if (names.getText("recipient_name", i).equals("")) {
					users[i] = new InternetAddress(emails.getText("recipient_email", i));
				} else {
					users[i] = new InternetAddress(emails.getText("recipient_email", i), 
							names.getText("recipient_name", i), Configuration.getInstance().getTargetEncoding());
				}
			}
		} catch (Exception e) {
			Logger.err.println(LOG_ID + "getArrayRecipient error", e);
			throw new ResourceException(e);
		}
		return users;
	}

	/**
	 * Builds one PasswordAuthentication at construction and returns that same object on every
	 * request. executeAll also calls it directly to read the user name for mail.smtp.submitter.
	 */
	private class MailAuthenticator
	extends Authenticator {

		private PasswordAuthentication authentication;

		public MailAuthenticator(String username, String password) {
			authentication = new PasswordAuthentication(username, password);
		}

		protected PasswordAuthentication getPasswordAuthentication() {
			return authentication;
		}
	}

}
