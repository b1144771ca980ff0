package com.torbedor.iReader.cartoon.ui;

import com.torbedor.iReader.app.ui.ActivityBase;

/**
 * The comic reader's screen. The comic reader itself (its pages and menu, WindowCartoonRead) is
 * not in this tree; the editor only asks whether the screen in front is this one, to keep its
 * panel clear of the navigation bar in the comic reader's immersive mode.
 */
public class ActivityCartoon extends ActivityBase {
}
