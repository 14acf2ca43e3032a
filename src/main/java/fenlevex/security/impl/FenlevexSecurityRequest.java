/*
 * Wraps a servlet request so that parameters, parameter names, headers, header names, cookies, the
 * requested session id and the request URL pass through the ESAPI validator before the application
 * reads them. Setting the attribute named by SKIP_CHECK_XSS on this wrapper turns validation off
 * for the wrapper's remaining life, apart from the session id, and parameter names matching
 * skipParamNamePattern skip value checks in getParameter and getParameterValues. On failure,
 * single parameter lookups throw a RuntimeException, map, name, header-list and cookie lookups
 * drop the bad entry, and getHeader, the session id and the URL yield an empty string.
 * getQueryString, getPathInfo and getRequestURI read the wrapped request without checks.
 */
package fenlevex.security.impl;

import fenlevex.log.Logger;
import fenlevex.util.StringUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Validator;
import org.owasp.esapi.errors.ValidationException;

public class FenlevexSecurityRequest extends HttpServletRequestWrapper
		implements HttpServletRequest {

	/**
	 * Length limit for every parameter value check, in characters.
	 */
	private int defaultMaxLength = 500000;
	private Validator validator;
	private HttpServletRequest request;
	/**
	 * Matched with find(), so it can match anywhere in a name: pattern "content" skips
	 * "contentBody" as well as "content".
	 */
	private Pattern skipParamNamePattern;

	public static final String SKIP_CHECK_XSS = "__CF:CHK_XSS";
	/**
	 * Only setAttribute sets this flag, and nothing clears it.
	 */
	private boolean isSkip = false;
	
	public FenlevexSecurityRequest(HttpServletRequest request, Pattern skipParamNamePattern) {
		super(request);
		validator = ESAPI.validator();
		this.request = request;
		this.skipParamNamePattern = skipParamNamePattern;
	}

	public void setAttribute(String name, Object o) {
		// The marker attribute is not stored on the wrapped request; it only flips isSkip.
		if ( SKIP_CHECK_XSS.equals(name) ) {
			isSkip = true;
		} else {
			super.setAttribute(name, o);
		}
	}

	public String getParameter(String name) {
		String orig = super.getParameter(name);
		if ( isSkip ) {
			return orig;
		}
		if ((skipParamNamePattern != null)
				&& (skipParamNamePattern.matcher(name).find() == true)) {
			return orig;
		}
		try {
			// Values without text are returned without validation.
			if ( !StringUtil.hasText(orig) ) {
				return orig;
			}
			// Rule "HTTPParameterValue", limit 500000 characters, null not allowed, no
			// canonicalization.
			return validator.getValidInput("HTTP parameter [" + name
					+ "] value:" + orig, orig, "HTTPParameterValue",
					this.defaultMaxLength, false, false);
		} catch (ValidationException ve) {
			Logger.warn.println("ValidationException[getParameter] " + name
					+ "=[" + orig + "]");
			// A rejected value aborts the caller instead of returning a cleaned value.
			throw new RuntimeException(ve);
		}
	}

	@Override
	public RequestDispatcher getRequestDispatcher(String path) {
		return super.getRequestDispatcher(path);
	}

	public String getQueryString() {
		return request.getQueryString();
	}

	@Override
	public String getPathInfo() {
		return request.getPathInfo();
	}

	public Map getParameterMap() {

		// Retrieve the original parameter Map
		Map<String,String[]> map = super.getParameterMap();

		if ( isSkip ) {
			return map;
		}

		// Entries are keyed by the validated name, and an entry is left out entirely when its name
		// or any one of its values fails; the skip name pattern is not consulted here.
		Map<String,String[]> cleanMap = new HashMap<String,String[]>();
		Iterator iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry e = (Map.Entry) iterator.next();
			String name = (String) e.getKey();
			String[] value;
			String chkVal = null;
			try {
				String cleanName = validator.getValidInput(
						"HTTP parameter name: " + name, name,
						"HTTPParameterName", 100, false, false);
				value = (String[]) e.getValue();
				String cleanValues[] = new String[value.length];
				for (int j = 0; j < value.length; j++) {
					chkVal = value[j];
					if (StringUtil.hasLength(chkVal)) {
						String cleanValue = validator.getValidInput(
								"HTTP parameter [" + name + "] value: " + chkVal,
								chkVal, "HTTPParameterValue",
								this.defaultMaxLength, false, false);
						cleanValues[j] = cleanValue;
					} else {
						// Null and empty values are copied without checks.
						cleanValues[j] = chkVal;
					}
				}
				cleanMap.put(cleanName, cleanValues);
			} catch (ValidationException ve) {
				Logger.warn.println("ValidationException[getParameterMap] "
						+ name + "=(" + chkVal + ")");
			}
		}
		return cleanMap;
	}

	public Enumeration getParameterNames() {
		Vector v = new Vector();
		Enumeration en = super.getParameterNames();
		while (en.hasMoreElements()) {
			String name = (String) en.nextElement();

			if ( isSkip ) {
				v.add(name);
				continue;
			}
			
			try {
				String clean = validator.getValidInput(
						"HTTP parameter name: " + name, name,
						"HTTPParameterName", 150, false, false);
				v.add(clean);
			} catch (ValidationException e) {
				Logger.warn.println("ValidationException[getParameterNames] "
						+ name);
			}
		}
		return v.elements();
	}

	public String[] getParameterValues(String name) {

		String[] values = super.getParameterValues(name);
		
		if ( isSkip ) {
			return values;
		}

		if (values == null) {
			return null;
		}
		if ((skipParamNamePattern != null)
				&& (skipParamNamePattern.matcher(name).find() == true)) {
			return values;
		}

		List<String> newValues = new ArrayList<String>();
		for (String value : values) {
			try {
				// Empty strings are kept as they are; every other value is validated.
				if (value != null && value.equals("")) {
					newValues.add("");
				} else {
					String cleanValue = validator.getValidInput(
							"HTTP parameter [" + name + "] value: " + value,
							value, "HTTPParameterValue", this.defaultMaxLength,
							false, false);
					newValues.add(cleanValue);
				}
			} catch (ValidationException e) {
				Logger.warn.println("ValidationException[getParameterValues] "
						+ name + "=[" + value + "]");
				// A single bad value fails the whole call.
				throw new RuntimeException(e);
			}
		}
		return newValues.toArray(new String[newValues.size()]);
	}

	public boolean isSecure() {
		return super.isSecure();
	}

	public String getHeader(String name) {
		String value = super.getHeader(name);
		
		if ( isSkip ) {
			return value;
		}
		
		String lowerNm = name.toLowerCase();
		// Referer and Cookie headers, matched without case, are returned unchecked.
		if (lowerNm.equals("referer") || lowerNm.equals("cookie")) {
			return value;
		}
		String clean = "";
		try {
			// Limit 1000 characters, null allowed; on failure the empty string set above is
			// returned.
			clean = validator.getValidInput("HTTP header value: " + value,
					value, "HTTPHeaderValue", 1000, true, false);
		} catch (ValidationException e) {
			Logger.warn.println("ValidationException[getHeader] " + name + "="
					+ value);
		}
		return clean;
	}

	public Cookie[] getCookies() {
		Cookie[] cookies = super.getCookies();

		if ( isSkip ) {
			return cookies;
		}
		
		if (cookies == null) {
			// While validating, a request without cookies yields an empty array rather than null;
			// in skip mode null is passed through.
			return new Cookie[0];
		}
		List newCookies = new ArrayList();
		for (Cookie c:cookies) {
			try {
				String name = validator.getValidInput(
						"Cookie name: " + c.getName(), c.getName(),
						"HTTPCookieName", 150, true, false);
				if (name != null) {
					String value = validator.getValidInput(
							"Cookie value: " + c.getValue(), c.getValue(),
							"HTTPCookieValue", 1000, true, false);
					int maxAge = c.getMaxAge();
					String domain = c.getDomain();
					String path = c.getPath();
					// Only name, value, max age, domain and path are copied to the rebuilt cookie;
					// any other cookie attributes are not carried over.
					Cookie n = new Cookie(name, value);
					n.setMaxAge(maxAge);
					if (domain != null) {
						// A domain or path that fails validation drops the whole cookie.
						n.setDomain(validator.getValidInput("Cookie domain: "+domain, domain, "HTTPHeaderValue", 200, false, false));
					}
					if (path != null) {
						n.setPath(validator.getValidInput("Cookie path: "+path, path, "HTTPHeaderValue", 200, false, false));
					}
					newCookies.add(n);
				}
			} catch (ValidationException e) {
				Logger.warn.println("Skipping bad cookie: " + c.getName() + "=" + c.getValue(), e);
			}
		}
		return (Cookie[]) newCookies.toArray(new Cookie[newCookies.size()]);
	}

	public Enumeration getHeaderNames() {
		Vector v = new Vector();
		Enumeration en = super.getHeaderNames();
		while (en.hasMoreElements()) {
			try {
				String name = (String) en.nextElement();
				
				if ( isSkip ) {
					v.add(name);
					continue;
				}
				
				String clean = validator.getValidInput(
						"HTTP header name: " + name, name, "HTTPHeaderName",
						150, false, false);
				v.add(clean);
			} catch (ValidationException e) {
				Logger.warn.println("ValidationException[getHeaderNames]", e);
			}
		}
		return v.elements();
	}

	public Enumeration getHeaders(String name) {
		Vector v = new Vector();
		Enumeration en = super.getHeaders(name);
		while (en.hasMoreElements()) {
			try {
				String value = (String) en.nextElement();
				
				if ( isSkip ) {
					v.add(value);
					continue;
				}
				
				// Values here are limited to 150 characters, against 1000 in getHeader, so a
				// 500-character value is returned by getHeader but dropped from this list.
				String clean = validator.getValidInput("HTTP header value ("
						+ name + "): " + value, value, "HTTPHeaderValue", 150,
						true, false);
				v.add(clean);
			} catch (ValidationException e) {
				Logger.warn.println("ValidationException[getHeaders] " + name);
			}
		}
		return v.elements();
	}

	public String getRequestedSessionId() {
		String id = super.getRequestedSessionId();
		String clean = "";
		try {
			// Validated even in skip mode, limited to 50 characters; on failure an empty string is
			// returned.
			clean = validator.getValidInput("Requested cookie: " + id, id,
					"HTTPJSESSIONID", 50, false, false);
		} catch (ValidationException e) {
			Logger.warn
					.println("ValidationException[getRequestedSessionId]", e);
		}
		return clean;
	}

	public String getRequestURI() {
		return request.getRequestURI();
	}

	public StringBuffer getRequestURL() {
		String url = request.getRequestURL().toString();
		String clean = "";
		try {
			
			if ( isSkip ) {
				clean = url;
			} else {
				// Limited to 2000 characters; on failure an empty StringBuffer is returned.
				clean = validator.getValidInput("HTTP URL: " + url, url,"HTTPURL", 2000, false, false);
			}

		} catch (ValidationException e) {
			Logger.warn.println("ValidationException[getRequestURL]", e);
		}
		return new StringBuffer(clean);
	}

}
