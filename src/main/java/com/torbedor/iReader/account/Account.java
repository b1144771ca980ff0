/*
 * Keeps the current user's account in a private SharedPreferences file behind one shared instance.
 * The file is opened lazily on the first read, or by init, and every string getter defaults to "".
 * The writers applyServerInfo, saveAccount and logout tell registered callbacks before and after a
 * change of user name, bracketing the write so the before-call sees the old values and the
 * after-call the new. The other setters write single keys without notifying anyone. getSign signs
 * request parameters with the session id, and the old-user flag is fixed when the file is first
 * opened in the process.
 */
package com.torbedor.iReader.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The current user account, kept in the SharedPreferences file "account". The server hands it
 * out through {@link AccountIdeaSync}; until then every value is "". A user counts as old when an
 * account was already stored when this process first loaded it.
 */
public class Account {

    private static final String PREFS = "account";
    private static final String K_USER_NAME = "user_name";
    private static final String K_USER_ID = "user_id";
    private static final String K_SESSION_ID = "session_id";
    private static final String K_P1 = "p1";
    private static final String K_AVATAR = "avatar";
    private static final String K_F_NAME = "f_name";
    private static final String K_F_NICK = "f_nick";
    private static final String K_LOGGED_IN = "logged_in";

    private static final Account INSTANCE = new Account();

    /**
     * The copy-on-write list lets a callback remove itself, as AccountHelper's does, while
     * notifyBefore or notifyAfter iterate over it.
     */
    private final List<IAccountChangeCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Null until load runs; it is read and set under the instance lock in init, prefs and
     * isAccountLoaded.
     */
    private SharedPreferences prefs;
    /**
     * Set once by load: true when a user name was already stored at the moment the file was
     * opened.
     */
    private boolean oldUser;

    private Account() {
    }

    public static Account getInstance() {
        return INSTANCE;
    }

    /** Loads the stored account; {@code onLoaded} (may be null) runs once it is available. */
    public void init(Context context, Runnable onLoaded) {
        // The lock keeps init and a lazy prefs() call on another thread from loading twice; a null
        // context leaves the account unloaded.
        synchronized (this) {
            if (prefs == null && context != null) {
                load(context);
            }
        }
        // Runs on the calling thread after the lock is released, whether or not this call did the
        // loading.
        if (onLoaded != null) {
            onLoaded.run();
        }
    }

    private synchronized SharedPreferences prefs() {
        if (prefs == null) {
            // Lazy path for callers that skip init: the application context from APP opens the
            // file.
            load(APP.getAppContext());
        }
        return prefs;
    }

    private void load(Context context) {
        // Taking the application context means the preferences object holds no activity.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        oldUser = !TextUtils.isEmpty(prefs.getString(K_USER_NAME, ""));
    }

    private String get(String key) {
        return prefs().getString(key, "");
    }

    public String getUserName() {
        return get(K_USER_NAME);
    }

    public String getUserId() {
        return get(K_USER_ID);
    }

    public String getSessionId() {
        return get(K_SESSION_ID);
    }

    /** Client identifier issued together with the account. */
    public String getP1() {
        return get(K_P1);
    }

    public String getUserAvatar() {
        return get(K_AVATAR);
    }

    public String getFName() {
        return get(K_F_NAME);
    }

    public String getFNick() {
        return get(K_F_NICK);
    }

    /** True for an account the user signed in to (not a guest account). */
    public boolean isLoggedIn() {
        // Needs both the stored flag from the last write and a non-empty name, so a cleared
        // account is never logged in.
        return prefs().getBoolean(K_LOGGED_IN, false) && !TextUtils.isEmpty(getUserName());
    }

    public boolean isOldUser() {
        // Forces the load first, because oldUser is set there.
        prefs();
        return oldUser;
    }

    /** The user part of behaviour events: {@code usr=<name>&login=<0|1>}. */
    public String getEventUserInfo() {
        // Uri.encode escapes the name, e.g. a guest named "a b" gives usr=a%20b&login=0.
        return "usr=" + Uri.encode(getUserName()) + "&login=" + (isLoggedIn() ? 1 : 0);
    }

