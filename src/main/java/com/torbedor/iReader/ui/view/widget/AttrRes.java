package com.torbedor.iReader.ui.view.widget;

import com.vellelor.iReader.dj.zhdu.R;

/**
 * Styleable attribute sets of this package's views, grouped as the views read them.
 */
public final class AttrRes {

    private AttrRes() {
    }

    public static final class StyleRes {

        private StyleRes() {
        }

        public static final class DigitTextStyleable {

            private DigitTextStyleable() {
            }

            /** ItemLineView: 0 title, 1 right text, 2 desc colour, 3 desc size, 4 icon, 5 arrow, 6 text colour, 7 text size. */
            public static final int[] ItemLineView = R.styleable.ItemLineView;
        }
    }
}
