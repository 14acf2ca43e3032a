/*
 * Runs a minute-by-minute job scheduler driven by a crontab-style text file. startService loads
 * the file into scheduleInfoMap and then adds this object to the application's selector pool. Each
 * call to runSelectJob reloads the file if its modification time has moved past lastFileChanged,
 * runs every entry that matches the current minute, and returns the delay to the next minute
 * boundary. The register and unregister methods either edit the file, leaving the next reload to
 * rebuild the map, or edit only the in-memory map. The status field gates all of this: 1 while
 * loading, 2 while running, 0 once stopped.
 */
package corelogic.schedule;

import fenlevex.Configuration;
import fenlevex.CoreApplication;
import fenlevex.io.SmartFile;
import fenlevex.io.StreamUtil;
import fenlevex.log.Logger;
import fenlevex.pool.Selector;
import fenlevex.service.UserDaemonService;
import fenlevex.util.DateTime;
import fenlevex.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ScheduleService extends UserDaemonService implements Selector {
	/**
	 * Modification time of the crontab as of the last load. runSelectJob reloads whenever the file
	 * reports a newer time.
	 */
	private long lastFileChanged = -1;

	private String crontabFilePath;

	/**
	 * Keyed by schedule id. A repeated id replaces the earlier entry, and HashMap gives no order
	 * in which matching entries run.
	 */
	private Map<String, ScheduleInfo> scheduleInfoMap = new HashMap<String, ScheduleInfo>();

	public void setCrontabFilePath(String crontabFilePath) {
		// The given value is resolved through Configuration.getSystemValue before it is used as a
		// file path.
		this.crontabFilePath = Configuration.getSystemValue(crontabFilePath);
		File f = new File(this.crontabFilePath);
		lastFileChanged = f.lastModified();
	}

	@Override
	public void startService() throws Exception {
		// If load throws, status stays 1 and the selector is never added, so runSelectJob would do
		// nothing.
		status = 1;
		load();
		status = 2;
		CoreApplication.getInstance().getSelectorPool().addSelector(this);
	}

	@Override
	public void stopService() {
		// The selector is not removed here; runSelectJob sees status 0 and returns -1 at once.
		status = 0;
	}

	/**
	 * With saveFile true, the crontab file is also emptied, so the next reload does not bring the
	 * entries back.
	 */
	public void clearAllSchedule(boolean saveFile) {
		if (saveFile) {
			SmartFile sf = new SmartFile(crontabFilePath);
			sf.setContent("");
		}
		scheduleInfoMap.clear();
	}

	public boolean unregistScheduleTextInfo(String id, boolean saveFile) {
		if (saveFile) {
			SmartFile sf = new SmartFile(crontabFilePath);
			BufferedReader br = null;
			StringBuffer newTxt = new StringBuffer();
			try {
				br = sf.getBufferedReader();
				// The map is emptied before the file is rewritten; the entries that remain come
				// back when runSelectJob notices the newer file and reloads.
				scheduleInfoMap.clear();

				String line;
				String scheduleId = null;

				// skips the "#id" line and the schedule line that follows it
				int count = 0;
				while (br.ready()) {
					line = br.readLine();
					if (scheduleId == null && line.indexOf("#") == 0) {
						scheduleId = line.substring(1).trim();
					}
					// Trace: the "#id" line sets scheduleId, so count becomes 1. The next line
					// keeps that scheduleId, so count becomes 2. Both lines are dropped, and the
					// line after them resets the state.
					if (scheduleId != null && scheduleId.equals(id)
							&& count < 2) {
						count++;
						continue;
					}
					count = 0;
					scheduleId = null;
					newTxt.append(line).append("\n");
				}
			} catch (IOException ioe) {
			} finally {
				StreamUtil.closeStream(br);
			}
			// The file is rewritten with whatever was collected, even if an IOException ended the
			// read early.
			sf.setContent(newTxt.toString());
			return true;
		} else {
			// Without saveFile only the map changes, so a later reload from the unchanged file
			// restores the entry.
			Object result = scheduleInfoMap.remove(id);
			if (result != null) {
				return true;
			}
			return false;
		}
	}

	public boolean registScheduleTextInfo(String id, String line,
			boolean saveFile) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException {
		// Null, blank and "#" lines are rejected with false, which lets load pass every line
		// through here.
		if (line == null) {
			return false;
		}
		line = line.trim();
		if (line.indexOf('#') == 0 || line.length() == 0) {
			return false;
		}

		Logger.info.println("<ScheduleService> regist " + line);

		// Without an id the trimmed line becomes its own key, so identical lines collapse into one
		// entry.
		if (id == null) {
			id = line;
		}

		// Only the file is changed; the map gains this entry when runSelectJob sees the newer
		// modification time and reloads.
		if (saveFile) {
			SmartFile sf = new SmartFile(crontabFilePath);
			sf.appendContent("#" + id + "\n");
			sf.appendContent(line + "\n");
			return true;
		} else {
			long startExecuteTime = -1;
			long endExecuteTime = -1;
			// Runs of spaces are collapsed so that the split yields one item per field.
			line = StringUtil.replaceRecursive(line, "  ", " ");
			String[] items = StringUtil.split(line, " ");

			// Fields follow cron order: minute, hour, day of month, month, day of week. A line
			// with fewer than six items throws ArrayIndexOutOfBoundsException, which load logs and
			// skips.
			String min = items[0];
			String hour = items[1];
			String dayOfMon = items[2];
			String month = items[3];
			String dayOfWeek = items[4];

			int idxGap = 0;
			boolean isOnlyOneExecute = false;

			// optional execution period: [start~end] or [time] for a single run
			if (items[5].indexOf("[") == 0) {
				idxGap = 1;
				// The brackets are stripped. "[a~b]" gives a start a and an end b. "[a]" gives a
				// single item, so the entry runs once from a. Both are parsed as yyyyMMddHHmmss,
				// and an empty side stays -1.
				String timeInfo = items[5]
						.substring(1, items[5].length() - 1);
				String[] timeItems = StringUtil.split(timeInfo, "~");

				if (StringUtil.hasLength(timeItems[0])) {
					startExecuteTime = DateTime.getTime(timeItems[0],
							"yyyyMMddHHmmss");
				}
				if (timeItems.length == 1) {
					isOnlyOneExecute = true;
				} else if (StringUtil.hasLength(timeItems[1])) {
					endExecuteTime = DateTime.getTime(timeItems[1],
							"yyyyMMddHHmmss");
				}
			}

			// Example: "30 2 * * * cmd a b" gives command "cmd" and params {"a","b"}. A bracket
			// field shifts both one item to the right.
			String command = items[5 + idxGap];
			Object[] params = null;

			int startIdx = 6 + idxGap;
			if (items.length > startIdx) {
				int paramCount = items.length - startIdx;
				params = new Object[paramCount];
				for (int k = 0; k < params.length; k++) {
					params[k] = items[k + startIdx];
				}
			} else {
				params = new Object[0];
			}
			ScheduleInfo info = new ScheduleInfo(min, hour, dayOfMon, month,
					dayOfWeek, command, params);
			info.setStartExecuteTime(startExecuteTime);
			info.setEndExecuteTime(endExecuteTime);
			info.setOnlyOneExecute(isOnlyOneExecute);
			scheduleInfoMap.put(id, info);
			return true;
		}
	}

	/**
	 * A "#id" line names the line that follows it. Any other line registers itself under its own
	 * text.
	 */
	private void load() throws Exception {
		Logger.info.println("<ScheduleService> crontab file:" + crontabFilePath);
		SmartFile sf = new SmartFile(crontabFilePath);
		BufferedReader br = sf.getBufferedReader();

		scheduleInfoMap.clear();

		String line;
		String scheduleId = null;

		try {
			while (br.ready()) {
				line = br.readLine();
				if (scheduleId == null && line.indexOf("#") == 0) {
					scheduleId = line.substring(1).trim();
					continue;
				}

				// The line had no preceding "#id", so the line itself is the key.
				if (scheduleId == null) {
					scheduleId = line;
				}

				try {
					registScheduleTextInfo(scheduleId, line, false);
				} catch (Exception e) {
					Logger.err.println("<ScheduleService> crontab line skipped:" + line, e);
				}
				// Reset so that an id applies to exactly one following line.
				scheduleId = null;
			}
		} catch (FileNotFoundException fe) {
			Logger.err.println("<ScheduleService> crontab file not found:"
					+ sf.getAbsolutePath());
		} catch (IOException ioe) {
			Logger.err.println(
					"<ScheduleService> crontab file:" + sf.getAbsolutePath(),
					ioe);
		} finally {
			br.close();
		}
		// Recorded after reading so that runSelectJob only reloads on a later change.
		lastFileChanged = sf.lastModified();
	}

	/**
	 * Returns -1 unless the service is running. Otherwise it returns the milliseconds left until
	 * the next whole minute.
	 */
	public long runSelectJob() throws InterruptedException {
		if (status != 2) {
			return -1;
		}

		File f = new File(crontabFilePath);
		if (lastFileChanged < f.lastModified()) {
			try {
				// A failed reload is only printed. load empties the map first, so the map may then
				// hold only the lines read before the failure.
				load();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Calendar rightNow = Calendar.getInstance();
		int min = rightNow.get(Calendar.MINUTE);
		int hour = rightNow.get(Calendar.HOUR_OF_DAY);
		int dayOfMon = rightNow.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH is zero-based, so 1 is added to give 1 to 12.
		int month = rightNow.get(Calendar.MONTH) + 1;
		// Calendar.SUNDAY is 1, so Sunday becomes 0 and Saturday becomes 6.
		int dayOfWeek = rightNow.get(Calendar.DAY_OF_WEEK) - 1;

		try {
			// The catch is outside the loop, so an exception from one entry skips the entries
			// after it for this minute.
			Collection<ScheduleInfo> c = scheduleInfoMap.values();
			for (ScheduleInfo info : c) {
				if (info.isOntime(min, hour, dayOfMon, month, dayOfWeek)) {
					info.run();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// wait until the start of the next minute
		Calendar c = Calendar.getInstance();
		// Example: at 10:15:42.300, adding a minute gives 10:16:42.300 and subtracting 42 seconds
		// gives 10:16:00.300. Truncating to whole seconds gives 10:16:00.000, so 17700 ms is
		// returned.
		c.add(Calendar.MINUTE, 1);
		c.add(Calendar.SECOND, -1 * c.get(Calendar.SECOND));

		return c.getTimeInMillis() / 1000 * 1000
				- System.currentTimeMillis();
	}
}
