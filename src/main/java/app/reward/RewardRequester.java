/*
 * Claims a reward for watching a video. buildRewardParams assembles the query from the user,
 * video, book and chapter, and requestWatchReward sends it and maps the JSON code to the callback.
 * Success passes on the raw answer string. A non-zero code shows the server's message and ends in
 * failure.
 */
package app.reward;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountIdeaSync;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import java.util.Map;

import org.json.JSONObject;

public class RewardRequester {

    public interface RewardCallback {
        void onSuccess(Object data);
        void onFailure();
    }

    /**
     * The book fields are added after the common parameters, so they replace any same keys. For
     * chapterId 12 and isTing 0, the map holds cid "12" and isTing "0".
     */
    public static Map<String,String> buildRewardParams(String videoId, String bookId, int chapterId, int isTing, int bookType) {
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("usr", Account.getInstance().getUserName());
        params.put("videoId", videoId);
        AccountIdeaSync.putCommonParams(params);
        params.put("bid", bookId);
        params.put("cid", String.valueOf(chapterId));
        params.put("isTing", String.valueOf(isTing));
        params.put("bookType", String.valueOf(bookType));
        return params;
    }

    /**
     * A request error is logged and a non-zero code shows the server msg as a toast; both, and an
     * unreadable answer, end in onFailure.
     */
    public void requestWatchReward(Map<String,String> params, final RewardCallback callback) {
        HttpChannel ch = new HttpChannel();
        // The URL is built before the listener is attached; only the request itself needs the
        // listener in place.
        String url = URL.appendURLParamNoSign(URL.URL_ORDER_WATCHEN) + "&" + Util.getUrledParamStr(params);
        
        ch.setOnHttpEventListener(new HttpEventListener2() {

            @Override
            public void onHttpEvent(HttpEvent event, int what, Object obj) {
                // 0: error, 5: response received
                if (what == 0) {
                    LOG.I("GZGZ_Video", " requestWatchReward  HTTP.EVENT_ON_ERROR ");
                    if (callback != null) {
                        callback.onFailure();
                    }
                } else if (what == 5) {
                    // A null or non-string body calls neither callback, so the caller hears
                    // nothing.
                    if (null != obj && obj instanceof String) {
                        try {
                            JSONObject jobj = new JSONObject((String) obj);
                            // A missing code reads as 0 and counts as success.
                            int code = jobj.optInt("code");
                            if (code == 0) {
                                //奖励成功
                                if (callback != null) {
                                    // The unparsed response string is passed on, not the
                                    // JSONObject.
                                    callback.onSuccess(obj);
                                }
                            } else {
                                //奖励失败,透传服务器的msg
                                APP.showToast(jobj.optString("msg"));
                                if (callback != null) {
                                    callback.onFailure();
                                }
                            }
                        } catch (Exception e) {
                            LOG.e(e);
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    }
                }
            }
        });
        
        // The answer arrives later through the listener above.
        ch.request(url);
    }

}
