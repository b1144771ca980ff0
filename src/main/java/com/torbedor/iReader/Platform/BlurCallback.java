/*
 * Hands a finished blurred bitmap back to the code that asked for it.
 */
package com.torbedor.iReader.Platform;

import android.graphics.Bitmap;

/** Receives a blurred image once it is ready. */
public interface BlurCallback {
	void onBlurred(Bitmap bitmap);
}
