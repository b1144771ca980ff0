/*
 * Requests one chapter's VIP read data from a PHP endpoint and reports the outcome through the
 * callback given to the constructor. fetchChapter builds the query URL, registers a listener and
 * starts the request. The listener checks the JSON code, then maps the whole body to VipBean
 * through JsonUtil. Each call makes its own HttpChannel, so calls do not share state beyond the
 * callback.
 */
package com.torbedor.iReader.ui.fetcher;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import org.json.JSONException;
import org.json.JSONObject;

public class VipChapterFetcher {

    private VipChapterCallback callback;

    public static final String READ_URL = URL.URL_BASE_PHP + "/zybk/api/book/read";

    public interface VipChapterCallback {
        public void onSuccess(VipBean vipBean);

        public void onError();
    }

    public VipChapterFetcher(VipChapterCallback callback) {
        this.callback = callback;
    }

    /**
     * Arguments pass to buildUrl by position: chapterId fills the bid parameter and chapterUrlId
     * fills chapterId.
     */
    public void fetchChapter(final String chapterId, final String chapterUrlId) {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener2() {
            @Override
            public void onHttpEvent(HttpEvent event, int type, Object data) {
                switch (type) {
                    // 加载完成
                    case 5:
                        // The cast assumes the payload is a String; a null payload makes the
                        // JSONObject constructor throw, which is reported through onError.
                        String json = (String) data;
                        try {
                            JSONObject object = new JSONObject(json);
                            // A missing code defaults to -1, so such responses go to onError.
                            int code = object.optInt("code", -1);
                            if (code == 0) {
                                // parseVip returns null if mapping fails, so onSuccess can receive
                                // a null bean.
                                VipBean vipBean = parseVip(json);
                                if (callback != null) {
                                    callback.onSuccess(vipBean);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onError();
                            }
                        }
                        break;
                    case 0:
                        if (callback != null) {
                            callback.onError();
                        }
                        break;
                }
            }
        });
        channel.getUrlString(buildUrl(chapterId, chapterUrlId), 2, 1);
    }

    private String buildUrl(String bookId, String chapterId) {
        // An empty or null second argument yields "chapterId=" with no value. The first argument
        // is concatenated unchecked, so null becomes the text "null".
        String url = READ_URL + "?bid=" + bookId + "&chapterId=" + (TextUtils.isEmpty(chapterId) ? "" : chapterId);
        return URL.appendURLParam(url);
    }

    private VipBean parseVip(String content) {
        try {
            return JsonUtil.fromJson(content, VipBean.class);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
