/*
 * Performs one HTTP request on whatever thread runs it, normally a pool thread, and reports the
 * outcome on the main thread. For HTTPS, run installs the socket factory and hostname verifier
 * from SslUtils. It reads the body only on a 2xx status. It fills a map with the callback and
 * either the data or the error, carried by an android.os.Message whose what code tells the
 * outcome. The message is wrapped in a CallbackDispatcher and posted to MainHandler, so the
 * callback never runs on the network thread.
 */
package com.alberia.network;

import android.os.Message;

import com.alberia.core.MainHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * One HTTP call: fetches the body of a URL off the main thread and hands the result to its
 * callback on the main thread through CallbackDispatcher (what 0 success, 1 HTTP status,
 * 2 I/O failure, 3 any other failure).
 */
public final class HttpRequest implements Runnable {

	/**
	 * This value is used for both the connect timeout and the read timeout, in milliseconds.
	 */
	private static final int TIMEOUT = 15000;

	private final String url;
	private final HttpHelper.ResponseCallback callback;
	private final HttpMethod method;

	public HttpRequest(String url, HttpHelper.ResponseCallback callback) {
		this(url, callback, HttpMethod.GET);
	}

	public HttpRequest(String url, HttpHelper.ResponseCallback callback, HttpMethod method) {
		this.url = url;
		this.callback = callback;
		this.method = method;
	}

	@Override
	public final void run() {
		// The map always carries the callback. Exactly one of "data" or "error" is added below.
		HashMap<String, Object> obj = new HashMap<>();
		obj.put("callback", callback);
		int what;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new java.net.URL(url).openConnection();
			if (connection instanceof HttpsURLConnection) {
				((HttpsURLConnection) connection).setSSLSocketFactory(SslUtils.createTlsSocketFactory());
				((HttpsURLConnection) connection).setHostnameVerifier(SslUtils.getHostnameVerifier());
			}
			connection.setRequestMethod(method.toString());
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// getResponseCode sends the request. A status such as 404 lands in the else branch as
			// the error "HTTP 404", not as an exception.
			int code = connection.getResponseCode();
			if (code >= 200 && code < 300) {
				obj.put("data", read(connection.getInputStream()));
				what = 0;
			} else {
				obj.put("error", "HTTP " + code);
				what = 1;
			}
		} catch (IOException e) {
			obj.put("error", e.toString());
			what = 2;
		} catch (Exception e) {
			obj.put("error", e.toString());
			what = 3;
		} finally {
			// This runs on every path, so the connection is released even after a failure.
			if (connection != null) {
				connection.disconnect();
			}
		}
		// The message is built after the finally block, so exactly one message is posted per run
		// whatever the outcome.
		Message message = Message.obtain();
		message.what = what;
		message.obj = obj;
		MainHandler.handler.post(new CallbackDispatcher(message));
	}

	private static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Copies the stream in 4 KB chunks until read returns -1. The stream is closed even
			// when a read throws.
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
