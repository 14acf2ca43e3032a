package fenlevex;

import java.io.File;

/**
 * Global access to the messages of the configuration home's message directory.
 */
public final class MessageBox {

	private static MessageHolder holder;

	private static File holderDir;

	private MessageBox() {
	}

	/**
	 * Loads the messages on first use, and again when the configuration home has changed.
	 */
	public static synchronized MessageHolder getMessageHolder() {
		File dir = new File(Configuration.getInstance().getConfigDirPath(), "message");
		// Directories are compared by path. Edited files under the same path are not read again.
		if (holder == null || !dir.equals(holderDir)) {
			holder = new MessageHolder(dir);
			holderDir = dir;
		}
		return holder;
	}
}
