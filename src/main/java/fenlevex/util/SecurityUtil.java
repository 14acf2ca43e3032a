package fenlevex.util;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decryption of configuration values and password digests.
 * <p>
 * An encrypted value is the Base64 text of its UTF-8 bytes encrypted with AES/ECB/PKCS5Padding
 * under the first 16 bytes of the SHA-256 digest of the key text. The same value comes from
 * <pre>
 * printf %s 'value' | openssl enc -aes-128-ecb -base64 -A \
 *   -K $(printf %s "$KEY" | openssl dgst -sha256 -r | cut -c1-32)
 * </pre>
 */
public class SecurityUtil {
	/**
	 * System property holding the key text for values marked encrypt="true" in config.xml.
	 */
	public static final String ENC_KEY = "FENLEVEX_ENC_KEY";

	/**
	 * Decrypts the value under the key text in the system property FENLEVEX_ENC_KEY.
	 */
	public static String decrypt(String value) {
		String key = System.getProperty(ENC_KEY);
		// Fails at once when the key property is missing.
		if (key == null)
			throw new IllegalStateException("system property " + ENC_KEY + " is not set");
		return decryptAES(key, value);
	}

	/**
	 * Decrypts the value under the given key text; a wrong key or a damaged value throws
	 * IllegalArgumentException.
	 */
	public static String decryptAES(String masterKey, String value) {
		try {
			// AES-128 needs a 16-byte key: the first 16 of the 32 digest bytes. These match the 32
			// hex characters that cut -c1-32 keeps in the class example.
			byte[] key = Arrays.copyOf(sha256(masterKey), 16);
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			// The MIME decoder ignores line breaks and other non-Base64 characters, so wrapped
			// values decode too.
			byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(value));
			// The strict decoder rejects the rare wrong-key result whose padding happens to check.
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(plain)).toString();
		} catch (GeneralSecurityException | CharacterCodingException e) {
			// Bad padding and bytes that are not valid UTF-8 both end here, so callers catch one
			// exception type.
			throw new IllegalArgumentException("the value cannot be decrypted with this key", e);
		}
	}

	/**
	 * The SHA-256 digest of the UTF-8 text in lowercase hex, as `printf %s text | sha256sum` prints.
	 */
	public static String digest(String text) {
		try {
			return HexFormat.of().formatHex(sha256(text));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Each call gets its own MessageDigest, so no instance is shared between threads.
	 */
	private static byte[] sha256(String text) throws GeneralSecurityException {
		return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
	}
}
