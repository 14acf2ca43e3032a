package fenlevex.service.session;

import java.util.HashMap;
import java.util.Map;

/**
 * Attributes of the work the current thread is doing, such as one web request.
 */
public class ThreadSession {

	/**
	 * Each thread gets its own session on its first getInstance.
	 */
	private static final ThreadLocal<ThreadSession> sessions = ThreadLocal.withInitial(ThreadSession::new);

	private final Map<String, Object> attributes = new HashMap<String, Object>();

	/**
	 * @return the session of the current thread
	 */
	public static ThreadSession getInstance() {
		return sessions.get();
	}

	public void setAttribute(String key, Object value) {
		attributes.put(key, value);
	}

	/**
	 * Drops the attributes and the thread's session.
	 */
	public void clear() {
		attributes.clear();
		// The next getInstance on this thread makes a new session, so a reused pool thread carries
		// nothing into its next task.
		sessions.remove();
	}
}
