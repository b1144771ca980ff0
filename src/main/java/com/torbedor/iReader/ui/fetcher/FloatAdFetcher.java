/*
 * Loads the floating-ad list from a signed endpoint once and hands each page, shelf or store, the
 * first ad whose showLocation equals its target string. Callers use the lazily created singleton
 * and call fetchForShelf or fetchForStore. If the list is already cached, the callback runs at
 * once. Otherwise the callback is stored per target and a request starts unless one is in flight.
 * The HTTP listener clears requesting and parses on success, caching the list. It then notifies
 * every pending callback and empties the map, so each stored callback is called at most once.
 */
package com.torbedor.iReader.ui.fetcher;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 浮窗广告拉取,同时只能发起一次拉取
 */
public class FloatAdFetcher {
    //书架target
    private static final String SHELF_TARGET = "target=BookShelfFragment";
    //书城target
    private static final String STORE_TARGET = "target=BookStoreFragment";
    //单例实例
    private static FloatAdFetcher instance;

    //所有的浮窗广告
    private List<FloatAd> ads;
    /**
     * key:target,不同的页面使用不同的回调对象,{@link #SHELF_TARGET}
     */
    private Map<String, FloatAdCallback> callbacks = new HashMap<String, FloatAdCallback>();

    /**
     * True while a request is outstanding, so callers arriving meanwhile share one network call
     * instead of starting another.
     */
    private boolean requesting;

    public static FloatAdFetcher getInstance() {
        if (instance == null) {
            instance = new FloatAdFetcher();
        }
        return instance;
    }

    private FloatAdFetcher() {
    }

    public void fetchForShelf(FloatAdCallback callback) {
        enqueue(SHELF_TARGET, callback);
    }

    public void fetchForStore(FloatAdCallback callback) {
        enqueue(STORE_TARGET, callback);
    }

    //添加到队列
    private void enqueue(String target, FloatAdCallback callback) {
        // A cached list, even an empty one, is answered synchronously. findAdByTarget returns null
        // when nothing matches, so callbacks must accept a null ad.
        if (ads != null) {
            callback.onSuccess(findAdByTarget(target));
            return;
        }
        // Keyed by target, so a second request for the same page before the response arrives
        // replaces the earlier callback, and only the latest one is notified.
        callbacks.put(target, callback);
        requestAds();
    }

    private FloatAd findAdByTarget(String target) {
        if (ads == null) {
            return null;
        }
        for (FloatAd ad : ads) {
            // The first matching entry wins, and later entries with the same location are ignored.
            if (target.equals(ad.getShowLocation())) {
                return ad;
            }
        }
        return null;
    }

    /**
     * 实际拉取广告配置
     */
    private void requestAds() {
        // The callback stored above just waits for the in-flight response.
        if (requesting) return;
        requesting = true;
        HttpChannel channel = new HttpChannel();
        Map<String, String> params = new HashMap<String, String>();
        params.put("usr", PluginRely.getUserName());
        // Sign parameters are added before the parameters are sorted and joined, so they are part
        // of the query string.
        PluginRely.addSignParam(params);
        String url = PluginRely.appendURLParam(URL.URL_OPERATE_FLOAT + "?" + Util.getSortedParamStr(params));
        channel.setOnHttpEventListener(new HttpEventListener2() {
            @Override
            public void onHttpEvent(HttpEvent event, int msgType, Object resultObj) {
                switch (msgType) {
                    case 0:
                        requesting = false;
                        //请求失败或网络异常
                        for (String key : callbacks.keySet()) {
                            FloatAdCallback callback = callbacks.get(key);
                            if (callback != null) {
                                // Every pending page gets the same error code -1 with an empty
                                // message.
                                callback.onError(-1, "");
                            }
                        }
                        //清空所有回调
                        callbacks.clear();
                        break;
                    case 5:
                        //请求成功
                        requesting = false;
                        // parseResponse does not throw: on a non-zero code or bad JSON it returns
                        // a response whose ads is null.
                        FloatAdResponse response = parseResponse(String.valueOf(resultObj));
                        // In that case ads stays null, so this round's callbacks get
                        // onSuccess(null) and the next fetch issues a fresh request.
                        ads = response.ads;
                        for (String key : callbacks.keySet()) {
                            FloatAdCallback callback = callbacks.get(key);
                            if (callback != null) {
                                callback.onSuccess(findAdByTarget(key));
                            }
                        }
                        //清空所有回调
                        callbacks.clear();
                        break;
                }
            }
        });
        channel.getUrlString(URL.appendURLParam(url), 0, 0);
    }

    //解析响应
    private FloatAdResponse parseResponse(String result) {
        FloatAdResponse response = new FloatAdResponse();
        try {
            JSONObject object = new JSONObject(result);
            response.code = object.optInt("code");
            if (response.code == 0) {
                //请求成功
                JSONObject body = object.optJSONObject("body");
                // A missing body makes this line throw a NullPointerException, which the catch
                // below turns into code -2.
                JSONArray array = body.optJSONArray("float");
                List<FloatAd> advs = new ArrayList<FloatAd>();
                // A missing float array yields an empty list, which is cached as loaded with no
                // ads.
                int length = array == null ? 0 : array.length();
                for (int i = 0; i < length; i++) {
                    // getJSONObject throws if an element is not an object, so one bad element
                    // fails the whole parse with code -2.
                    JSONObject item = array.getJSONObject(i);
                    FloatAd adv = new FloatAd();
                    // Missing keys become "" for strings and 0 for numbers rather than failing.
                    adv.setShowLocation(item.optString("showLocation"));
                    adv.setJumpUrl(item.optString("jumpUrl"));
                    adv.setPicUrl(item.optString("picUrl"));
                    adv.setStartTime(item.optLong("startTime"));
                    adv.setEndTime(item.optLong("endTime"));
                    adv.setId(item.optInt("id"));
                    adv.setDisplayName(item.optString("displayName"));
                    adv.setAdId(item.optInt("adId"));
                    adv.setAdName(item.optString("adName"));
                    advs.add(adv);
                }
                response.ads = advs;
            } else {
                //服务端返回的错误信息
                response.msg = object.optString("msg");
            }
        } catch (Exception e) {
            //数据格式错误
            response.code = -2;
            response.msg = "格式错误";
        }
        return response;
    }

    //回调
    public interface FloatAdCallback {
        /**
         * ad is null when no entry matches the page's target or when the response carried no list.
         */
        void onSuccess(FloatAd ad);

        void onError(int errCode, String errMsg);
    }

    //实际响应
    public class FloatAdResponse {
        public int code;
        public String msg;
        public List<FloatAd> ads;
    }
}
