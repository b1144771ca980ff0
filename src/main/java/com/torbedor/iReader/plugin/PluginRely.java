/*
 * Static facade plugins use to reach the host: broadcasts, screen metrics, account state, request
 * signing, HTTP and image fetches, shelf changes, audio playback and page opening. Each method
 * forwards to an app singleton such as APP, Account, DBAdapter or VoicePlayer. The few instance
 * members wrap one plugin id for install and version checks. Methods that act on a screen mostly
 * use the activity in front and return quietly when there is none. Shelf results come back as
 * handler messages; network results come back as listener callbacks.
 */
package com.torbedor.iReader.plugin;
import java.util.Map;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.plugin.dync.DyncPlugin;
import com.torbedor.iReader.app.URL;
import android.os.Bundle;
import android.app.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;

/**
 * Static bridge from plugins and app screens to host services: the in-app broadcast bus, display
 * size, debug flag and current user.
 */
public class PluginRely {

    /** Result of a host request made for a plugin: the HTTP event code and its object. */
    public interface IPluginHttpListener {
        <T> void onHttpEvent(int msgType, Object msgObj, Object... params);
    }

    /** Answers of an audio chapter list load. */
    public interface OnChapterLoadListener extends fy.AudioChapterLoader.OnChapterLoadListener {
    }

    /** Set when the book detail page must reload its data the next time it shows. */
    public static boolean mRefreshBookDetail;

    /**
     * Fixed at construction. The wrapped plugin serves only isInstall, while version reads go
     * straight to PluginManager.
     */
    private final String pluginId;
    private final InstallablePlugin plugin;

    /** The host side of plugin {@code pluginId}: whether it is installed, and its version. */
    public PluginRely(String pluginId) {
        this.pluginId = pluginId;
        plugin = new InstallablePlugin(pluginId);
    }

    /** Whether the plugin is installed in at least {@code minVersion} (see InstallablePlugin). */
    public boolean isInstall(double minVersion, boolean checkFile) {
        return plugin.isInstall(minVersion, checkFile);
    }

    /** The installed version, 0 when not installed. */
    public double getCurrVersion() {
        return PluginManager.getVersion(pluginId);
    }

    /** Whether {@code newVersion} is newer than the installed one. */
    public boolean hasUpdate(double newVersion) {
        // Compares with the recorded version, which is 0 when not installed. So for a plugin that
        // is not installed, any newVersion above 0, such as 1.5, counts as an update.
        return newVersion > getCurrVersion();
    }

    /** Registers on the app-local broadcast bus (LocalBroadcastManager). */
    public static void registerReceiverLocalBroadcast(BroadcastReceiver receiver, IntentFilter filter) {
        // A null receiver or filter is ignored instead of registered, so callers need not check
        // first.
        if (receiver != null && filter != null) {
            LocalBroadcastManager.getInstance(APP.getAppContext()).registerReceiver(receiver, filter);
        }
    }

