/*
 * Holds the server addresses as mutable static strings and rewrites links for requests. The
 * addresses assigned in rebuild follow the current host. Those only set in their declarations stay
 * on the default host and are moved at request time by appendURLParam, appendURLParamNoSign or
 * toConversion. appendURLParam builds the common parameter map from Account and Device, signs it,
 * and merges it into the query string through appendParams and hasParam.
 */
package com.torbedor.iReader.app;

import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.tools.Util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Server addresses and the common request parameters.
 * <p>
 * The addresses are built on {@link #DEFAULT_HOST}. When the debug settings name a custom host
 * (DebugConfig.reload calls {@link #rebuild}), the addresses are rebuilt on that host, and
 * {@link #appendURLParam}/{@link #appendURLParamNoSign} also move any absolute http(s) address
 * they are given onto it, so the whole app can be pointed at another server (for example a local
 * test server on 127.0.0.1).
 */
public final class URL {

    /** Scheme and host of the app's server. */
    static final String DEFAULT_HOST = "https://service.example";

    /** Base of the server's pages and APIs (no trailing slash). */
    public static String URL_BASE_PHP;
    /** Privacy policy page. */
    public static String URL_PRIVACY_AGREEMENT;
    /** User agreement page. */
    public static String URL_USE_PROTOCOL;
    /** Start-up configuration request. */
    public static String URL_SYS_INIT;

    private static final Pattern SCHEME_AND_HOST = Pattern.compile("^https?://[^/?#]*", Pattern.CASE_INSENSITIVE);

    /** Custom scheme+host(+path) from the debug settings, or null. */
    private static String customHost;

    static {
        // Runs during class initialization, before the declarations that follow. Those
        // declarations assign the shared fields again with the same default-host text, so the end
        // result is unchanged.
        rebuild(null);
    }

    private URL() {
    }

    /**
     * Rebuilds the addresses on the given host; null or empty means the default host. A host
     * without a scheme gets "http://", and a trailing slash is dropped.
     */
    static synchronized void rebuild(String host) {
        // Cleared first, so a null or blank host restores the default even after a custom one was
        // set.
        customHost = null;
        // A host of only spaces also counts as none.
        if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(host.trim())) {
            String h = host.trim();
            if (!h.contains("://")) {
                h = "http://" + h;
            }
            while (h.endsWith("/")) {
                h = h.substring(0, h.length() - 1);
            }
            customHost = h;
        }
        URL_BASE_PHP = customHost != null ? customHost : DEFAULT_HOST;
        URL_PRIVACY_AGREEMENT = URL_BASE_PHP + "/agreement/privacy";
        URL_USE_PROTOCOL = URL_BASE_PHP + "/agreement/protocol";
        URL_SYS_INIT = URL_BASE_PHP + "/api/sys/init";
        URL_ONLINE_CATEGORY = URL_BASE_PHP + "/zybk/category/index";
        URL_PRAISE_IDEA = URL_BASE_PHP + "/api/idea/praise";
        URL_IDEA_OTHER_DETAIL = URL_BASE_PHP + "/zybook/idea/detail?id=%s&circleId=%s&bid=%s&unique=%s";
        URL_IDEA_OWNER_DETAIL = URL_BASE_PHP + "/zybook/idea/mine?bid=%s&unique=%s";
        URL_IDEA_NOTE_LIST = URL_BASE_PHP + "/zybook/idea/list?bid=%s&cid=%s&groupId=%s";
        URL_CIRCLE_RECENT_COUNT = URL_BASE_PHP + "/api/circle/recent/count?";
        URL_NAVI_BOOKBROWSER_2_ONLINE = URL_BASE_PHP + "/zybook/navi/online?";
        URL_EPUB_PUB_RES_DOWNLOAD = URL_BASE_PHP + "/api/epub/res/download?";
        URL_BOOK_REWARD = URL_BASE_PHP + "/zybook/reward?bid=";
        URL_CHANGE_UPDATE_NOTIFY = URL_BASE_PHP + "/api/book/notify/set?";
        URL_GET_UPDATE_NOTIFY = URL_BASE_PHP + "/api/book/notify/get?";
        URL_COVER_DOWNLOAD = URL_BASE_PHP + "/api/book/cover?bid=";
        URL_FIND_ERROR = URL_BASE_PHP + "/api/book/error/report";
        URL_BOOK_REPORT = URL_BASE_PHP + "/zybook/report";
        URL_PACKORDER = URL_BASE_PHP + "/zybook/order/pack?";
        URL_BOOK_BBS = URL_BASE_PHP + "/zybook/bbs?bid=";
        URL_EBK3_KEY_DOWNLOAD = URL_BASE_PHP + "/api/ebk3/key?bid=";
        URL_VIDEO_PRELOAD = URL_BASE_PHP + "/api/video/preload";
        URL_SHARE_APK = URL_BASE_PHP + "/zybook/share/app";
        URL_SHARE_BASE = URL_BASE_PHP + "/zybook";
        URL_SHARE_NOTE_CHECK = URL_BASE_PHP + "/zybook/share/note/check";
    }

    /**
     * Adds the common client parameters (user, p1, channel, version) and a signature
     * (timestamp, sign = Account.getSign of the sorted added parameters). Parameters the URL
     * already has are not added again, and an already signed URL is not signed again.
     */
    public static String appendURLParam(String url) {
        // Null or empty input is returned unchanged.
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        String result = toCustomHost(url);
        // A URL that already has a sign comes back only moved to the custom host; no parameter is
        // added.
        if (hasParam(result, "sign")) {
            return result;
        }
        Map<String, String> params = commonParams();
        // Milliseconds since the epoch, added before signing so the sign covers it.
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        // The sign covers the map's own values, as sorted by Util.getSortedParamStr. A key the URL
        // already carries is skipped when appending, but its map value still went into the sign.
        params.put("sign", Account.getInstance().getSign(Util.getSortedParamStr(params)));
        // The map keeps insertion order, so the query gains user, p1, channel, version, timestamp
        // and sign in that order.
        return appendParams(result, params);
    }

    /** Adds the common client parameters (user, p1, channel, version), without a signature. */
    public static String appendURLParamNoSign(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        // Adds no timestamp or sign, and still adds missing common parameters to a URL that is
        // already signed.
        return appendParams(toCustomHost(url), commonParams());
    }

    /**
     * Turns a link into a full address: a relative one is put under {@link #URL_BASE_PHP}, an
     * absolute one is moved onto the custom host if there is one.
     */
    public static String toConversion(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        if (SCHEME_AND_HOST.matcher(url).find()) {
            return toCustomHost(url);
        }
        // "api/x" and "/api/x" both give URL_BASE_PHP + "/api/x".
        return URL_BASE_PHP + (url.startsWith("/") ? "" : "/") + url;
    }

    private static String toCustomHost(String url) {
        // Read once into a local, so the whole rewrite uses one value even if rebuild runs
        // meanwhile.
        String host = customHost;
        if (host == null) {
            return url;
        }
        Matcher matcher = SCHEME_AND_HOST.matcher(url);
        if (!matcher.find()) {
            return url;
        }
        return host + url.substring(matcher.end());
    }

    private static Map<String, String> commonParams() {
        // Account is read on every call, so signing in or out changes the next URL's user and p1.
        Account account = Account.getInstance();
        // LinkedHashMap keeps this order in the appended query; null values become empty strings.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("user", nonNull(account.getUserName()));
        params.put("p1", nonNull(account.getP1()));
        params.put("channel", nonNull(Device.CHANNEL_ID));
        params.put("version", nonNull(Device.APP_UPDATE_VERSION));
        return params;
    }

    private static String appendParams(String url, Map<String, String> params) {
        StringBuilder sb = new StringBuilder(url);
        int hash = url.indexOf('#');
        String fragment = "";
        if (hash >= 0) {
            fragment = url.substring(hash);
            sb.setLength(hash);
        }
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Checked against the text built so far, so a key the URL already has is not added a
            // second time.
            if (hasParam(sb.toString(), param.getKey())) {
                continue;
            }
            String current = sb.toString();
            // With no "?" yet the query is started; a URL ending in "?" or "&" needs no separator.
            if (current.indexOf('?') < 0) {
                sb.append('?');
            } else if (!current.endsWith("?") && !current.endsWith("&")) {
                sb.append('&');
            }
            // Only values go through Device.encode; keys are written as they are.
            sb.append(param.getKey()).append('=').append(Device.encode(param.getValue()));
        }
        return sb.append(fragment).toString();
    }

    private static boolean hasParam(String url, String name) {
        int query = url.indexOf('?');
        // The leading "&" lets the first parameter match like the others, and the required "="
        // avoids prefix hits: "?username=1" does not count as "user". Any text after "#" is
        // searched as well.
        return query >= 0 && ("&" + url.substring(query + 1)).contains("&" + name + "=");
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    /** The book store's category page. */
    public static String URL_ONLINE_CATEGORY = URL_BASE_PHP + "/zybk/category/index";

    // Shelf addresses; set after the static block above, so they are built on the default host
    // (appendURLParam moves them onto a custom host).
    /** Floating operation icons of the shelf and store (answer {@code body.float[]}). */
    public static String URL_OPERATE_FLOAT = URL_BASE_PHP + "/api/operate/float";
    /** Sign page opened from the shelf header when the server names none. */
    public static String URL_SIGN_JUMP_DEFAULT = URL_BASE_PHP + "/zyuc/sign/index?source=bookshelf";
    /** Account page; the caller appends "&to=...". */
    public static String URL_ONLINE_ACCOUNT = URL_BASE_PHP + "/zyuc/account?src=shelf";
    /** Special book lists; the caller appends "&pk=...". */
    public static String URL_ONLINE_SPECIAL_BOOK = URL_BASE_PHP + "/zybook/special?src=shelf";
    /** Share page of a book list made of several shelf books; the caller appends the list id. */
    public static String URL_BOOKLIST_MANY_BOOK_SHARE = URL_BASE_PHP + "/zybook/booklist/share?bid=";
    /** Share page of a book list; the caller appends the list id. */
    public static String URL_BOOKLIST_SHARE = URL_BASE_PHP + "/zybook/booklist/detail?bid=";
    /** Detail page of an online book; the caller appends the book id. */
    public static String URL_BOOK_ONLINE_DETAIL = URL_BASE_PHP + "/zybook/detail?bid=";
    /** The mine page's data of the signed-in user: balance, VIP status and VIP info. */
    public static String URL_MINE_INFO = URL_BASE_PHP + "/api/mine/info";
    /** The discover tab's rows (answer {@code body.items[]}, see DiscoverData). */
    public static String URL_DISCOVER = URL_BASE_PHP + "/api/discover/list";
    /** Sends a verification code to a phone (POST). */
    public static String URL_ACCOUNT_K12_PCODE_GET = URL_BASE_PHP + "/api/account/pcode";
    /** Registers a new guest account for the device (POST). */
    public static String URL_ACCOUNT_K12_REGIST = URL_BASE_PHP + "/api/account/register";
    /** Unbinds a third-party login (weixin, qq) from the signed-in account (POST). */
    public static String URL_ACCOUNT_K12_UNBIND_OAUTH = URL_BASE_PHP + "/api/account/unbind";
    /** The signed-in user's profile, by the account service's token (POST). */
    public static String URL_ACCOUNT_K12_USER_INFO = URL_BASE_PHP + "/api/account/k12/userinfo";
    /** The user's profile, by the app's session signature (POST). */
    public static String URL_ACCOUNT_USER_INFO = URL_BASE_PHP + "/api/account/userinfo";
    /** A book's fee state for the user: bought, free, fee unit (GET; the caller adds bid and usr). */
    public static String URL_READ_FEE_INFO = URL_BASE_PHP + "/api/read/fee/info";
    /** Reports the user's finished feature tasks (POST usr, tasks = ids joined by ","). */
    public static String URL_TASK_UPLOAD = URL_BASE_PHP + "/api/task/upload";
    /** Which of the given online shelf books have new chapters (GET books = "bookId:lastReadMs,..."). */
    public static String URL_BOOK_UPDATE = URL_BASE_PHP + "/api/book/update";
    /** Claims the reward of a watched video: the chapter it unlocks (GET). */
    public static String URL_ORDER_WATCHEN = URL_BASE_PHP + "/api/order/watch";
    /** Logs in with a phone and its verification code (POST phone, code). */
    public static String URL_ACCOUNT_PCODE_LOGIN = URL_BASE_PHP + "/api/account/login";
    /** Checks a phone and its code for a new password; answers the proof pcodeSid (POST phone, code). */
    public static String URL_ACCOUNT_PWD_VERIFY = URL_BASE_PHP + "/api/account/pwd/verify";
    /** Sets a new password with the proof of a checked code (POST pcodeSid, password). */
    public static String URL_ACCOUNT_PWD_SET = URL_BASE_PHP + "/api/account/pwd/set";
    /** Book info (buttons with their commands); the caller appends "bid=" and the book id. */
    public static String URL_BOOK_INFO = URL_BASE_PHP + "/zybook/bookinfo?";
    /** One-tap SMS login: polled with the unique id the phone sent by SMS (POST, see SmsLoginRequest). */
    public static String URL_ACCOUNT_SMS_LOGIN = URL_BASE_PHP + "/api/account/smslogin";

    /** A like (or its cancel) of an idea, posted. */
    public static String URL_PRAISE_IDEA = URL_BASE_PHP + "/api/idea/praise";

    /** Another reader's idea page: id, circle id, book id, encoded unique key. */
    public static String URL_IDEA_OTHER_DETAIL = URL_BASE_PHP + "/zybook/idea/detail?id=%s&circleId=%s&bid=%s&unique=%s";

    /** The reader's own idea page: book id, encoded unique key. */
    public static String URL_IDEA_OWNER_DETAIL = URL_BASE_PHP + "/zybook/idea/mine?bid=%s&unique=%s";

    /** The ideas of a paragraph: book id, chapter, paragraph group. */
    public static String URL_IDEA_NOTE_LIST = URL_BASE_PHP + "/zybook/idea/list?bid=%s&cid=%s&groupId=%s";

    /** Count of recent posts in a book's circle ("&bid=" appended). */
    public static String URL_CIRCLE_RECENT_COUNT = URL_BASE_PHP + "/api/circle/recent/count?";

    /** Where the reader goes online after a book closes; cleared once used. */
    public static String URL_NAVI_BOOKBROWSER_2_ONLINE = URL_BASE_PHP + "/zybook/navi/online?";

    /** Shared resources of a serialized epub ("&bookId=" appended). */
    public static String URL_EPUB_PUB_RES_DOWNLOAD = URL_BASE_PHP + "/api/epub/res/download?";

    /** A book's reward page (book id appended). */
    public static String URL_BOOK_REWARD = URL_BASE_PHP + "/zybook/reward?bid=";

    /** Switches the update notice of a book ("&bookId=&set=" appended). */
    public static String URL_CHANGE_UPDATE_NOTIFY = URL_BASE_PHP + "/api/book/notify/set?";

    /** The update notice state of a book ("&bookId=" appended). */
    public static String URL_GET_UPDATE_NOTIFY = URL_BASE_PHP + "/api/book/notify/get?";

    /** A book's cover image (book id appended). */
    public static String URL_COVER_DOWNLOAD = URL_BASE_PHP + "/api/book/cover?bid=";

    /** A text error report, posted. */
    public static String URL_FIND_ERROR = URL_BASE_PHP + "/api/book/error/report";

    /** The book report page. */
    public static String URL_BOOK_REPORT = URL_BASE_PHP + "/zybook/report";

    /** The chapter pack order page ("&bid=&cid=" appended). */
    public static String URL_PACKORDER = URL_BASE_PHP + "/zybook/order/pack?";

    /** A book's discussion board (book id appended). */
    public static String URL_BOOK_BBS = URL_BASE_PHP + "/zybook/bbs?bid=";

    /** The key of a whole-book download (book id appended). */
    public static String URL_EBK3_KEY_DOWNLOAD = URL_BASE_PHP + "/api/ebk3/key?bid=";

    /** The reward video's loading page guide: {code, body: {imgUrl}}. */
    public static String URL_VIDEO_PRELOAD = URL_BASE_PHP + "/api/video/preload";

    /** The app's share page. */
    public static String URL_SHARE_APK = URL_BASE_PHP + "/zybook/share/app";

    /** The address the app is shared under. */
    public static String getShareAPkUrl() {
        // Reads the field at call time, so a host rebuilt by rebuild shows here.
        return URL_SHARE_APK;
    }
    /** The base of a book's share page ("/share/<book id>" follows). */
    public static String URL_SHARE_BASE = URL_BASE_PHP + "/zybook";

    /** Checks that a note may be shared (answer body 1 when it may). */
    public static String URL_SHARE_NOTE_CHECK = URL_BASE_PHP + "/zybook/share/note/check";
}
