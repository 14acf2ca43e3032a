package fenlevex.http;

import fenlevex.data.DataSet;

/**
 * A failed validation. The DataSet form holds one message row per failed rule, keyed by property,
 * and becomes the exception message.
 */
public class ValidationException extends Exception {
	private static final long serialVersionUID = 4128850215427703917L;

	public ValidationException(String message) {
		super(message);
	}

	public ValidationException(DataSet messages) {
		// String.valueOf turns a null DataSet into the message "null" rather than throwing.
		super(String.valueOf(messages));
	}
}
