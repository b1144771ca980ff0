/*
 * Fetches the advertising ID on the thread that runs it and stores it in
 * AdvertisingId.advertisingId. Then, whether or not the fetch succeeded, it posts the optional
 * completion callback through MainHandler.handler.
 */
package com.alberia.ads;

import android.content.Context;

import com.alberia.core.MainHandler;

public final class AdInitTask implements Runnable {

	private final Context context;
	private final AdvertisingId.Callback2 callback;

	public AdInitTask(
			Context context,
			AdvertisingId.Callback2 callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public final void run() {
		try {
			// Running this on the main thread makes the fetcher throw, and that exception is
			// swallowed here like any other failure.
			AdvertisingId.advertisingId = AdvertisingIdFetcher.getAdvertisingInfo(context).id;
		} catch (Exception e) {
			// The id stays unset on failure.
		}

		MainHandler.handler.post(new Runnable() {

			@Override
			public final void run() {
				if (callback != null) {
					callback.onComplete();
				}
			}
		});
	}
}
