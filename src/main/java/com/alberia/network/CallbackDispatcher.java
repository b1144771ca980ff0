/*
 * Delivers the result of an HTTP request to its ResponseCallback. The message's obj is a map
 * holding the callback plus either "data" or "error", and what selects the outcome: 0 calls
 * onSuccess, 1 to 3 pass the stored error, and any other code passes a generic error.
 */
package com.alberia.network;

import android.os.Message;

import java.util.HashMap;

public final class CallbackDispatcher implements Runnable {

	private Message message;

	public CallbackDispatcher(Message message) {
		this.message = message;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void run() {
		try {
			HashMap<String, Object> obj = (HashMap<String, Object>) message.obj;
			if (obj == null) {
				return;
			}

			HttpHelper.ResponseCallback callback = (HttpHelper.ResponseCallback) obj.get("callback");
			if (callback == null) {
				return;
			}

			switch (message.what) {
				case 0:
					callback.onSuccess((byte[]) obj.get("data"));
					break;
				case 1:
				case 2:
				case 3:
					callback.onError((String) obj.get("error"));
					break;

				default:
					callback.onError("unkown error");
			}
		} catch (Exception e) {
			// Any exception during dispatch, including one thrown by the callback's own onSuccess,
			// becomes an onError call carrying the exception message.
			HashMap<String, Object> obj = (HashMap<String, Object>) message.obj;
			if (obj == null) {
				return;
			}
			HttpHelper.ResponseCallback callback = (HttpHelper.ResponseCallback) obj.get("callback");
			if (callback == null) {
				return;
			}
			callback.onError("Catch Error: " + e.getMessage());
		}
	}
}
