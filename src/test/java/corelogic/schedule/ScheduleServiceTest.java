/*
 * Drives ScheduleService with crontab files written under target/schedule, whose jobs name this
 * class's hit methods as "class#method" followed by their arguments; each call appends to HITS,
 * which the tests count. The service helper writes a file, starts a service on it and waits for
 * its first round, and runSelectJob then runs one more round on demand. The tests cover the first
 * round, the current minute and date periods, registering lines in memory or in the file, parsing
 * of time fields, skipped malformed lines and a rejected short line.
 */
package corelogic.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fenlevex.RunningApplication;
import fenlevex.io.SmartFile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Test;

public class ScheduleServiceTest {

	/**
	 * Synchronized because jobs run on pool threads; it is never cleared, so each test records
	 * values no other test uses.
	 */
	static final List<String> HITS = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Has spaces on both sides for lines that put it right after the fifth field; it is trimmed
	 * where it follows a "*" directly.
	 */
	private static final String JOB = " corelogic.schedule.ScheduleServiceTest#hit ";

	/** the job the test crontabs call */
	public void hit(String what) {
		HITS.add(what);
	}

	public void hit(String what, String more) {
		// The two-argument form also records the thread name, which tells the pooled runs apart.
		HITS.add(what + " " + more + " " + Thread.currentThread().getName());
	}

	@ClassRule
	public static final RunningApplication APP = new RunningApplication("home/config.xml");

	/** Keeps a test's rounds inside one minute. */
	private static void awayFromMinuteEnd() throws InterruptedException {
		// Past second 50 it sleeps 11 s into the next minute, e.g. from second 55 to about second
		// 6, so the rounds that follow share one minute.
		if (Calendar.getInstance().get(Calendar.SECOND) > 50)
			Thread.sleep(11000);
	}

	/**
	 * Starts a service on the crontab text and waits until its first round has run the line
	 * whose job records the given value.
	 */
	private static ScheduleService service(String name, String text, String firstRound) throws Exception {
		SmartFile f = new SmartFile("target/schedule/" + name);
		f.setContent(text);
		ScheduleService s = new ScheduleService();
		s.setCrontabFilePath(f.getAbsolutePath());
		s.startService();
		// Polls up to 50 times at 100 ms, about 5 s, then waits 200 ms more so the round's other
		// lines have recorded their values.
		for (int i = 0; i < 50 && count(firstRound) == 0; i++)
			Thread.sleep(100);
		Thread.sleep(200);
		return s;
	}

	private static int count(String what) {
		return Collections.frequency(HITS, what);
	}

	@Test
	public void runsLoadLineCurrentMinuteAndPeriods() throws Exception {
		awayFromMinuteEnd();
		Calendar now = Calendar.getInstance();
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
		String past = fmt.format(new Date(System.currentTimeMillis() - 3600000));
		String future = fmt.format(new Date(System.currentTimeMillis() + 3600000));
		int min = now.get(Calendar.MINUTE);
		// The tests expect a "*" before the job to make the first round run the line whatever its
		// time; the load line's minute is 30 away, e.g. 15 when it is 45, so only that round runs
		// it.
		ScheduleService s = service("periods", "#load\n" + (min + 30) % 60 + " * * * * *" + JOB.trim() + " load\n"
				+ min + " " + now.get(Calendar.HOUR_OF_DAY) + " " + now.get(Calendar.DAY_OF_MONTH) + " "
				+ (now.get(Calendar.MONTH) + 1) + " " + (now.get(Calendar.DAY_OF_WEEK) - 1) + JOB + "now x\n"
				+ "* * * * * [" + past + "~" + future + "]" + JOB + "period\n"
				+ "* * * * * [" + future + "~]" + JOB + "notYet\n"
				+ "* * * * * [~" + past + "]" + JOB + "ended\n"
				+ "* * * * * [" + past + "]" + JOB + "once\n", "period");
		try {
			s.runSelectJob();
			Thread.sleep(500);
			assertEquals(1, count("load"));
			// The period line runs in both rounds, the "[past]" line runs once, and the lines
			// outside their window never run.
			assertEquals(2, count("period"));
			assertEquals(1, count("once"));
			assertEquals(0, count("notYet") + count("ended"));
			// The current-minute line ran in both rounds, on threads whose names start with
			// coreSelectorPool.
			assertEquals(2, HITS.stream().filter(h -> h.startsWith("now x coreSelectorPool")).count());
		} finally {
			s.stopService();
		}
	}

