/*
 * Two entry points: one takes a Bundle and answers with one, the other takes an action code and an
 * object. Both accept a Callback for answers that come later.
 */
package com.torbedor.iReader.module.idriver;

import android.os.Bundle;

/**
 * Generic command entry of a module driver: a command packed into a Bundle (or an action code and
 * an object), answered directly or later through the {@link Callback}.
 */
public interface IBinder {

    Bundle transact(Bundle params, Callback callback);

    Object transactObject(int action, Object obj, Callback callback);
}
