/*
 * Wraps Apache HttpClient for one-shot requests to a fixed URI. Both public calls go through
 * execute, which builds a new DefaultHttpClient with fixed timeouts and runs the request. It
 * returns the body bytes only on status 200 and shuts the client down after every call. The calls
 * block, so callers run them off the main thread.
 */
package com.dralara.photofunia;

import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Simple HTTP GET that returns the response body as bytes, and POST that returns it as text; null
 * on failure.
 * */

public class MyHttp {

/**
 * Used as the request target and also as the Referer header.
 */
private String uri;
	
	public MyHttp(String uri) {
		this.uri = uri;
	}
	
	/**
	 * Returns the body only for a 200 status. Any other status, or any exception (which is
	 * logged), returns null, so callers must check for null.
	 */
	public byte[ ] httpGet() {
		return execute(new HttpGet(uri));
	}

	/**
	 * POSTs to the uri (its query carries the fields) and returns the body as UTF-8 text, or null
	 * as httpGet does.
	 */
	public String httpPost() {
		byte[] body = execute(new HttpPost(uri));
		return body == null ? null : new String(body, StandardCharsets.UTF_8);
	}

	private byte[] execute(HttpRequestBase httpRequest) {
		// It stays null unless a 200 response's entity is read, so every other path returns null.
		byte[] strResult = null;
		HttpParams params = new BasicHttpParams();
		// Read and connect timeouts are both 10 * 1000 = 10000 ms, and the connection is checked
		// for staleness before reuse.
		params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 10 * 1000).
		setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 10 * 1000).
		setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, true);
		// A new client per call shares no connections or cookies between requests.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		// The Referer sent is the requested URI itself.
		httpRequest.setHeader("Referer", uri);
		httpclient.setParams(params);
		try {
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				strResult = EntityUtils.toByteArray(httpResponse.getEntity());
			}
		} catch (ClientProtocolException e) {
			Log.e("updateWebSite", e.getMessage(),e);
		} catch (IOException e) {
			Log.e("updateWebSite", e.getMessage(),e);
		} catch (Exception e) {
			Log.e("updateWebSite", e.getMessage(),e);
		} finally {
			// Shutting down the connection manager in finally frees the connection on success and
			// failure alike.
			httpclient.getConnectionManager().shutdown();
		}
		return strResult;
	}
	
}
