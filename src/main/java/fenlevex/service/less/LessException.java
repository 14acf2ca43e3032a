/*
 * Checked exception that carries a cause, with or without a message.
 */
package fenlevex.service.less;

public class LessException extends Exception {
	public LessException(Throwable cause) {
        super(cause);
    }

    public LessException(String message, Throwable cause) {
        super(message, cause);
    }
}
