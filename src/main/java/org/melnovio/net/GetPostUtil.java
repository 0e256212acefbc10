/*
 * Sends the forum's HTTP requests with HttpURLConnection, both calls going through one private
 * send. A null body means GET; a body means a form-encoded POST written as UTF-8. The response is
 * read fully and decoded as UTF-8. Any exception, including an error status, which makes
 * getInputStream throw, is printed and turned into null.
 */
package org.melnovio.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The forum's requests: GET with the parameters in the query, POST with them as a form body.
 * Each returns the response body, or null when the request fails.
 */
public class GetPostUtil {
	public static String sendGet(String url, String params) {
		// params is appended as given, so it must already be URL-encoded, for example
		// "a=1&b=x%20y".
		return send(url + "?" + params, null);
	}

	public static String sendPost(String url, String params) {
		return send(url, params);
	}

	private static String send(String url, String body) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (body != null) {
				// Enabling output makes HttpURLConnection send the request as a POST.
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buf)) > 0) {
				bytes.write(buf, 0, n);
			}
			in.close();
			return bytes.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
