/*
 * Keeps the local Account in step with the server and serves as a base class for account requests.
 * The static sync registers a guest when no name is stored. Otherwise it posts the stored name and
 * p1 through HttpChannel and, on a code-0 answer, hands the body to Account.applyServerInfo; a
 * class-wide flag keeps a single sync in flight. Static helpers add the common and signature
 * parameters to request maps. Instances keep the result of the last answer read by parseResponse,
 * which also stores any login the answer carries.
 */
package com.torbedor.iReader.account;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Brings the local {@link Account} in line with the server: posts the stored user name and p1 to
 * {@code URL_BASE_PHP + "/zyuc/api/account/sync"}; the server answers
 * {@code {"code":0,"body":{account}}} with the current account, which is saved. With no account
 * stored, {@link RegisterRequest} makes a guest account.
 */
public class AccountIdeaSync {

    private static final String PATH = "/zyuc/api/account/sync";

    /**
     * Read and written under the class lock; cleared when the request ends in success or failure.
     */
    private static boolean syncing;

    /**
     * Starts one sync unless one is already running; may be called from any thread. Without a
     * stored account (the first start) the device registers a guest account instead.
     */
    public static void sync() {
        // Checked before the lock, so a registration does not mark a sync as running.
        if (Account.getInstance().getUserName().isEmpty()) {
            new RegisterRequest().requestRegister();
            return;
        }
        synchronized (AccountIdeaSync.class) {
            if (syncing) {
                return;
            }
            syncing = true;
        }
        Account account = Account.getInstance();
        Map<String, String> params = new HashMap<>();
        params.put("usr", account.getUserName());
        params.put("p1", account.getP1());
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener2() {
            @Override
            public void onHttpEvent(HttpEvent event, int msgType, Object msgObj) {
                // Other event types leave the flag set, because the request has not ended.
                if (msgType != HttpEvent.EVENT_SUCCESS && msgType != HttpEvent.EVENT_FAIL) {
                    return;
                }
                synchronized (AccountIdeaSync.class) {
                    // Cleared on failure too, so a later call can start a new sync.
                    syncing = false;
                }
                if (msgType == HttpEvent.EVENT_SUCCESS) {
                    apply((String) msgObj);
                }
            }
        });
        channel.getUrlStringWithParams(URL.appendURLParam(URL.URL_BASE_PHP + PATH), params);
    }

    private static void apply(String response) {
        try {
            JSONObject json = new JSONObject(response);
            JSONObject body = json.optJSONObject("body");
            // The answer needs code 0 and an object body. Any other answer, or text that is not
            // JSON, leaves the account as it is.
            if (json.optInt("code", -1) == 0 && body != null) {
                Account.getInstance().applyServerInfo(body);
            }
        } catch (JSONException ignored) {
        }
    }

    /** Adds the request signature: timestamp and sign = Account.getSign of the sorted params. */
    public static void addSignParam(Map<String, String> params) {
        // The timestamp goes in first so it is part of the signed string. sign is added only after
        // that string is built, so it is not signed itself, and it is "" when there is no session.
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        params.put("sign", Account.getInstance().getSign(Util.getSortedParamStr(params)));
    }

    /** As {@link #addSignParam(Map)}. */
    public static void addSignParams(Map<String, String> params) {
        addSignParam(params);
    }

    /** Adds the common account parameters of a request: the user name (usr) and p1. */
    public static void putCommonParams(Map<String, String> params) {
        Account account = Account.getInstance();
        params.put("usr", account.getUserName());
        params.put("p1", account.getP1());
    }

    /** The server's code and message of the last answer this request read. */
    protected int resultCode;
    protected String resultMsg;
    /** Asked before the account is switched; may veto the switch. */
    protected IAccountChangeCallback accountChangeCallback;
    private boolean active;

    /** Marks this request as running; its answers are handled from now on. */
    protected void activate() {
        active = true;
    }

    /** True once the request runs; answers of an inactive request are dropped. */
    protected boolean isActive() {
        return active;
    }

    /**
     * Reads the code and msg of a JSON answer; true for code 0. A successful answer whose body
     * names a user (a login) is stored as the account (loginData, loginFlag, accountFlag).
     */
    protected boolean parseResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            resultCode = json.optInt("code", -1);
            resultMsg = json.optString("msg", "");
            JSONObject body = json.optJSONObject("body");
            // A login needs code 0, a body and a non-empty userName, e.g.
            // {"code":0,"body":{"userName":"u1"}}.
            loginFlag = resultCode == 0 && body != null && body.optString("userName", "").length() > 0;
            loginData = body == null ? null : body.toString();
            accountFlag = false;
            if (loginFlag) {
                // Compared before applyServerInfo writes the new name, so it reflects the account
                // stored before this answer.
                accountFlag = !body.optString("userName").equals(Account.getInstance().getUserName());
                Account.getInstance().applyServerInfo(body);
            }
            return resultCode == 0;
        } catch (JSONException e) {
            // Text that is not JSON counts as a failure with code -1.
            resultCode = -1;
            return false;
        }
    }

    /** Of the last login answer read by parseResponse: its body (JSON), null when none. */
    protected String loginData;
    /** True when the last answer read by parseResponse logged a user in. */
    protected boolean loginFlag;
    /** True when that login switched to another account than the one stored before. */
    protected boolean accountFlag;
}
