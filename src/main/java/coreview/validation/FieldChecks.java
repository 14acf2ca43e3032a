package coreview.validation;

import org.apache.commons.validator.Field;
import org.apache.commons.validator.GenericValidator;
import org.apache.commons.validator.util.ValidatorUtils;

/**
 * The checks the shipped rule files name: each reads the field's property from the model
 * (a bean or a Map) and returns whether it passes.
 */
public class FieldChecks {

	public static boolean validateRequired(Object bean, Field field) {
		// A value of only whitespace fails as well as a missing one.
		return !GenericValidator.isBlankOrNull(ValidatorUtils.getValueAsString(bean, field.getProperty()));
	}

	/**
	 * An empty value passes; the limit is the field's var "maxlength".
	 */
	public static boolean validateMaxLength(Object bean, Field field) {
		String value = ValidatorUtils.getValueAsString(bean, field.getProperty());
		// Length counts UTF-16 chars. A field without a "maxlength" var, or with a non-number,
		// throws NumberFormatException once a value is present.
		return value == null || value.length() <= Integer.parseInt(field.getVarValue("maxlength"));
	}
}
