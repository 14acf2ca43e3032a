/*
 * Checks that DateTime turns text into milliseconds with a pattern and formats them back, that the
 * current time stamp and pattern strings have the right shape, and that malformed or impossible
 * dates throw IllegalArgumentException.
 */
package fenlevex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DateTimeTest {

	@Test
	public void parsesAndFormats() {
		long t = DateTime.getTime("20240229123456", "yyyyMMddHHmmss");
		assertEquals("2024/02/29 12:34:56", DateTime.getString(t, "yyyy/MM/dd HH:mm:ss"));
		// One minute and one second later gives 60000 + 1000 = 61000 ms.
		assertEquals(61000, DateTime.getTime("20240229123557", "yyyyMMddHHmmss") - t);
		assertTrue(DateTime.getTimeStampString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
		assertTrue(DateTime.getFormatString("yyyyMMdd HHmmss").matches("\\d{8} \\d{6}"));
		// A wrong layout, month 13, day 30 of February and extra text at the end must each be
		// rejected, so parsing is strict.
		for (String bad : new String[] { "2024-02-29", "20241301000000", "20240230000000", "20240229123456x" })
			assertThrows(bad, IllegalArgumentException.class, () -> DateTime.getTime(bad, "yyyyMMddHHmmss"));
	}
}
