/*
 * The default height is converted from dp to pixels once, when the class is first loaded.
 */
package com.torbedor.iReader.ui.view.widget.editor.emot;

import com.torbedor.iReader.tools.Util;

/** Sizes of the emoticon panel. */
public final class EmotLayoutConfig {
    private EmotLayoutConfig() {
    }

    /** The panel's height when no keyboard height is known (220dp). */
    public static int defaultHeight = Util.dipToPixel2(220);
}
