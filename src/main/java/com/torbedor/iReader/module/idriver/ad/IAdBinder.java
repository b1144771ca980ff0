/*
 * Service contract of the ad module: whether to show an ad, loading and reading strategies,
 * reporting exposures and clicks (including from JS and video), SDK logging and shutdown, and
 * creating IAdView instances for position ids. Methods marked @VersionCode(17101756) carry that
 * version tag, while the others carry none.
 */
package com.torbedor.iReader.module.idriver.ad;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.torbedor.iReader.module.idriver.IBinder;
import com.torbedor.iReader.reject.VersionCode;

import org.json.JSONObject;

public interface IAdBinder extends IBinder {

    boolean isShowAd(Bundle bundle);

    void loadAdStrategy(String keyRoom, String adKey);


    @VersionCode(17101756)
    public void onVideoExpose(String posId, View container, int pOrientation);

    @VersionCode(17101756)
    public void onExpose(String posId);

    @VersionCode(17101756)
    public void onExpose(String posId, View container);

    @VersionCode(17101756)
    public void onClick(String posId);

    @VersionCode(17101756)
    public void setLogState(boolean isOpen);

    @VersionCode(17101756)
    public void terminateSDK();

    @VersionCode(17101756)
    public void initMiaoZhen(Context context, String mac);

    @VersionCode(17101756)
    public String getAdStrategy(String ydLoadsRoom);
    /**
     * Two getAdView overloads exist; this one also receives a Handler, while the one below takes
     * only a Context and the position ids.
     */
    IAdView getAdView(Context context, Handler mHandler, String positionIds);

    @VersionCode(17101756)
    public void onJSExpose(String posId, View container);

    @VersionCode(17101756)
    public void onJSVideoExpose(String pPosId, View pContainer);

    @VersionCode(17101756)
    public void miaozhenJsExpose(JSONObject pObject);

    IAdView getAdView(Context context, String positionIds);

    @VersionCode(17101756)
    public void stop(String pPosId);

    void onEventMsg(int what, String arg);

}
