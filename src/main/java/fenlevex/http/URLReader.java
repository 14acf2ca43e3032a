package fenlevex.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the body of a URL as text, in the charset its content type names, else UTF-8.
 */
public class URLReader {
	private String url;

	public URLReader(String url) {
		this.url = url;
	}

	public String getContent() throws IOException {
		URLConnection con = new URL(url).openConnection();
		String type = con.getContentType();
		// e.g. text/html; Charset="utf-8"; x=y gives utf-8: the search ignores case, quotes are
		// dropped and the value ends at the next ';'.
		int idx = type == null ? -1 : type.toLowerCase().indexOf("charset=");
		String charset = idx < 0 ? "UTF-8" : type.substring(idx + 8).split(";")[0].replace("\"", "").trim();
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), charset);
		}
	}
}