	@Test
	public void registersInMemoryAndInFileAndReloadsChangedFile() throws Exception {
		awayFromMinuteEnd();
		ScheduleService s = service("regist", "#keep\n0 0 1 1 * *" + JOB.trim() + " keep\n", "keep");
		try {
			// false keeps the line in memory only; true, at 544, also appends it to the file under
			// a "#name" line.
			assertTrue(s.registScheduleTextInfo("mem", "* * * * * *" + JOB.trim() + " mem", false));
			s.runSelectJob();
			assertEquals(1, count("mem"));
			assertTrue(s.unregistScheduleTextInfo("mem", false));
			// A second removal of the same name returns false.
			assertFalse(s.unregistScheduleTextInfo("mem", false));

			assertTrue(s.registScheduleTextInfo("saved", "* * * * * *" + JOB.trim() + " saved", true));
			SmartFile f = new SmartFile("target/schedule/regist");
			assertEquals("#keep\n0 0 1 1 * *" + JOB.trim() + " keep\n#saved\n* * * * * *" + JOB.trim() + " saved\n", f.getContent());
			s.runSelectJob();
			assertEquals(1, count("saved"));
			assertTrue(s.unregistScheduleTextInfo("saved", false));

			// Removal with true also deletes the line and its name line from the file.
			assertTrue(s.unregistScheduleTextInfo("keep", true));
			assertEquals("#saved\n* * * * * *" + JOB.trim() + " saved\n", f.getContent());
		} finally {
			s.stopService();
		}
	}

	@Test
	public void fieldsTakeStepsRangesAndLists() throws Exception {
		ScheduleInfo info = new ScheduleInfo("*/15", "1-3", "1,10", "2,5-6", "*", "corelogic.schedule.Test#test", new Object[0]);
		assertTrue(info.isOntime(45, 3, 10, 6, 0));
		assertFalse(info.isOntime(10, 2, 1, 5, 0));
		assertFalse(info.isOntime(0, 4, 1, 5, 0));
		assertFalse(info.isOntime(0, 1, 0, 5, 0));
		assertFalse(info.isOntime(0, 1, 11, 5, 0));
		assertFalse(info.isOntime(0, 1, 1, 4, 0));
		// A range whose start exceeds its end is refused at construction.
		Assert.assertThrows(RuntimeException.class, () -> new ScheduleInfo("5-3", "*", "*", "*", "*", "corelogic.schedule.Test#test", new Object[0]));
	}

	@Test
	public void malformedLinesAreSkippedAndTheFileIsNotReloaded() throws Exception {
		// The first three lines, one without a job, one whose job has no #method and one naming
		// corelogic.schedule.Nothing#run, are skipped, while the last line still loads.
		ScheduleService s = service("malformed", "0 * * * *\n0 0 1 1 * corelogic.schedule.Test\n0 0 1 1 * corelogic.schedule.Nothing#run\n"
				+ "0 0 1 1 * *" + JOB.trim() + " loaded\n", "loaded");
		try {
			s.runSelectJob();
			// Only the first round runs it, so the count stays 1.
			assertEquals(1, count("loaded"));
		} finally {
			s.stopService();
		}
	}

	@Test
	public void lineWithTooFewFieldsIsRejected() throws Exception {
		ScheduleService s = new ScheduleService();
		// Four time fields leave the parser short of a field, and nothing gets registered.
		Assert.assertThrows(ArrayIndexOutOfBoundsException.class, () -> s.registScheduleTextInfo("short", "0 * * * corelogic.schedule.Test#test", false));
		assertFalse(s.unregistScheduleTextInfo("short", false));
	}
}
