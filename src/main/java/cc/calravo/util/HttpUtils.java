/*
 * Runs blocking GET requests that return the body as text. doGET enforces timeouts and requires
 * status 200, and charsetOf picks the decoding charset from Content-Type. Because it blocks, it
 * must be called off the UI thread.
 */
package cc.calravo.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Plain HTTP requests over HttpURLConnection (which follows the system proxy settings).
 */
public class HttpUtils {

	/**
	 * Timeouts in milliseconds: 10 seconds to connect, and 20 seconds for each read wait.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 20000;

	/**
	 * Fetches url with GET and returns the response body as text, decoded with the charset of the
	 * Content-Type header or UTF-8. A null or empty url, a failed connection or a status other
	 * than 200 throws IOException.
	 */
	public static String doGET(String url) throws IOException {
		if (url == null || url.length() == 0) {
			throw new MalformedURLException("no url");
		}
		HttpURLConnection connection = null;
		InputStream is = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			// getResponseCode sends the request; any status other than 200, such as 204 or 404,
			// throws.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			is = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// Example: "text/html; charset=\"gbk\"" decodes the body as gbk.
			return out.toString(charsetOf(connection.getContentType()));
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (connection != null) {
				// The stream is closed first, then the connection is released, even when an
				// exception is thrown.
				connection.disconnect();
			}
		}
	}

	private static String charsetOf(String contentType) {
		if (contentType != null) {
			// The header is split on ";" and each parameter is checked for a charset name,
			// case-insensitively.
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase(java.util.Locale.ENGLISH).startsWith("charset=")) {
					String charset = part.substring("charset=".length()).replace("\"", "").trim();
					// Unsupported or empty names fall through to UTF-8 instead of failing in
					// toString.
					if (charset.length() > 0 && java.nio.charset.Charset.isSupported(charset)) {
						return charset;
					}
				}
			}
		}
		return "UTF-8";
	}
}
