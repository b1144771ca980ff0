/*
 * Static check that guesses whether the app runs in an emulator, using fixed properties of the
 * Android build.
 */
package com.alberia.core;

import android.os.Build;

public final class DeviceUtils {

	private DeviceUtils() {
	}

	/**
	 * Tells an emulator from a device by the build's fingerprint, model, hardware and product.
	 */
	public static boolean isEmulator() {
		// A single match is enough. The last test needs both brand and device to start with
		// "generic".
		return Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.startsWith("unknown")
				|| Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for")
				|| Build.HARDWARE.equals("goldfish")
				|| Build.HARDWARE.equals("ranchu")
				|| Build.PRODUCT.startsWith("sdk")
				|| (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
	}
}
