/*
 * Checks that SecurityUtil.decrypt takes its key from the system property named by ENC_KEY and
 * rejects a wrong key with IllegalArgumentException. It also checks that ConfigPropertyDecoder
 * decrypts a "secure." property with the key given among the config XML properties and returns a
 * plain property unchanged, and that digest gives lowercase hex.
 */
package fenlevex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import fenlevex.ConfigPropertyDecoder;
import fenlevex.data.XmlDataSet;

import org.junit.Test;

public class SecurityUtilTest {
	/** printf %s 'db-pässword' | openssl enc -aes-128-ecb -base64 -A -K $(printf %s master-key | openssl dgst -sha256 -r | cut -c1-32) */
	private static final String VALUE = "QDlPH+C7Ic/8AGjn15XekA==";

	@Test
	public void decryptsTheDocumentedCipher() throws Exception {
		// The earlier value is saved so that finally can restore it, or clear the property if
		// there was none, and no key is left set for other tests.
		String saved = System.setProperty(SecurityUtil.ENC_KEY, "master-key");
		try {
			assertEquals("db-pässword", SecurityUtil.decrypt(VALUE));
			System.setProperty(SecurityUtil.ENC_KEY, "other-key");
			assertThrows(IllegalArgumentException.class, () -> SecurityUtil.decrypt(VALUE));
		} finally {
			if (saved == null)
				System.clearProperty(SecurityUtil.ENC_KEY);
			else
				System.setProperty(SecurityUtil.ENC_KEY, saved);
		}
		ConfigPropertyDecoder decoder = new ConfigPropertyDecoder();
		// The key now comes from the config's FENLEVEX_ENC_KEY property, since the system property
		// was put back first.
		decoder.setConfigXmlDataSet(new XmlDataSet(new StringBuffer(
				"<config><properties><property name='FENLEVEX_ENC_KEY' value='master-key'/></properties></config>")));
		assertEquals("db-pässword", decoder.decode("secure.db.password", VALUE));
		// Without the "secure." prefix the value comes back exactly as given.
		assertEquals(VALUE, decoder.decode("db.password", VALUE));
		// printf %s secret | sha256sum
		assertEquals("2bb1b87d13acad6621975845e70f331de99e587ba9d7a8235e210fccde5a0411", SecurityUtil.digest("secret"));
	}
}
