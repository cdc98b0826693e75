/*
 * Sends a GET, or a form-encoded POST when a body is given, through one shared routine that takes
 * its timeout in seconds and an optional User-Agent. It also builds query URLs with
 * JavaScript-style percent encoding. The User-Agent is taken from the WebView default, or from the
 * http.agent property when that can't be read.
 */
package com.jalreza.common;

import android.content.Context;
import android.webkit.WebSettings;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP calls of the library. Each gives the body of the reply, or null on any failure.
 */
public class Http {

	public static String ADSTIR_INTER() {
		return "http://ad.adserver.example/interstitial/setting";
	}

	public static String ADSTIR_REPORT() {
		return "http://ad.adserver.example/interstitial/report";
	}

	public static String getUA(Context context) {
		try {
			return WebSettings.getDefaultUserAgent(context);
		} catch (Exception e) {
			Log.d(e);
			// Falls back to the JVM's agent property, or to "Android" if that is unset.
			return System.getProperty("http.agent", "Android");
		}
	}

	public static String getHttp(String url, int timeout, String ua) {
		return request(url, timeout, ua, null);
	}

	public static String getHttpPost(String url, int timeout, String ua, String body) {
		return request(url, timeout, ua, body);
	}

	private static String request(String url, int timeout, String ua, String body) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			// The timeout is in seconds here, unlike in AdStirHttpClient: 10 becomes 10000 ms.
			con.setConnectTimeout(timeout * 1000);
			con.setReadTimeout(timeout * 1000);
			if (ua != null) {
				con.setRequestProperty("User-Agent", ua);
			}
			if (body != null) {
				con.setDoOutput(true);
				con.setRequestMethod("POST");
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// The body is written and its stream closed before getResponseCode, which is the
				// call that sends the request and reads the reply.
				OutputStream os = con.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			}
			// Any status of 400 or more is logged with the URL and gives null, with no body read.
			if (con.getResponseCode() >= 400) {
				Log.d("Http " + con.getResponseCode() + " " + url);
				return null;
			}
			return AdStirHttpClient.read(con.getInputStream());
		} catch (Exception e) {
			Log.d(e);
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * As JavaScript's encodeURIComponent; null gives an empty string.
	 */
	public static String encodeURIComponent(String s) {
		if (s == null) {
			return "";
		}
		try {
			// URLEncoder writes a space as + and also encodes ! ' ( ) ~, so these are turned back:
			// "a b!" becomes a%20b!.
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20")
					.replace("%21", "!").replace("%27", "'")
					.replace("%28", "(").replace("%29", ")")
					.replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	public static String makeURL(String base, Map<String, String> params) {
		StringBuilder sb = new StringBuilder(base);
		// The first pair follows a ? and each later pair an &: for {a=1, b=x y} on base u this
		// gives u?a=1&b=x%20y, in the map's iteration order.
		char sep = '?';
		for (Map.Entry<String, String> p : params.entrySet()) {
			sb.append(sep).append(encodeURIComponent(p.getKey())).append('=')
					.append(encodeURIComponent(p.getValue()));
			sep = '&';
		}
		return sb.toString();
	}
}
