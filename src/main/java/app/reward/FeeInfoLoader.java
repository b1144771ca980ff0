/*
 * Asks the server for a book's fee details and reports them through a callback. The query carries
 * the book id, the user name and the common account parameters. The HTTP listener parses the JSON
 * answer into a FeeInfo when the code is 0 and reports failure otherwise. The request goes out
 * only after the listener is attached.
 */
package app.reward;

import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountIdeaSync;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.NetworkStatus;
import com.torbedor.iReader.tools.StringUtils;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import app.feeinfo.FeeInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FeeInfoLoader {

    public interface FeeInfoCallback {
        void onFeeInfo(FeeInfo fee);
        void onFailure();
    }

    /**
     * The callback may be null. An empty bid or no network returns without calling it at all.
     */
    public void queryFeeInfo(String bid, final FeeInfoCallback callback)
    {
        if (TextUtils.isEmpty(bid)) {
            LOG.I("gzgz", "书籍id为空");
            return;
        }
        
        if (NetworkStatus.isNoNetwork()) {
            return;
        }

        String UrlValue = URL.URL_READ_FEE_INFO;
        final Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("bid", bid);
        mParams.put("usr", Account.getInstance().getUserName());
        // Common parameters are added after bid and usr, so any shared key ends up with the common
        // value.
        AccountIdeaSync.putCommonParams(mParams);

        HttpChannel ch = new HttpChannel();
        ch.setOnHttpEventListener(new HttpEventListener2() {
            
            @Override
            public void onHttpEvent(HttpEvent event, int what, Object obj) {
                // 0: error, 5: response received
                if (what == 0) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                } else if (what == 5) {
                    String jsonString = ((String) obj);
                    // An empty body is a failure.
                    if (StringUtils.isEmpty(jsonString)) {
                        if (callback != null) {
                            callback.onFailure();
                        }
                        return;
                    }
                    try {
                        JSONObject jsonObj = new JSONObject(jsonString);
                        // optInt gives 0 when "code" is missing, so such an answer is treated as
                        // success.
                        int code = jsonObj.optInt("code");
                        JSONObject body = jsonObj.optJSONObject("body");
                        // With code 0 but no body, optBoolean throws; the catch below reports a
                        // failure.
                        if (code == 0) {
                            FeeInfo fee = new FeeInfo();
                            fee.isAsset = body.optBoolean("isAsset", false);
                            fee.isFree = body.optBoolean("isFree", false);
                            // A missing feeUnit becomes -1, and missing flags become false.
                            fee.feeUnit = body.optInt("feeUnit", -1);
                            if (callback != null) {
                                callback.onFeeInfo(fee);
                            }
                        } else {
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
        });

        // The signed-free base URL gets the encoded parameters appended after "&". Events other
        // than 0 and 5 are ignored.
        String requestUrl = URL.appendURLParamNoSign(UrlValue) + "&" + Util.getUrledParamStr(mParams);
        ch.request(requestUrl);
    }

}
