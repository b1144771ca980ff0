package com.torbedor.iReader.online.ui;

import com.torbedor.iReader.app.ui.ActivityBase;

/**
 * Base of the screens that belong to the online (store and pay) part of the app. It adds nothing
 * to {@link ActivityBase} yet.
 */
public class ActivityOnlineBase extends ActivityBase {
}
