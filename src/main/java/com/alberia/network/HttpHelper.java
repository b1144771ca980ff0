/*
 * Starts a GET by wrapping the URL and callback in an HttpRequest and handing it to TaskExecutor
 * to run; results come back through ResponseCallback.
 */
package com.alberia.network;

import com.alberia.core.TaskExecutor;

public final class HttpHelper {

	public static void get(String url, ResponseCallback callback) {
		HttpMethod method = HttpMethod.GET;
		HttpRequest client;
		if (method == HttpMethod.GET) {
			client = new HttpRequest(url, callback);
		} else {
			client = new HttpRequest(url, callback, method);
		}
		TaskExecutor.getInstance().execute(client);
	}

	public interface ResponseCallback {

		void onSuccess(byte[] response);

		void onError(String errorMsg);
	}
}