    /**
     * Signature of a request's sorted parameter string: lower-case hex HMAC-SHA256 keyed with the
     * session id; "" without a session.
     */
    public String getSign(String param) {
        // With no session or a null param the result is "" and no Mac is created.
        String key = getSessionId();
        if (TextUtils.isEmpty(key) || param == null) {
            return "";
        }
        try {
            Charset utf8 = Charset.forName("UTF-8");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(utf8), "HmacSHA256"));
            // Both the key and the parameter string are encoded as UTF-8 bytes before hashing.
            byte[] sig = mac.doFinal(param.getBytes(utf8));
            StringBuilder sb = new StringBuilder(sig.length * 2);
            for (byte b : sig) {
                // Each byte becomes two hex digits, and the masks undo Java's signed bytes. E.g.
                // byte -93 (0xA3) gives (b >> 4) & 0xF = 10 and b & 0xF = 3, written "a3". A
                // 32-byte HMAC-SHA256 result becomes 64 characters.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure of the Mac, such as an unavailable algorithm, is reported as no
            // signature.
            return "";
        }
    }

    /** Takes profile values (JSON keys avatar, fName, fNick) reported by a plugin. */
    public void updateExtInfo(String info) {
        // Null or empty input changes nothing, and neither does text that is not a JSON object,
        // which is caught below.
        if (TextUtils.isEmpty(info)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(info);
            SharedPreferences.Editor editor = prefs().edit();
            putIfPresent(editor, json, "avatar", K_AVATAR);
            putIfPresent(editor, json, "fName", K_F_NAME);
            putIfPresent(editor, json, "fNick", K_F_NICK);
            // apply writes to disk in the background, but later getters already see the new
            // values.
            editor.apply();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Stores an account handed out by the server (keys userName, userId, sessionId, p1, guest,
     * avatar, fName, fNick) and tells the callbacks when the user changes.
     */
    void applyServerInfo(JSONObject body) {
        // An answer without a userName is ignored entirely, so the stored account is kept.
        String newName = body.optString("userName", "");
        if (TextUtils.isEmpty(newName)) {
            return;
        }
        String oldName = getUserName();
        boolean changed = !newName.equals(oldName);
        if (changed) {
            // Callbacks are told before any key changes, so they can still read the old account.
            notifyBefore(oldName, newName);
        }
        SharedPreferences.Editor editor = prefs().edit();
        editor.putString(K_USER_NAME, newName);
        putIfPresent(editor, body, "userId", K_USER_ID);
        putIfPresent(editor, body, "sessionId", K_SESSION_ID);
        putIfPresent(editor, body, "p1", K_P1);
        putIfPresent(editor, body, "avatar", K_AVATAR);
        putIfPresent(editor, body, "fName", K_F_NAME);
        putIfPresent(editor, body, "fNick", K_F_NICK);
        // guest defaults to true, so an answer without it stores a guest, not a signed-in user.
        editor.putBoolean(K_LOGGED_IN, !body.optBoolean("guest", true));
        editor.apply();
        if (changed) {
            // Runs after apply, whose in-memory update lets the callbacks already read the new
            // values.
            notifyAfter(oldName, newName);
        }
    }

    /** Drops the account (name, session, profile); the callbacks see the user become "". */
    public void logout() {
        String oldName = getUserName();
        // Callbacks are told even when no account was stored; they then get ("", "").
        notifyBefore(oldName, "");
        String p1 = getP1();
        // The editor performs clear before its puts whatever the call order, so p1 survives while
        // every other key, the logged-in flag included, is removed.
        prefs().edit().clear().putString(K_P1, p1).apply();
        notifyAfter(oldName, "");
    }

    public void addAccountChangeCallback(IAccountChangeCallback callback) {
        // Null and duplicate registrations are ignored, so a callback is told once per change.
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeAccountChangeCallback(IAccountChangeCallback callback) {
        callbacks.remove(callback);
    }

    private void notifyBefore(String oldName, String newName) {
        for (IAccountChangeCallback cb : callbacks) {
            cb.onBeforeAccountChange(oldName, newName);
        }
    }

    private void notifyAfter(String oldName, String newName) {
        for (IAccountChangeCallback cb : callbacks) {
            cb.onAfterAccountChange(oldName, newName);
        }
    }

    /**
     * Absent keys leave the stored value alone, so a partial answer updates only what it names.
     */
    private static void putIfPresent(SharedPreferences.Editor editor, JSONObject json, String name, String key) {
        if (json.has(name)) {
            editor.putString(key, json.optString(name, ""));
        }
    }


    /** True when the account has a session (a signed-in or a guest account). */
    public boolean hasToken() {
        return !TextUtils.isEmpty(getSessionId());
    }

    /** True for an account the server issued without sign-in (a guest account). */
    public boolean isGuestAccount() {
        // Needs a name with the flag unset; after logout the name is empty, so this is false.
        return !TextUtils.isEmpty(getUserName()) && !prefs().getBoolean(K_LOGGED_IN, false);
    }

    private static final String K_K12_USER_NAME = "k12_user_name";
    private static final String K_K12_TOKEN = "k12_token";
    private static final String K_REG_TYPE = "reg_type";
    private static final String K_ZYE_ID = "zye_id";
    private static final String K_PHONE = "phone";
    private static final String K_BIND_PHONE = "bind_phone";
    private static final String K_BIND_WECHAT = "bind_wechat";
    private static final String K_BIND_QQ = "bind_qq";

    /** The user name of the account service (the one its token belongs to). */
    public String getK12UserName() {
        return get(K_K12_USER_NAME);
    }

    /** The account service's token of the signed-in user; "" for a guest. */
    public String getK12Token() {
        return get(K_K12_TOKEN);
    }

    /**
     * Stores a new account: the account service's user name and token, the avatar, the app's
     * user name and how it was registered, the session id, the nick and the phone (null or ""
     * for parts the caller does not have). An account with a token is a signed-in account, one
     * without is a guest. Account-change callbacks run when the user name changes.
     */
    public void saveAccount(String k12UserName, String k12Token, String avatar, String userName, String regType,
            String sessionId, String nick, String phone) {
        // Compared against the stored name with null read as "", so saving a null name after a
        // logout notifies no one.
        String oldName = getUserName();
        String newName = userName == null ? "" : userName;
        boolean changed = !oldName.equals(newName);
        if (changed) {
            notifyBefore(oldName, newName);
        }
        prefs().edit()
                .putString(K_K12_USER_NAME, k12UserName == null ? "" : k12UserName)
                .putString(K_K12_TOKEN, k12Token == null ? "" : k12Token)
                .putString(K_AVATAR, avatar == null ? "" : avatar)
                .putString(K_USER_NAME, newName)
                .putString(K_REG_TYPE, regType == null ? "" : regType)
                .putString(K_SESSION_ID, sessionId == null ? "" : sessionId)
                .putString(K_F_NICK, nick == null ? "" : nick)
                .putString(K_PHONE, phone == null ? "" : phone)
                .putBoolean(K_LOGGED_IN, !TextUtils.isEmpty(k12Token))
                .apply();
        if (changed) {
            notifyAfter(oldName, newName);
        }
    }

    /** Stores the account's id on the server side. */
    public void setZyeId(String zyeId) {
        prefs().edit().putString(K_ZYE_ID, zyeId == null ? "" : zyeId).apply();
    }

    /** Takes the user profile the server answered (JSON keys nick, avatar, bindPhone, bindWechat, bindQQ). */
    public void saveUserInfo(String json) {
        try {
            JSONObject info = new JSONObject(json);
            // Keys absent from the answer keep their stored values; nick is written under the same
            // key that getFNick reads.
            SharedPreferences.Editor editor = prefs().edit();
            putIfPresent(editor, info, "nick", K_F_NICK);
            putIfPresent(editor, info, "avatar", K_AVATAR);
            putIfPresent(editor, info, "bindPhone", K_BIND_PHONE);
            putIfPresent(editor, info, "bindWechat", K_BIND_WECHAT);
            putIfPresent(editor, info, "bindQQ", K_BIND_QQ);
            editor.apply();
        } catch (org.json.JSONException e) {
            // an unreadable profile changes nothing
        }
    }

    /** True once the stored account has been read. */
    public synchronized boolean isAccountLoaded() {
        // Unlike the getters, this check does not trigger a load.
        return prefs != null;
    }

    /** True when an account (a user name) is stored. */
    public boolean isUserValid() {
        return !TextUtils.isEmpty(getUserName());
    }

    /** The phone bound to the account, as the profile last told; "" for none. */
    public String getBindPhone() {
        return get(K_BIND_PHONE);
    }

    /** The WeChat user bound to the account; "" for none. */
    public String getBindWechat() {
        return get(K_BIND_WECHAT);
    }

    /** The QQ user bound to the account; "" for none. */
    public String getBindQQ() {
        return get(K_BIND_QQ);
    }

    public void setBindWechat(String bindWechat) {
        prefs().edit().putString(K_BIND_WECHAT, bindWechat == null ? "" : bindWechat).apply();
    }

    public void setBindQQ(String bindQQ) {
        prefs().edit().putString(K_BIND_QQ, bindQQ == null ? "" : bindQQ).apply();
    }

    /** True when the account has an avatar picture. */
    public boolean hasUserAvatar() {
        return !TextUtils.isEmpty(getUserAvatar());
    }

    /** The token sent as "p1" with requests: the client identifier issued with the account. */
    public String getAuthToken() {
        return getP1();
    }

    /** True when a phone is bound to the account. */
    public boolean isBound() {
        return !TextUtils.isEmpty(getBindPhone());
    }

    /** True when an account is stored (signed-in or guest). */
    public boolean hasAccount() {
        return isUserValid();
    }
}
