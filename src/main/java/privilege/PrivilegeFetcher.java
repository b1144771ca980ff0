/*
 * Requests the user's privilege info from the server and reports the result to one listener on the
 * handler returned by APP.getCurrHandler(). A loading flag drops new requests while one is
 * pending. Each parsed reply is also written in full to a cache file on a single background
 * thread. The reply is decoded along code, body.userInfo.vipInfo into PrivilegeData, and any other
 * shape ends as null. The flag is cleared in notifyError and notifySuccess, so both must run for
 * the next request to be sent.
 */
package privilege;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountIdeaSync;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 服务端获取特权信息
 */
public class PrivilegeFetcher {
    /**
     * Set in requestPrivilege and cleared only by notifyError or notifySuccess.
     */
    private boolean loading;
    /**
     * A single thread runs the cache writes one at a time in submission order, so a later reply
     * overwrites an earlier one.
     */
    private ExecutorService executor;
    private PrivilegeListener<PrivilegeData> listener;

    public PrivilegeFetcher(PrivilegeListener<PrivilegeData> l) {
        listener = l;
        executor = Executors.newSingleThreadExecutor();
    }

    public void requestPrivilege() {
        // A call made while a request is pending returns without any callback for that call.
        if (loading) {
            return;
        }

        loading = true;

        Map<String, String> map = new HashMap();
        map.put("", Account.getInstance().getUserName());
        // Adds the shared account parameters to the map before it is turned into a sorted query
        // string.
        AccountIdeaSync.putCommonParams(map);
        HttpChannel c = new HttpChannel();
        c.setOnHttpEventListener(new HttpEventListener2() {
            @Override
            public void onHttpEvent(HttpEvent event, int msgType, Object obj) {
                switch (msgType) {
                    // Message type 0 is reported to the listener as error -1 with the
                    // network-error text.
                    case 0:
                        notifyError(-1, APP.getString(R.string.tip_internet_error));
                        break;
                    case 5:
                        // Message type 5 with no payload is reported as the same error.
                        if (obj == null) {
                            notifyError(-1, APP.getString(R.string.tip_internet_error));
                        } else {
                            // parseResponse can return null. notifySuccess still sends it, and
                            // PrivilegeStore.handleInfo ignores null.
                            PrivilegeData info = parseResponse((String) obj);
                            notifySuccess(info);
                        }

                        break;
                    default:
                        break;
                }
            }
        });
        // The sorted query string keeps the parameter order the same for the same values.
        c.request(URL.appendURLParam(URL.URL_MINE_INFO + "?" + Util.getSortedParamStr(map)), 2, 1);
    }

    private PrivilegeData parseResponse(String response) {
        PrivilegeData info = null;

        try {
            JSONObject object = new JSONObject(response);
            // The whole reply is cached before the code is checked, so replies with a non-zero
            // code are written too.
            cacheResponse(object);
            int code = object.optInt("code");

            // Only code 0 with body, userInfo and vipInfo all present produces data; every other
            // case leaves info null.
            if (code == 0) {
                JSONObject body = object.optJSONObject("body");

                if (body != null) {
                    JSONObject userInfo = body.optJSONObject("userInfo");

                    if (userInfo != null) {
                        info = PrivilegeData.fromJson(userInfo.optJSONObject("vipInfo"));
                    }
                }
            }
        } catch (Exception e) {
            // A parse failure is reported to the crash collector and ends as null info, not as an
            // error callback.
            CrashHandler.throwCustomCrash("PRIVILEGE_CRASH", e);
        }

        return info;
    }

    private void cacheResponse(JSONObject response) {
        // Path and text are computed on the calling thread, so the task only performs file IO.
        final String path = getCachePath();
        final String content = response.toString();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                FILE.createDirWithFile(path);
                FILE.writeFile(content.getBytes(), path);
            }
        });
    }

    private String getCachePath() {
        String url = URL.URL_MINE_INFO;
        // The file name is the hash code of URL_MINE_INFO, so every user's reply goes to the same
        // file.
        return PluginRely.getCacheDir() + url.hashCode();
    }

    private void notifyError(final int code, final String msg) {
        // The flag is cleared before the callback is posted, so another request can start before
        // the listener runs.
        loading = false;
        APP.getCurrHandler().post(new Runnable() {
            @Override
            public void run() {
                // The null check lets a fetcher built with a null listener still complete without
                // failing.
                if (listener != null) {
                    listener.onError(code, msg);
                }
            }
        });
    }

    private void notifySuccess(final PrivilegeData info) {
        loading = false;
        APP.getCurrHandler().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSuccess(info);
                }
            }
        });
    }
}