    public static void unregisterReceiverLocalBroadcast(BroadcastReceiver receiver) {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(APP.getAppContext()).unregisterReceiver(receiver);
        }
    }

    /** Whether the app is a debuggable build. */
    public static boolean isDebug() {
        // Masks FLAG_DEBUGGABLE out of the application flags; the other flag bits do not matter.
        return (APP.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Display height in pixels. */
    public static int getDisplayHeight() {
        // Read from the app resources on every call; nothing is cached here.
        return APP.getAppContext().getResources().getDisplayMetrics().heightPixels;
    }

    public static String getUserName() {
        // The current account's user name; addToBookShelf also searches read history under it.
        return Account.getInstance().getUserName();
    }

    /** The status bar's height in pixels. */
    public static int getStatusBarHeight() {
        return com.torbedor.iReader.tools.Util.getStatusBarHeight();
    }

    /** The application context, for plugins. */
    public static Context getAppContext() {
        return APP.getAppContext();
    }

    /** A dictionary plugin: looks words up and names the source it shows under the result. */
    public interface IDict {
        /**
         * Text shown as the source under a lookup result; the PluginManager2 adapter returns the
         * dictionary package name here.
         */
        String translateSupportBy();

        /**
         * The result goes to the listener rather than being returned.
         */
        void translateWord(String word, com.torbedor.iReader.dict.TranslateWordListener listener);
    }

    /** Told with the grid position when a shelf item is long-pressed (plugins register it). */
    public interface IPluginShelfLongClickListener {
        void onLongClick(int position);
    }

    /** Display width in pixels. */
    public static int getDisplayWidth() {
        return APP.getAppContext().getResources().getDisplayMetrics().widthPixels;
    }

    /** Whether a user is logged in. */
    public static boolean isLoginSuccess() {
        return Account.getInstance().isLoggedIn();
    }

    /** Adds the request signature: timestamp and sign = Account.getSign of the sorted params. */
    public static void addSignParam(Map<String, String> params) {
        // The timestamp is added first, so it is part of the sorted string the sign is computed
        // over. For params {a=1}, the signed string covers a and timestamp, and "sign" itself is
        // added afterwards, unsigned. The map must be mutable and not null.
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        params.put("sign", Account.getInstance().getSign(Util.getSortedParamStr(params)));
    }

    /** Adds the common client parameters to a server address (see URL.appendURLParam). */
    public static String appendURLParam(String url) {
        return URL.appendURLParam(url);
    }

    /**
     * Asks the host for the other editions of an audio book (same content, other narrators); the
     * host in this build has no audio service, so nothing is fetched.
     */
    public static void fetchSameAudioInfo(String bookId) {
    }

    /** Opens an address in the app (web page or in-app page) from {@code activity}. */
    public static void startActivityOrFragment(Activity activity, String url, Bundle extras) {
        if (PageRoute.open(activity, url, extras)) {
            return;
        }
        DyncPlugin.openUrl(activity, url, extras, -1, false);
    }

    /** Reports a click behaviour event (see {@link com.torbedor.iReader.Platform.Collection.behavior.BEvent#clickEvent}). */
    public static void clickEvent(Map<String, String> params, boolean flag, Object extra) {
        com.torbedor.iReader.Platform.Collection.behavior.BEvent.clickEvent(params, flag, extra);
    }

    /** The activity in front. */
    public static Activity getCurrActivity() {
        return com.torbedor.iReader.app.APP.getCurrActivity();
    }

    /** The app's cache directory, ending with "/". */
    public static String getCacheDir() {
        // The trailing slash lets callers append a file name directly.
        return getAppContext().getCacheDir().getAbsolutePath() + "/";
    }

    /** Opens the login screen from {@code activity} (its result comes back under request code 28672). */
    public static void login(Activity activity) {
        if (activity == null) {
            return;
        }
        android.content.Intent intent = new android.content.Intent(activity, com.torbedor.iReader.account.Login.ui.LoginActivity.class);
        intent.putExtra("LauncherBy", com.torbedor.iReader.account.LauncherByType.Person);
        activity.startActivityForResult(intent, 28672);
    }

    /** True when the online book {@code bookId} lies on the shelf. */
    public static boolean isExistInBookshelf(int bookId) {
        // A null row from queryBookByBookId means the book is not on the shelf.
        return com.torbedor.iReader.DB.DBAdapter.getInstance().queryBookByBookId(bookId) != null;
    }

    /**
     * Opens the book file {@code path} in the reader from the activity in front, as the shelf
     * does (Activity_BookBrowser_TXT with "FilePath"); {@code fromShelf} says the book is opened
     * the way the shelf opens it.
     */
    public static void openBook(String path, boolean fromShelf) {
        Activity activity = APP.getCurrActivity();
        if (activity == null || path == null) {
            return;
        }
        android.content.Intent intent = new android.content.Intent(activity, com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT.class);
        intent.putExtra("FilePath", path);
        activity.startActivity(intent);
    }

    /**
     * Adds the online book {@code bookId} to the shelf (DBAdapter) with what the user's read
     * history knows of it (name, file, author). Sends 920006 (added, arg1 = bookId), or 920007
     * (add failed) when the history does not know the book.
     */
    public static void addToBookShelf(int bookId) {
        // Searches the current user's whole history, using an empty keyword.
        java.util.List<model.readhistory.ReadHistoryItem> history =
                data.readhistory.ReadHistoryDatabase.getInstance().searchHistory(getUserName(), "");
        for (int i = 0; history != null && i < history.size(); i++) {
            model.readhistory.ReadHistoryItem read = history.get(i);
            // The id is compared as text because history keeps it as a String: 123 matches "123"
            // but not "0123". Entries without a file path are passed over, so a book known only by
            // name ends in 920007.
            if (String.valueOf(bookId).equals(read.bookId) && read.path != null && read.path.length() > 0) {
                com.torbedor.iReader.read.Book.BookItem item = new com.torbedor.iReader.read.Book.BookItem();
                item.mBookID = bookId;
                item.mName = read.name;
                item.mFile = read.path;
                item.mAuthor = read.author;
                item.mResourceType = read.type;
                com.torbedor.iReader.DB.DBAdapter.getInstance().insertBook(item);
                // Returns after the first match, so a book listed twice in history is inserted
                // once.
                sendBookMessage(920006, bookId);
                return;
            }
        }
        sendBookMessage(920007, bookId);
    }

    /**
     * Puts an audio album on the shelf: keys "type", "albumId" and "albumName". The album has no
     * file; its shelf row is keyed by "album_" + id. Sends 920006 (added, arg1 = album id).
     */
    public static void add2Bookshelf(java.util.HashMap<String, String> album) {
        // parseInt throws NumberFormatException on a missing or non-numeric "albumId" or "type",
        // before anything is inserted.
        int albumId = Integer.parseInt(album.get("albumId"));
        com.torbedor.iReader.read.Book.BookItem item = new com.torbedor.iReader.read.Book.BookItem();
        item.mBookID = albumId;
        item.mName = album.get("albumName");
        item.mType = Integer.parseInt(album.get("type"));
        // For album 42 the file column holds "album_42".
        item.mFile = "album_" + albumId;
        com.torbedor.iReader.DB.DBAdapter.getInstance().insertBook(item);
        sendBookMessage(920006, albumId);
    }

    private static void sendBookMessage(int what, int bookId) {
        // The message reaches the handler only when the activity in front is an ActivityBase with
        // a handler; otherwise the result is dropped. arg1 carries the id and arg2 is 0.
        Activity activity = APP.getCurrActivity();
        if (activity instanceof com.torbedor.iReader.app.ui.ActivityBase) {
            android.os.Handler handler = ((com.torbedor.iReader.app.ui.ActivityBase) activity).getHandler();
            if (handler != null) {
                handler.obtainMessage(what, bookId, 0).sendToTarget();
            }
        }
    }

    /** Hides the "working…" dialog (see APP.showProgressDialog). */
    public static void hideProgressDialog(Activity activity) {
        APP.hideProgressDialog();
    }

    /**
     * Runs a server command (JSON). A command that carries an address ("url", or "Url" inside
     * "Data") opens it in the app; any other command is not known here and does nothing.
     */
    public static void invokeJavascriptActionDoCommend(String command) {
        try {
            org.json.JSONObject cmd = new org.json.JSONObject(command);
            // A "Data" object takes precedence: when it is present, a top-level "url" is never
            // read, even if "Data" has no "Url".
            org.json.JSONObject data = cmd.optJSONObject("Data");
            String url = data != null ? data.optString("Url", null) : cmd.optString("url", null);
            if (url != null && url.length() > 0) {
                DyncPlugin.openUrl(APP.getCurrActivity(), url, null);
            }
        } catch (org.json.JSONException e) {
            // Not JSON: nothing to run.
        }
    }

    /**
     * Loads the image at {@code url} (w x h, {@code config}) and answers on the main thread.
     */
    public static void loadImage(final String url, final com.torbedor.iReader.cache.glide.ZyImageLoaderListener listener,
            final int width, final int height, final android.graphics.Bitmap.Config config) {
        // Bound to the main looper, so the listener runs on the main thread whichever thread calls
        // loadImage.
        final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                android.graphics.Bitmap bitmap = null;
                Exception error = null;
                try {
                    // The common client parameters are added to the address before connecting, the
                    // same as appendURLParam does.
                    java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(appendURLParam(url)).openConnection();
                    try {
                        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
                        options.inPreferredConfig = config;
                        bitmap = android.graphics.BitmapFactory.decodeStream(conn.getInputStream(), null, options);
                    } finally {
                        // disconnect runs even when decoding throws, releasing the connection
                        // before the error is recorded.
                        conn.disconnect();
                    }
                    // Scaling happens only when both sizes are positive; for example 0 x 300
                    // returns the image at its decoded size.
                    if (bitmap != null && width > 0 && height > 0) {
                        bitmap = android.graphics.Bitmap.createScaledBitmap(bitmap, width, height, true);
                    }
                } catch (Exception e) {
                    error = e;
                }
                final android.graphics.Bitmap result = bitmap;
                // A null bitmap without an exception means the response did not decode as an
                // image; an IOException is created so onError still gets a cause.
                final Exception failure = error != null ? error : new java.io.IOException("not an image: " + url);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            listener.onResponse(result, url, false);
                        } else {
                            listener.onError(failure, url, null);
                        }
                    }
                });
            }
        }, "PluginRely.loadImage").start();
    }

    /** Shows the "working…" dialog with {@code message} (see APP.showProgressDialog). */
    public static void showProgressDialog(Activity activity, String message) {
        APP.showProgressDialog(message);
    }

    /** The app's drawable {@code id}, themed by the app context. */
    public static android.graphics.drawable.Drawable getDrawable(int id) {
        // getDrawable with a theme argument needs API 21 or later.
        return getAppContext().getResources().getDrawable(id, getAppContext().getTheme());
    }

    public static void showToast(String text) {
        com.torbedor.iReader.app.APP.showToast(text);
    }

    public static void showToast(int resId) {
        com.torbedor.iReader.app.APP.showToast(resId);
    }

    /** The default page transition on the activity in front. */
    public static void overridePendingTransition() {
        Activity activity = getCurrActivity();
        if (activity != null) {
            // A fade in and out; it only takes effect when called right after the start or finish
            // it should animate.
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /** Reports a show behaviour event (see {@link com.torbedor.iReader.Platform.Collection.behavior.BEvent#showEvent}). */
    public static void showEvent(Map<String, String> params, boolean flag, Object extra) {
        com.torbedor.iReader.Platform.Collection.behavior.BEvent.showEvent(params, flag, extra);
    }

    /**
     * A GET of {@code url} answered as text; {@code listener} gets the event (0 fail, 5 the text)
     * with {@code extra}. {@code useCache} is kept for the callers' form: the answer is not cached.
     */
    public static void getUrlString(boolean useCache, String url, final IPluginHttpListener listener, final Object extra) {
        com.torbedor.net.HttpChannel channel = new com.torbedor.net.HttpChannel();
        // Each request gets its own channel and listener. The HttpEvent itself is dropped, and
        // only the code, object and extra are passed on.
        channel.setOnHttpEventListener(new com.torbedor.net.HttpEventListener2() {
            @Override
            public void onHttpEvent(com.torbedor.net.HttpEvent event, int msgType, Object msgObj) {
                if (listener != null) {
                    listener.onHttpEvent(msgType, msgObj, extra);
                }
            }
        });
        channel.getUrlString(url);
    }

    /**
     * A POST of {@code body} (form encoded) to {@code url} answered as text; {@code listener}
     * gets the event (0 fail, 5 the text) with {@code extra}. {@code useCache} as in getUrlString.
     */
    public static void postUrlString(boolean useCache, String url, final IPluginHttpListener listener, final Object extra,
            String body) throws java.io.UnsupportedEncodingException {
        // The body is turned into UTF-8 bytes before the channel is made; a null body throws
        // before any request is sent.
        byte[] data = body.getBytes("UTF-8");
        com.torbedor.net.HttpChannel channel = new com.torbedor.net.HttpChannel();
        channel.setOnHttpEventListener(new com.torbedor.net.HttpEventListener2() {
            @Override
            public void onHttpEvent(com.torbedor.net.HttpEvent event, int msgType, Object msgObj) {
                if (listener != null) {
                    listener.onHttpEvent(msgType, msgObj, extra);
                }
            }
        });
        channel.post(url, data);
    }

    /** Plays chapter {@code chapterId} of audio book {@code bookId} ({@code type} 26 audio book, 27 club). */
    public static void play(int bookId, String bookName, int chapterId, String chapterName, int type) {
        com.torbedor.iReader.voice.entity.ChapterBean chapter = new com.torbedor.iReader.voice.entity.ChapterBean();
        chapter.mBookId = bookId;
        chapter.mBookName = bookName;
        chapter.mChapterId = chapterId;
        chapter.mChapterName = chapterName;
        chapter.mType = type;
        com.torbedor.iReader.voice.media.VoicePlayer.getInstance().play(chapter);
    }

    /** The chapters the player goes on with, of the book {@code name}. */
    public static void setPlaylist(java.util.List chapters, String name) {
        com.torbedor.iReader.voice.media.VoicePlayer.getInstance().setPlaylist(chapters, name);
    }

    /** The chapter being played ("mBookId", "mChapterId", "mType", "mBookName"), null when none. */
    public static Bundle getCurPlayTaskerClub() {
        // Null from the player means nothing is playing. The bundle keys match the ChapterBean
        // field names they are read from.
        com.torbedor.iReader.voice.entity.ChapterBean chapter = com.torbedor.iReader.voice.media.VoicePlayer.getInstance().getPlaying();
        if (chapter == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("mBookId", chapter.mBookId);
        bundle.putInt("mChapterId", chapter.mChapterId);
        bundle.putInt("mType", chapter.mType);
        bundle.putString("mBookName", chapter.mBookName);
        return bundle;
    }
}
