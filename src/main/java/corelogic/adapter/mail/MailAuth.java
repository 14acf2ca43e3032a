/*
 * Authenticator that answers each JavaMail password request with the user name and password passed
 * to its constructor, building a new PasswordAuthentication per call.
 */
package corelogic.adapter.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class MailAuth extends Authenticator {
	
	private String id=null;
	private String pwd=null;
	
	protected MailAuth (String id, String pwd) {
	    this.id = id;
	    this.pwd = pwd;
	}


	protected PasswordAuthentication  getPasswordAuthentication() {
	    return new PasswordAuthentication (id, pwd);
	}
		
}
