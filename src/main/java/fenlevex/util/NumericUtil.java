package fenlevex.util;

import java.text.DecimalFormat;

/**
 * Number formatting.
 */
public class NumericUtil {

	/**
	 * Formats the number with a DecimalFormat pattern such as "#,##0.000".
	 */
	public static String format(double value, String pattern) {
		// DecimalFormat is not synchronized, so each call builds its own instance.
		return new DecimalFormat(pattern).format(value);
	}
}
