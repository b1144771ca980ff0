package db;

import com.torbedor.iReader.DB.SPHelper;

/**
 * The server-set switches of the paid chapter page's offers, kept in the app's preferences as
 * booleans named "{@code <switch>_<feeType>}" (e.g. "VIDEOFEE_20": the "watch a video" offer for
 * fee type 20). A switch never set is off.
 */
public final class VideoFeeConfig {

    private VideoFeeConfig() {
    }

    public static boolean isEnabled(String name, int feeType) {
        return SPHelper.getInstance().getBoolean(name + "_" + feeType, false);
    }
}
