package res;

import com.vellelor.iReader.dj.zhdu.R;

/** Styleable attribute sets of the app's custom views, as the views read them by index. */
public final class StyleRes {

    private StyleRes() {
    }

    public static final class Styleable {

        private Styleable() {
        }

        /**
         * DigitTextView: 0 digit colour, 1 digit size, 2 space size, 3 text, 4 non-digit colour,
         * 5 non-digit size.
         */
        public static final int[] DigitTextView = R.styleable.DigitTextView;
    }

    /** Skinned views (barcode widgets): 0 text colour, 1 text size, 2 image, 3 background. */
    public static final class DigitTextStyleable {

        private DigitTextStyleable() {
        }

        public static final int[] attrs = R.styleable.SkinView;
    }
}
