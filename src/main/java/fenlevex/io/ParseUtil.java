package fenlevex.io;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Packs numbers and text into fixed-width byte fields. Numbers are big-endian two's complement:
 * a field narrower than the value keeps its low bytes, and reading sign-extends from the first
 * byte, so any value that fits the width reads back unchanged.
 */
public class ParseUtil {

	public static long transBytesToLong(byte[] src, int off, int len) {
		// The first byte is taken signed and the rest unsigned, which sign-extends: FF FE with len
		// 2 reads as -2, 00 FF as 255.
		long value = src[off];
		for (int i = 1; i < len; i++)
			value = (value << 8) | (src[off + i] & 0xff);
		return value;
	}

	public static int transBytesToInt(byte[] src, int off, int len) {
		// Keeps the low 32 bits, so a field wider than 4 bytes wraps.
		return (int) transBytesToLong(src, off, len);
	}

	public static byte[] transLongToBytes(long value, int len) {
		byte[] dst = new byte[len];
		for (int i = 0; i < len; i++)
			dst[i] = (byte) (value >> Math.min(8 * (len - 1 - i), 63));
		return dst;
	}

	public static byte[] transIntToBytes(int value, int len) {
		return transLongToBytes(value, len);
	}

	/**
	 * Writes value as a len-byte field into dst at off.
	 */
	public static void transIntToBytes(int value, int len, byte[] dst, int off) {
		// dst must hold off + len bytes, else ArrayIndexOutOfBoundsException.
		System.arraycopy(transLongToBytes(value, len), 0, dst, off, len);
	}

	/**
	 * The text in the platform encoding as exactly len bytes: cut, or padded with pad. The third
	 * argument is not used.
	 */
	public static byte[] transStringToBytes(String text, int len, int unused, byte pad) {
		return fit(text.getBytes(), len, pad);
	}

	/**
	 * The text in the encoding enc as exactly len bytes: cut, or padded with pad. The third
	 * argument is not used.
	 */
	public static byte[] transStringToBytes(String text, int len, int unused, byte pad, String enc) throws UnsupportedEncodingException {
		return fit(text.getBytes(enc), len, pad);
	}

	/**
	 * Writes the text as a len-byte field, padded with spaces, into dst at off.
	 */
	public static void transStringToBytes(String text, int len, byte[] dst, int off) {
		System.arraycopy(fit(text.getBytes(), len, (byte) 0x20), 0, dst, off, len);
	}

	/**
	 * The len bytes at off as text in the platform encoding.
	 */
	public static String transBytesToString(byte[] src, int off, int len) {
		return new String(src, off, len);
	}

	private static byte[] fit(byte[] bytes, int len, byte pad) {
		// Longer text is cut at exactly len bytes, even inside a multi-byte character; e.g. "ab"
		// with len 4 and pad 0x20 gives 61 62 20 20.
		byte[] result = Arrays.copyOf(bytes, len);
		if (bytes.length < len)
			Arrays.fill(result, bytes.length, len, pad);
		return result;
	}
}
