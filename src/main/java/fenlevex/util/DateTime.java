package fenlevex.util;

import java.text.ParsePosition;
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
		// A new SimpleDateFormat per call, since it is not thread-safe. It uses the default time
		// zone and locale.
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
	 * IllegalArgumentException, as do out-of-range fields (a 13th month) and trailing text.
	 */
	public static long getTime(String text, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		// Non-lenient, so month 13 is rejected rather than rolled into the next year.
		format.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date date = format.parse(text, pos);
		// parse stops without throwing at the first unparsed character. The index check rejects
		// trailing text, e.g. "12:30x" with "HH:mm".
		if (date == null || pos.getIndex() != text.length())
			throw new IllegalArgumentException("'" + text + "' does not match " + pattern);
		return date.getTime();
	}
}
