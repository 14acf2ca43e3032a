package fenlevex.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public class StreamUtil {

	/**
	 * Closes the stream or reader, ignoring null and any error on close.
	 */
	public static void closeStream(Closeable stream) {
		if (stream == null)
			return;
		// Only IOException is swallowed; a RuntimeException from close still propagates.
		try {
			stream.close();
		} catch (IOException e) {
		}
	}
}
