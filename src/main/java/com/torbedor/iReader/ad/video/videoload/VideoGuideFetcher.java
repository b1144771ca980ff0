/*
 * Requests the guide config from the server and keeps the loading screen's GIF cache current. The
 * HTTP callback parses the JSON and stores a changed URL both in VideoGuideActivity's static field
 * and in preferences. When the URL changed, or no cached file exists while some URL is known, it
 * posts a Glide download-only request to the handler. The downloaded file is then copied to the
 * fixed save path. Failures end silently or are only logged.
 */
package com.torbedor.iReader.ad.video.videoload;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.glide.Glide;
import com.torbedor.iReader.cache.glide.request.GenericRequest;
import com.torbedor.iReader.cache.glide.request.animation.GlideAnimation;
import com.torbedor.iReader.cache.glide.request.target.SimpleTarget;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoGuideFetcher {

    /**
     * Fire-and-forget: nothing is returned, and exceptions while setting up the request are only
     * printed.
     */
    public static void preloadVideoGuide() {
        HttpChannel httpChannel = new HttpChannel();
        try {
            httpChannel.setOnHttpEventListener(new HttpEventListener2() {
                @Override
                public void onHttpEvent(HttpEvent event, int tag, Object param) {
                    // Only event tag 5 is treated as a response carrying the body string; other
                    // tags are ignored.
                    if (tag == 5) {
                        String result = (String) param;
                        parseGuideResponse(result);
                    }
                }
            });
            httpChannel.requestUrl(URL.appendURLParamNoSign(URL.URL_VIDEO_PRELOAD));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void parseGuideResponse(String result) {
        if (TextUtils.isEmpty(result)) {
            return;
        }
        try {
            JSONObject object = new JSONObject(result);
            // optInt yields 0 when "code" is missing, so only an explicit non-zero code stops
            // processing.
            int code = object.optInt("code");
            if (code != 0) {
                return;
            }
            JSONObject body = object.optJSONObject("body");
            if (body == null) {
                return;
            }

            boolean needLoadGif = false;
            // optString yields "" when "imgUrl" is missing, and the isEmpty check then treats it
            // as no new URL.
            String imgUrl = body.optString("imgUrl");
            // 最新版本的 URL 不为空，且与本地不一致时，保存新的图片地址
            if (!TextUtils.isEmpty(imgUrl) && !imgUrl.equals(VideoGuideActivity.guideGifUrl)) {
                VideoGuideActivity.guideGifUrl = imgUrl;
                SPHelper.getInstance().setString(VideoGuideActivity.GUIDE_GIF_KEY, imgUrl);
                LOG.D("VideoGuideFetcher", "gif url change :" + imgUrl);

                needLoadGif = true;
            }

            // 没有图片缓存 且地址不为空
            needLoadGif = !FILE.isExist(VideoGuideActivity.GIF_SAVE_PATH) && !TextUtils.isEmpty(VideoGuideActivity.guideGifUrl) || needLoadGif;

            // Downloads if the URL changed, or if the file is missing and a URL is known (for
            // example after an earlier write failed). An unchanged URL with an existing file skips
            // the download.
            if (needLoadGif) {
                LOG.D("VideoGuideFetcher", "need load gif ");
                // The Glide request is posted to the handler from APP.getCurrHandler, so it starts
                // on that handler's thread rather than on the thread that delivered the HTTP
                // response.
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // 预加载加载图片
                        Glide.with(APP.getAppContext())
                                .load(VideoGuideActivity.guideGifUrl)
                                .downloadOnly(new SimpleTarget<File>() {
                                    @Override
                                    public void onResourceReady(File resource, GlideAnimation<? super File> glideAnimation, GenericRequest request, boolean isFromMemoryCache) {
                                        LOG.D("VideoGuideFetcher", "load gif  onResourceReady");
                                        try {
                                            // Overwrites the fixed path that
                                            // VideoGuideActivity.onCreate loads from. A failed
                                            // write is only logged; if no file ends up at the
                                            // path, the next preload tries the download again.
                                            boolean success = FILE.writeFile(new FileInputStream(resource), VideoGuideActivity.GIF_SAVE_PATH);
                                            if (success) {
                                                LOG.D("VideoGuideFetcher", "load gif  writeFile success");
                                            } else {
                                                LOG.D("VideoGuideFetcher", "load gif  writeFile fail");
                                            }
                                        } catch (Exception e) {
                                            LOG.D("VideoGuideFetcher", "load gif  writeFile Exception");
                                        }
                                    }
                                });
                    }
                });
            }

        } catch (JSONException jsonException) {
            // Malformed JSON is ignored, and the stored URL stays as it was.
            return;
        }
    }
}
