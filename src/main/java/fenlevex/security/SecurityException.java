package fenlevex.security;

/**
 * Failure of a WebSecurityManager operation.
 */
public class SecurityException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Shares its simple name with java.lang.SecurityException, so other packages must import this
	 * one explicitly.
	 */
	public SecurityException(String message) {
		super(message);
	}
}
