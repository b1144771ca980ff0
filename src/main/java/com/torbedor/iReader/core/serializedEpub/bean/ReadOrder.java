/*
 * Groups what is needed to show and pay for a locked chapter: a download record built on the app's
 * download info, the price, the fee page contents and the preview text. All fields are public and
 * filled by other code.
 */
package com.torbedor.iReader.core.serializedEpub.bean;

import com.torbedor.iReader.core.download.DOWNLOAD_INFO;

/**
 * The order of a chapter that must be paid for before it is read: what is downloaded, what it
 * costs, the fee page's info and the preview text.
 */
public class ReadOrder {

    public ChapDownloadInfo downloadInfo;

    public ChargingInfo chargingInfo;

    public FeePreInfo mFeePreInfo;

    /** The chapter's preview text; "fee_preview_load_error" when it could not be loaded. */
    public String mPreReadValue;

    /** The chapter file being downloaded once the order is paid. */
    public static class ChapDownloadInfo extends DOWNLOAD_INFO {
        /**
         * A fixed version id keeps serialized download records readable as this class.
         */
        private static final long serialVersionUID = 1L;

        public int bookId;
        public int chapterId;
        /** Fee unit of the book (0 unknown, else per chapter / per book). */
        public int feeUnit;
        public String chapterPreReadUrl;
        public long fileCurrSize;
    }

    /** What the chapter costs. */
    public static class ChargingInfo {
        /**
         * A numeric amount, kept apart from the fee page's price text mPrice.
         */
        public float price;
    }

    /** The fee page's info: price, balance, auto-buy switch, buttons and an ad button. */
    public static class FeePreInfo {
        public String mPrice;
        public String mAmount;
        public boolean mAutoBuySwitch;
        public FeeButton[] mFeeButtons;
        /**
         * The ad link uses the same shape as the fee buttons: label, type and URL.
         */
        public FeeButton mAdInfo;
    }
}
