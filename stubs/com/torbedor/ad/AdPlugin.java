// Stand-in for the ad plugin behind AdProxy (a separate module no registry serves): it loads and shows no display ad, has a
// strategy only for the reward video positions, and a reward video counts as watched only after a test's own watchNextVideo().
package com.torbedor.ad;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.ad.ADConst;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

public class AdPlugin implements AdProxy {

    private static final AtomicInteger VIDEOS = new AtomicInteger();
    private static volatile boolean watchNext;

    /** The user watches the next reward video to its end; any other one is closed before it ends. */
    public static void watchNextVideo() {
        watchNext = true;
    }

    /** No position (splash, hot start, page, insert, read end, shelf) has an ad. */
    @Override
    public boolean isShowAd(Bundle bundle) {
        return false;
    }

    /** No ad view for any position. */
    @Override
    public IAdView getAdView(Context context, Handler handler, String positionIds) {
        return null;
    }

    @Override
    public IAdView getAdView(Context context, String positionIds) {
        return null;
    }

    /** The reward video positions (VIDEOFEE, VIDEOFREE) play reward videos; no other position has a strategy. */
    @Override
    public String getAdStrategy(String position) {
        return ADConst.POSITION_ID_VIDEO_FEE.equals(position) || ADConst.POSITION_ID_VIDEO_FREE.equals(position)
                ? "{\"position\":\"" + position + "\",\"type\":\"reward_video\"}" : "";
    }

    /**
     * "get_video_data" answers false under the asked key ("param_video": not in ad-free time, no
     * video text); "show_video" plays a new reward video and replies to {@code callback} whether it
     * was watched ("reward_video_result") and the video's id ("param_video_setting_id"); every
     * other command has nothing to do. Each reply is also returned.
     */
    @Override
    public Bundle transact(Bundle params, Callback callback) {
        Bundle reply = new Bundle();
        String command = params == null ? null : params.getString(ADConst.COMMAND);
        if (ADConst.ADVideoConst.COMMAND_GET_VIDEO_DATA.equals(command)) {
            reply.putBoolean(params.getString(ADConst.ADVideoConst.PARAM_VIDEO), false);
        } else if (ADConst.ADVideoConst.COMMAND_SHOW_VIDEO.equals(command)) {
            reply.putBoolean(ADConst.ADVideoConst.REWARD_VIDEO_RESULT, watchNext);
            reply.putString(ADConst.ADVideoConst.PARAM_VIDEO_SETTING_ID, "video" + VIDEOS.incrementAndGet());
            watchNext = false;
            if (callback != null) {
                callback.onReply(reply);
            }
        }
        return reply;
    }

    @Override
    public Object transactObject(int action, Object obj, Callback callback) {
        return null;
    }

    @Override
    public void loadAdStrategy(String keyRoom, String adKey) {
    }

    @Override
    public void onVideoExpose(String posId, View container, int pOrientation) {
    }

    @Override
    public void onExpose(String posId) {
    }

    @Override
    public void onExpose(String posId, View container) {
    }

    @Override
    public void onClick(String posId) {
    }

    @Override
    public void setLogState(boolean isOpen) {
    }

    @Override
    public void terminateSDK() {
    }

    @Override
    public void initMiaoZhen(Context context, String mac) {
    }

    @Override
    public void onJSExpose(String posId, View container) {
    }

    @Override
    public void onJSVideoExpose(String pPosId, View pContainer) {
    }

    @Override
    public void miaozhenJsExpose(JSONObject pObject) {
    }

    @Override
    public void stop(String pPosId) {
    }

    @Override
    public void onEventMsg(int what, String arg) {
    }
}
