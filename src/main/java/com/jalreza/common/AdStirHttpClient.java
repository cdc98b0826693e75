/*
 * Makes one GET with the same connect and read timeout, in milliseconds, and sets only the header
 * values that are not null. It reads the whole reply body as UTF-8 whatever the status. The static
 * read helper is shared with Http, which uses it for bodies of successful replies.
 */
package com.jalreza.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * One GET request with a timeout in milliseconds and optional headers.
 */
public class AdStirHttpClient {
	private final String url;
	private final int timeout;
	private final Map<String, String> headers;

	public AdStirHttpClient(String url, int timeout) {
		this(url, timeout, null);
	}

	public AdStirHttpClient(String url, int timeout, Map<String, String> headers) {
		this.url = url;
		this.timeout = timeout;
		this.headers = headers;
	}

	/**
	 * Gives the code and body of the reply, or null when no connection could be made.
	 */
	public AdStirHttpResponse get() {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			if (headers != null) {
				for (Map.Entry<String, String> h : headers.entrySet()) {
					if (h.getValue() != null) {
						con.setRequestProperty(h.getKey(), h.getValue());
					}
				}
			}
			int code = con.getResponseCode();
			// Codes of 400 and up are read from the error stream, so a 404 still yields its code
			// and body instead of throwing.
			InputStream is = code < 400 ? con.getInputStream() : con.getErrorStream();
			return new AdStirHttpResponse(code, read(is));
		} catch (Exception e) {
			// A bad URL, a refused connection or a timeout is logged at error level and gives
			// null, so callers must check for null before reading the code.
			Log.e(e);
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	static String read(InputStream is) throws IOException {
		// An error reply without a body has no stream; that becomes an empty string.
		if (is == null) {
			return "";
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = is.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			// All bytes are collected first and decoded once, so a multibyte character split
			// across two 4096-byte reads stays whole.
			return out.toString("UTF-8");
		} finally {
			// The stream is closed even when a read throws.
			is.close();
		}
	}

	public static class AdStirHttpResponse {
		private final int responseCode;
		private final String responseBody;

		AdStirHttpResponse(int responseCode, String responseBody) {
			this.responseCode = responseCode;
			this.responseBody = responseBody;
		}

		public int getResponseCode() {
			return responseCode;
		}

		public String getResponseBody() {
			return responseBody;
		}
	}
}
