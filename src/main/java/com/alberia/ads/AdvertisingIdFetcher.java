/*
 * Binds to the Google Play services advertising ID service, waits for its binder, and reads the ID
 * and the limit-ad-tracking flag through raw Binder transactions. getAdvertisingInfo creates a
 * fresh AdvertisingServiceConnection, whose onServiceConnected hands the binder to the blocked
 * caller through a one-slot queue. AdvertisingIdProxy then makes the two calls, and a finally
 * block unbinds the service whatever the outcome. Failures, including checked ones, reach the
 * caller unwrapped through sneakyThrow.
 */
package com.alberia.ads;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

// This helper class uses Google Play Services to fetch the Android advertising ID.
public final class AdvertisingIdFetcher {

	// This method will block so you should call this off of the main thread.
	public static AdvertisingIdInfo getAdvertisingInfo(Context context) {
		// The binding callback is delivered on the main thread, so waiting for the binder here
		// would block the very thread that has to supply it.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("Cannot be called from the main thread");
		}
		try {
			AdvertisingServiceConnection connection = new AdvertisingServiceConnection();
			Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
			intent.setPackage("com.google.android.gms");
			// Flag 1 is Context.BIND_AUTO_CREATE, which starts the service if it is not already
			// running.
			boolean success = context.bindService(intent, connection, 1);
			if (!success) {
				throw new IOException("Google Play connection failed");
			}
			try {
				// The connection was created just above, so this guard only matters if a
				// connection object were reused; it marks the connection as consumed before
				// waiting.
				if (connection.connected) {
					throw new IllegalStateException();
				} else {
					// take() waits with no timeout until onServiceConnected puts the binder into
					// the queue.
					connection.connected = true;
					// Blocks until binder is available.
					IBinder binder = connection.binderQueue.take();
					AdvertisingIdProxy proxy = new AdvertisingIdProxy(binder);
					String id = proxy.getAdvertisingId();
					boolean isLatEnabled = proxy.isLimitAdTrackingEnabled();
					return new AdvertisingIdInfo(id, isLatEnabled);
				}
			} catch (Exception e) {
				throw e;
			} finally {
				// Runs on success and on every exception, so each bind made by this call is
				// released once.
				context.unbindService(connection);
			}
		} catch (Throwable t) {
			// Rethrows the original throwable unchanged, so an IOException or RemoteException
			// reaches the caller without a throws clause; AdInitTask catches these as Exception.
			throw sneakyThrow(t);
		}
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Erasure makes the cast to T a no-op, so any Throwable is thrown as it is; the
		// RuntimeException return type only lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}

	/**
	 * Result of one fetch: the id string as the service returned it, together with its
	 * limit-ad-tracking flag.
	 */
	public static final class AdvertisingIdInfo {

		final String id;
		@SuppressWarnings("FieldCanBeLocal")
		private final boolean limitAdTracking;

		AdvertisingIdInfo(String id, boolean limitAdTracking) {
			this.id = id;
			this.limitAdTracking = limitAdTracking;
		}
	}

	static final class AdvertisingIdProxy implements IInterface {

		private IBinder binder;

		public AdvertisingIdProxy(IBinder binder) {
			this.binder = binder;
		}

		@Override
		public final IBinder asBinder() {
			return binder;
		}

		/**
		 * Transaction code 1 sends only the interface token; readException rethrows any remote
		 * exception recorded in the reply, and otherwise the id string follows.
		 */
		public final String getAdvertisingId() throws RemoteException {
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
				binder.transact(1, data, reply, 0);
				reply.readException();
				String id = reply.readString();
				return id;
			} finally {
				// Both parcels come from a pool and are recycled on every path, including when
				// transact or readException throws.
				reply.recycle();
				data.recycle();
			}
		}

		/**
		 * Transaction code 2 sends one int after the token, 1 from the initial true, and reads
		 * back an int where any nonzero value means tracking is limited.
		 */
		public final boolean isLimitAdTrackingEnabled() throws RemoteException {
			boolean isLimitAdTrackingEnabled = true;
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
				data.writeInt(isLimitAdTrackingEnabled ? 1 : 0);
				binder.transact(2, data, reply, 0);
				reply.readException();
				isLimitAdTrackingEnabled = reply.readInt() != 0;
			} finally {
				reply.recycle();
				data.recycle();
			}
			return isLimitAdTrackingEnabled;
		}
	}

	/**
	 * Passes the binder from the binding callback to the waiting caller; the queue holds one
	 * binder, so put blocks if a second binder arrives before the first is taken.
	 */
	static final class AdvertisingServiceConnection implements ServiceConnection {

		boolean connected;
		final LinkedBlockingQueue<IBinder> binderQueue;

		private AdvertisingServiceConnection() {
			connected = false;
			binderQueue = new LinkedBlockingQueue<IBinder>(1);
		}

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			try {
				binderQueue.put(binder);
			} catch (InterruptedException e) {
				// Ignored.
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
		}
	}
}
