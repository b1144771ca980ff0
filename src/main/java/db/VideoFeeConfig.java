/*
 * Answers whether a paid-chapter offer is on by asking the ad proxy for the strategy of the named
 * position; a null or empty strategy means off.
 */
package db;

import android.text.TextUtils;

import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;

/**
 * The switches of the paid chapter page's offers. Each is an ad position (e.g. "VIDEOFEE", the
 * "watch a video" offer, ADConst.POSITION_ID_VIDEO_FEE), on while the ad plugin has a strategy for
 * that position ({@link AdUtil#getAdStrategy}); with no ad plugin it is off. The fee type does not
 * enter into it.
 */
public final class VideoFeeConfig {

    private VideoFeeConfig() {
    }

    /**
     * The strategy is looked up on every call and not cached here, so the answer follows strategy
     * changes.
     */
    public static boolean isEnabled(String name, int feeType) {
        return !TextUtils.isEmpty(AdUtil.getAdStrategy(ProxyFactory.createProxy(AdProxy.class), name));
    }
}
