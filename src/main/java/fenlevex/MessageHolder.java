package fenlevex;

import fenlevex.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Messages by group and key: each UTF-8 file "group.properties" of a directory is one group,
 * e.g. "validation.msg.properties" is the group "validation.msg".
 */
public class MessageHolder {

	private static final String SUFFIX = ".properties";

	private final Map<String, Properties> groups = new HashMap<String, Properties>();

	/**
	 * A missing directory gives no messages; an unreadable file is logged and skipped.
	 */
	public MessageHolder(File dir) {
		// Only files directly in the directory are read. listFiles gives null when dir is missing
		// or is not a directory.
		File[] files = dir.listFiles((d, name) -> name.endsWith(SUFFIX));
		if (files == null) {
			return;
		}
		for (File f : files) {
			Properties props = new Properties();
			// The file is read as UTF-8. Malformed bytes raise an IOException, so that file is
			// skipped.
			try (Reader r = Files.newBufferedReader(f.toPath())) {
				props.load(r);
			} catch (IOException e) {
				Logger.err.println("<f:MessageHolder> " + f, e);
				continue;
			}
			String name = f.getName();
			// The suffix is cut from the file name, so "a.b.properties" becomes the group "a.b".
			groups.put(name.substring(0, name.length() - SUFFIX.length()), props);
		}
	}

	/**
	 * @return the message, or null when the group or key is unknown
	 */
	public String getMessage(String group, String key) {
		Properties props = groups.get(group);
		return props == null ? null : props.getProperty(key);
	}
}
