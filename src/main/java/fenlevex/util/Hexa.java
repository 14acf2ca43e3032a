package fenlevex.util;

/**
 * Hex dumps for the packet log.
 */
public class Hexa {

	/**
	 * One line per width bytes: the hex offset, the bytes in hex, then the printable ASCII
	 * characters ('.' for the others).
	 */
	public static String logFormat(int width, byte[] buf) {
		StringBuilder sb = new StringBuilder();
		// width must be positive; with 0, i never advances.
		for (int i = 0; i < buf.length; i += width) {
			int end = Math.min(i + width, buf.length);
			sb.append(String.format("%04X: ", i));
			// Runs to a full width, padding a short last line so the ASCII column lines up.
			for (int j = i; j < i + width; j++)
				sb.append(j < end ? String.format("%02X ", buf[j]) : "   ");
			sb.append(' ');
			for (int j = i; j < end; j++)
				sb.append(buf[j] >= 0x20 && buf[j] < 0x7f ? (char) buf[j] : '.');
			sb.append('\n');
		}
		return sb.toString();
	}
}
