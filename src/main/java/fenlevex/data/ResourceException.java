package fenlevex.data;

/**
 * Failure of a resource adapter or of a BLD execution. Unchecked, so adapters can let it out of
 * methods that declare only I/O or XML exceptions.
 */
public class ResourceException extends RuntimeException {

	private static final long serialVersionUID = 4416735040245829401L;

	public ResourceException(String msg) {
		super(msg);
	}

	/**
	 * Wraps a checked cause, such as a failed BLD parse, keeping it as the cause.
	 */
	public ResourceException(Throwable cause) {
		super(cause);
	}
}
