/*
 * A single-method interface through which an IBinder command answers later, with a Bundle and any
 * extra values.
 */
package com.torbedor.iReader.module.idriver;

import android.os.Bundle;

/**
 * Reply channel of an asynchronous {@link IBinder#transact} command (e.g. a reward video that
 * reports its result when it closes).
 */
public interface Callback {

    void onReply(Bundle data, Object... params);
}
