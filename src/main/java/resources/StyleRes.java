package resources;

import com.vellelor.iReader.dj.zhdu.R;

/**
 * Attribute sets of the shelf's custom views, read by index with obtainStyledAttributes.
 */
public final class StyleRes {

    private StyleRes() {
    }

    /** Attribute sets; the order of each array gives the index a view reads an attribute at. */
    public static final class DigitTextStyleable {

        private DigitTextStyleable() {
        }

        /** 0 count, 1 visible, 2 normal colour, 3 selected colour, 4 dot spacing, 5 dot radius. */
        public static final int[] BannerIndicatorView = R.styleable.BannerIndicatorView;

        /** 0 auto-scroll interval (ms), 1 can loop. */
        public static final int[] ShelfTopBanner = R.styleable.ShelfTopBanner;
    }
}
