/*
 * Guards framework admin pages. authorize lets local loopback requests straight through, then
 * refuses clients outside the allowed IP list when one is configured, and then handles logout,
 * login form submission and the check for an admin id kept in the session attribute
 * "fenlevex.adminId". Stored passwords come from the service named by authorizeBldName or, when
 * that name is null, from userinfoMap. processLoginPage writes the form that posts adminId,
 * adminPwd and redirect back to the same URL, which authorize reads on the next request. A false
 * result tells the caller to stop; on the login paths a redirect or the login page has already
 * been written.
 */
package fenlevex.security.impl;

import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.log.Logger;
import fenlevex.security.AbstractWebAuthorizer;
import fenlevex.util.CollectionFactory;
import fenlevex.util.SecurityUtil;
import fenlevex.util.StringUtil;
import fenlevex.util.URLUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DefaultFrameworkAdminAuthorizer extends AbstractWebAuthorizer {

	private String authorizeBldName;
	/**
	 * Maps admin id to stored password, which may be plain text or a SecurityUtil digest, since
	 * both are compared at login.
	 */
	private Map<String, String> userinfoMap = CollectionFactory.getDefaultMap();
	/**
	 * Keys are exact IP addresses or prefixes ending in "*"; values are never read. An empty map
	 * turns IP filtering off.
	 */
	private Map<String, String> allowedIpMap = CollectionFactory
			.getDefaultMap();

	public void setUserinfoMap(Map<String, String> userinfoMap) {
		this.userinfoMap = userinfoMap;
	}

	public void setAllowedIpMap(Map<String, String> allowedIpMap) {
		this.allowedIpMap = allowedIpMap;
	}

	public void setAuthorizeBldName(String authorizeBldName) {
		this.authorizeBldName = authorizeBldName;
	}

	public boolean authorize(HttpServletRequest req, HttpServletResponse resp, Object extraValue) throws java.io.IOException {
		String fullUrl = req.getRequestURL().toString();
		if ( ((fullUrl).indexOf("http://localhost")) == 0 && isLoopbackClient(req) ) {
			return true;
		}
		if (allowedIpMap.size() > 0) {
			InetAddress address = InetAddress.getLocalHost();
			String accessIp = req.getRemoteAddr();
			String serverIp = address.getHostAddress();
			boolean isAllowedIp = false;
			if (allowedIpMap.containsKey(accessIp)) {
				isAllowedIp = true;
			}
			Iterator iter = allowedIpMap.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				if (key.indexOf("*") > -1) {
					key = key.substring(0, key.indexOf("*"));
					if (accessIp.startsWith(key)) {
						isAllowedIp = true;
					}
				}
			}
			// A client using the server's own address is allowed even if it is not listed.
			if (!isAllowedIp && !serverIp.equals(accessIp)) {
				Logger.info
						.println("<l:BaseCommandAuthorizer> IP[" + accessIp
								+ "] is not allowed to access");
				return false;
			}
		}
		HttpSession session = req.getSession();
		String adminId = (String) session.getAttribute("fenlevex.adminId");
		String reqAdminId = req.getParameter("adminId");
		// The redirect target is the Referer header, or the "redirect" parameter when Referer is
		// empty; a target on another server is replaced by the current request URI.
		String redirectUrl = req.getHeader("Referer");
		if (!StringUtil.hasText(redirectUrl)) {
			redirectUrl = req.getParameter("redirect");
		}
		if (redirectUrl != null && !isLocalUrl(req, redirectUrl)) {
			redirectUrl = req.getRequestURI();
		}
		String logout = req.getParameter("logout");
		if ("true".equals(logout)) {
			session.removeAttribute("fenlevex.adminId");
			session.invalidate();
		}
		// A login attempt needs both an adminId parameter and a redirect target; otherwise only
		// the session is checked.
		if (reqAdminId != null && redirectUrl != null) {
			String pwd = null;
			if (authorizeBldName != null) {
				InteractionBean interact = new InteractionBean();
				DataSet input = new DataSet();
				input.put("adminId", reqAdminId);
				// The named service receives adminId as input, and a password is taken only when
				// its output has at least one "adminPwd" value.
				DataSet output = interact.execute(authorizeBldName, input);
				if (output.getCount("adminPwd") > 0)
					pwd = output.getText("adminPwd");
			} else {
				pwd = userinfoMap.get(reqAdminId);
			}
			String userPwd = req.getParameter("adminPwd");
			// Accepts either an exact match or a match of the submitted password's digest.
			if (pwd != null && ((pwd.equals(userPwd)) || (SecurityUtil.digest(userPwd).equals(pwd)))) {
				// the login gets a new session, so an id handed out before it gains no rights
				session.invalidate();
				// The admin id is stored only on the freshly created session.
				session = req.getSession(true);
				session.setAttribute("fenlevex.adminId", reqAdminId);
				// Appends a random number so each redirect URL differs: "/admin" becomes
				// "/admin?0.42...", "/admin?x=1" becomes "/admin?x=1&0.42...".
				resp.sendRedirect(redirectUrl + (redirectUrl.indexOf('?') < 0 ? "?" : "&") + Math.random());
				Logger.info
						.println("<l:BaseCommandAuthorizer> <LOGIN_OK> "
								+ "id:" + reqAdminId + " ip:"
								+ req.getRemoteAddr() + " " + redirectUrl);
				return false;
			}
			// A failed login drops the session and shows the form again with the same redirect
			// target.
			session.invalidate();
			Logger.info.println("<l:BaseCommandAuthorizer> <LOGIN_FAIL> "
					+ "id:" + reqAdminId + " ip:" + req.getRemoteAddr());
			processLoginPage(req, resp, redirectUrl);
			return false;
		}
		if (adminId == null) {
			// The full current URL becomes the target, so a successful login returns here.
			redirectUrl = URLUtil.getFullUrl(req).toString();
			processLoginPage(req, resp, redirectUrl);
			return false;
		}
		return true;
	}

	protected void processLoginPage(HttpServletRequest request,	HttpServletResponse resp, String redirectUrl) throws java.io.IOException {
		// The form is sent with status 403.
		resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
		resp.setContentType("text/html");
		PrintWriter w = resp.getWriter();
		w.println("<html>");
		w.println("<head>");
		w.println("<title>fenleVex5 authentication</title>");
		w.println("<style>");
		w.println("body{background-color:#383838;font-family: Consolas,Arial,Helvetica,FreeSans,sans-serif;align:center;padding:0px 300px;}");
		w.println("form { height:200px; border:1px solid #eee;margin:200px auto;width:500px;border-radius: 7px;");
		w.println("box-shadow:10px 10px 10px #002 ; ");
		w.println("filter:progid:DXImageTransform.Microsoft.Shadow(color=black,direction=135, strength=10);");
		w.println("background-color:#eee}");
		w.println("legend, fieldset { border:0px solid #eee;text-align:center;}");
		w.println("</style>");
		w.println("</head>");
		w.println("<body align='center'>");
		w.println(" <form action='' method='post'>");
		w.println(" <fieldset>");
		w.println(" <legend>fenleVex5 authentication</legend>");
		w.println("<br/><br/><br/>");
		// The redirect value comes from a header or parameter, so it is escaped before going into
		// the single-quoted attribute.
		w.println("<input type='hidden' name='redirect' value='" + escapeAttribute(redirectUrl)
				+ "'/>");
		w.println(" <dl>");
		w.println(" <dt><lable>username</label> <input type='text' name='adminId' value='' />");
		w.println(" </dt>");
		w.println(" <dt><label>password</label> <input type='password' name='adminPwd' value='' />");
		w.println(" </dt>");
		w.println(" </dl>");
		w.println(" <input type='submit' name='submit' value='LOGIN' />");
		w.println(" </fieldset>");
		w.println(" </form>");
		w.println("</body>");
		w.println("</html>");
	}

	// Returns whether the connecting client address is a loopback address
	private static boolean isLoopbackClient(HttpServletRequest req) {
		String remoteAddr = req.getRemoteAddr();
		// A missing or blank remote address counts as not loopback.
		if (!StringUtil.hasText(remoteAddr)) {
			return false;
		}
		try {
			return InetAddress.getByName(remoteAddr).isLoopbackAddress();
		} catch (IOException e) {
			// An address that cannot be resolved counts as not loopback.
			return false;
		}
	}

	// Returns whether a redirect target stays on this server: a path without scheme and host, or
	// the scheme and host of the request itself
	private static boolean isLocalUrl(HttpServletRequest req, String url) {
		try {
			URI target = new URI(url);
			URI self = new URI(req.getRequestURL().toString());
			// A path such as "/admin/page" has neither scheme nor authority and is local;
			// "//other.host/x" has an authority and goes on to the comparison.
			if (target.getScheme() == null && target.getRawAuthority() == null) {
				return true;
			}
			return self.getScheme().equalsIgnoreCase(target.getScheme())
					&& self.getRawAuthority().equalsIgnoreCase(target.getRawAuthority());
		} catch (URISyntaxException e) {
			// An unparseable target is treated as not local, so the caller replaces it.
			return false;
		}
	}

	// Escapes a value so it can be written safely inside a quoted HTML attribute
	private static String escapeAttribute(String value) {
		if (value == null) {
			return null;
		}
		// Each of the five characters &, <, >, " and ' becomes an entity, and all others are
		// copied: "a'b" becomes "a&#39;b".
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			switch (ch) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(ch);
			}
		}
		return sb.toString();
	}
}
