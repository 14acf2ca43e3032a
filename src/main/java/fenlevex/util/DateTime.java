package fenlevex.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date and time formatting with SimpleDateFormat patterns.
 */
public class DateTime {

	/**
	 * The current time in the pattern, for example "yyyyMMdd" or "HH:mm:ss".
	 */
	public static String getFormatString(String pattern) {
		return getString(System.currentTimeMillis(), pattern);
	}

	/**
	 * The given epoch milliseconds in the pattern.
	 */
	public static String getString(long time, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	/**
	 * The current time as "yyyy-MM-dd HH:mm:ss.SSS".
	 */
	public static String getTimeStampString() {
		return getFormatString("yyyy-MM-dd HH:mm:ss.SSS");
	}

	/**
	 * Parses the text in the pattern into epoch milliseconds; text that does not match throws
	 * IllegalArgumentException.
	 */
	public static long getTime(String text, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(text).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException("'" + text + "' does not match " + pattern, e);
		}
	}
}
