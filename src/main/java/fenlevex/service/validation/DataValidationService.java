package fenlevex.service.validation;

import fenlevex.http.ValidationException;

import java.io.PrintWriter;

/**
 * Validates a model against the rules of a named form, and prints those rules as JavaScript for
 * the browser.
 */
public interface DataValidationService {
	/**
	 * Throws ValidationException when the model breaks a rule of the form.
	 */
	public void validate(String formName, Object model) throws ValidationException;
	public void generateJS(String formName, PrintWriter pw);
}
