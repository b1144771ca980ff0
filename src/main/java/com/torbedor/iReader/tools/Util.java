package com.torbedor.iReader.tools;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.app.URL;
import android.widget.EditText;
import android.text.InputFilter;
import java.net.HttpURLConnection;
import java.io.InputStream;
import android.widget.ImageView;
import android.graphics.BitmapFactory;
import android.graphics.Bitmap;
import android.database.Cursor;
import java.util.Collection;
import android.widget.PopupWindow;
import android.graphics.drawable.GradientDrawable;
import java.util.Locale;
import java.util.Date;
import java.text.SimpleDateFormat;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.app.APP;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * General helpers: unit conversion, screen metrics, click throttling, device checks, reflection
 * on private framework fields, and event reporting shortcuts.
 */
public final class Util {

    /** Default window of {@link #inQuickClick()}, in milliseconds. */
    private static final int QUICK_CLICK_INTERVAL = 500;

    private static long lastClickTime;
    private static boolean hasClicked;

    private static Boolean miui;
    private static Boolean flyme;

    private Util() {
    }

    // ---- units ---------------------------------------------------------------------------

    /** dp to px, rounded. */
    public static int dipToPixel(Context context, float dp) {
        return dipToPixel(context.getResources(), dp);
    }

    /** dp to px, rounded. */
    public static int dipToPixel(Resources resources, float dp) {
        return (int) (dp * resources.getDisplayMetrics().density + 0.5f);
    }

    /** dp to px, rounded. */
    public static int dipToPixel2(Context context, int dp) {
        return dipToPixel(context.getResources(), dp);
    }

    /** dp to px, rounded, with the application's display metrics. */
    public static int dipToPixel2(int dp) {
        return dipToPixel(APP.getAppContext().getResources(), dp);
    }

    /** dp to px, not rounded, with the application's display metrics. */
    public static float dipToPixel4(float dp) {
        return dp * APP.getAppContext().getResources().getDisplayMetrics().density;
    }

    // ---- screen --------------------------------------------------------------------------

    /** Height of the navigation bar of {@code context}'s activity in px (0 for no activity or no bar). */
    public static int getNavigationBarHeight(Context context) {
        return context instanceof android.app.Activity
                ? com.torbedor.iReader.app.DeviceInfor.getNavigationBarHeight((android.app.Activity) context) : 0;
    }

    /** Height of the status bar in px (the framework dimension, or 25 dp if it is missing). */
    public static int getStatusBarHeight() {
        Resources res = APP.getAppContext().getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            try {
                return res.getDimensionPixelSize(id);
            } catch (Resources.NotFoundException ignored) {
            }
        }
        return dipToPixel(res, 25);
    }

    /** Height in px of the bottom navigation bar: the real display height minus the usable one. */
    public static int getBottomStatusHeight(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics();
        DisplayMetrics usable = new DisplayMetrics();
        display.getRealMetrics(real);
        display.getMetrics(usable);
        return Math.max(0, real.heightPixels - usable.heightPixels);
    }

    public static void overridePendingTransition(Activity activity, int enterAnim, int exitAnim) {
        if (activity != null) {
            activity.overridePendingTransition(enterAnim, exitAnim);
        }
    }

    /**
     * Makes a window that was made translucent opaque again (it is drawn faster and the activity
     * below can stop). Failures are ignored.
     */
    public static void convertActivityFromTranslucent(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.setTranslucent(false);
            } else {
                Method method = Activity.class.getDeclaredMethod("convertFromTranslucent");
                method.setAccessible(true);
                method.invoke(activity);
            }
        } catch (Throwable ignored) {
        }
    }

    public static void setContentDesc(View view, String desc) {
        if (view != null) {
            view.setContentDescription(desc);
        }
    }

    // ---- clicks and app state ------------------------------------------------------------

    /** True if the previous click was less than 500 ms ago; otherwise records this click. */
    public static boolean inQuickClick() {
        return inQuickClick(QUICK_CLICK_INTERVAL);
    }

    /** True if the previous click was less than {@code intervalMs} ago; otherwise records this click. */
    public static synchronized boolean inQuickClick(int intervalMs) {
        long now = SystemClock.uptimeMillis();
        if (hasClicked && now - lastClickTime >= 0 && now - lastClickTime < intervalMs) {
            return true;
        }
        hasClicked = true;
        lastClickTime = now;
        return false;
    }

    /** True if this app's main process is running in the foreground. */
    public static boolean isAppOnForeground() {
        Context context = APP.getAppContext();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (packageName.equals(info.processName)
                    && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /** True on Xiaomi (MIUI) devices. */
    public static boolean isMIUI() {
        if (miui == null) {
            miui = "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
        }
        return miui;
    }

    /** True on Meizu (Flyme) devices. */
    public static boolean isFlyme() {
        if (flyme == null) {
            String display = Build.DISPLAY == null ? "" : Build.DISPLAY.toLowerCase();
            flyme = display.contains("flyme") || "Meizu".equalsIgnoreCase(Build.MANUFACTURER);
        }
        return flyme;
    }

    // ---- parameters and events -----------------------------------------------------------

    /**
     * The map's entries sorted by key and joined as {@code k1=v1&k2=v2}; null keys are skipped,
     * null values are written as empty.
     */
    public static String getSortedParamStr(Map<?, ?> params) {
        if (params == null || params.isEmpty()) {
            return "";
        }
        TreeMap<String, String> sorted = new TreeMap<>();
        for (Map.Entry<?, ?> entry : params.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            Object value = entry.getValue();
            sorted.put(String.valueOf(entry.getKey()), value == null ? "" : String.valueOf(value));
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }

    /** Reports a click behaviour event built from {@code data}. */
    public static void clickEvent(EventMapData data) {
        if (data != null) {
            BEvent.clickEvent(toEventMap(data), true, null);
        }
    }

    /** Reports an exposure ("show") behaviour event built from {@code data}. */
    public static void showEvent(EventMapData data) {
        if (data != null) {
            BEvent.showEvent(toEventMap(data), true, null);
        }
    }

    private static Map<String, String> toEventMap(EventMapData data) {
        Map<String, String> map = new HashMap<>();
        putIfNotNull(map, "page_type", data.page_type);
        putIfNotNull(map, "cli_res_type", data.cli_res_type);
        putIfNotNull(map, "cli_res_name", data.cli_res_name);
        if (data.blocks != null && !data.blocks.isEmpty()) {
            JSONArray blocks = new JSONArray();
            for (ExposeBlock block : data.blocks) {
                JSONObject json = new JSONObject();
                try {
                    json.put("id", block.id);
                    json.put("name", block.name);
                    json.put("type", block.type);
                    json.put("pos", block.pos);
                } catch (JSONException ignored) {
                }
                blocks.put(json);
            }
            map.put("blocks", blocks.toString());
        }
        return map;
    }

    private static void putIfNotNull(Map<String, String> map, String key, Object value) {
        if (value != null) {
            map.put(key, String.valueOf(value));
        }
    }

    // ---- reflection ----------------------------------------------------------------------

    /** Sets the first field called {@code name} found from obj's class upwards; errors are ignored. */
    public static void setField(Object obj, String name, Object value) {
        if (obj == null) {
            return;
        }
        Field field = getFieldInClass(obj.getClass(), name);
        if (field != null) {
            try {
                field.set(obj, value);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets every field called {@code name} declared anywhere in obj's class hierarchy (a subclass
     * and a superclass may each declare one); errors are ignored.
     */
    public static void setFieldAllClass(Object obj, String name, Object value) {
        if (obj == null) {
            return;
        }
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                field.set(obj, value);
            } catch (NoSuchFieldException ignored) {
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /** The first field called {@code name} in clazz or a superclass, made accessible; null if none. */
    public static Field getFieldInClass(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            } catch (Throwable e) {
                return null;
            }
        }
        return null;
    }

    /** The first method with this name and parameter types in clazz or a superclass, made accessible; null if none. */
    public static Method getMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
            } catch (Throwable e) {
                return null;
            }
        }
        return null;
    }

    /** Today's local date as the number yyyyMMdd, e.g. 20240131. */
    public static int getCurrDate() {
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
    }

    /** True when {@code date} (yyyyMMdd, as from {@link #getCurrDate()}) is today. */
    public static boolean isToday(int date) {
        return date == getCurrDate();
    }

    /** True when the collection is null or empty. */
    public static boolean isNull(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /** A rounded rectangle filled with solidColor and outlined strokeWidth px wide in strokeColor. */
    public static GradientDrawable getShapeRoundBg(int strokeWidth, int strokeColor, float radius, int solidColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(radius);
        drawable.setColor(solidColor);
        drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }

    /**
     * Sets the window type of a pop-up (for example 65536 lets a drag pop-up cover the whole
     * screen); ignored where the platform refuses it.
     */
    public static void setPopupWindowLayoutType(PopupWindow popupWindow, int layoutType) {
        if (popupWindow == null) {
            return;
        }
        try {
            popupWindow.setWindowLayoutType(layoutType);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }


    /** Closes {@code cursor} if it is open; null is ignored. */
    public static void close(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /** The address each view last asked {@link #setCover} for. */
    private static final java.util.WeakHashMap<ImageView, String> COVER_URLS = new java.util.WeakHashMap<>();

    /**
     * Shows the image at url (a local file path or an http(s) address, fetched on a background
     * thread) in view. While it loads, and if it cannot be loaded, the view keeps what it showed.
     * A later call for the same view wins over a slower earlier one.
     */
    public static void setCover(final ImageView view, final String url) {
        if (view == null || url == null || url.length() == 0) {
            return;
        }
        synchronized (COVER_URLS) {
            COVER_URLS.put(view, url);
        }
        if (!url.startsWith("http")) {
            Bitmap bitmap = BitmapFactory.decodeFile(url);
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            }
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new java.net.URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    InputStream in = connection.getInputStream();
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    LOG.e(e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                final Bitmap result = bitmap;
                if (result != null) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            String wanted;
                            synchronized (COVER_URLS) {
                                wanted = COVER_URLS.get(view);
                            }
                            if (url.equals(wanted)) {
                                view.setImageBitmap(result);
                            }
                        }
                    });
                }
            }
        }).start();
    }


    /** Forgets the last click, so the next {@link #inQuickClick()} check passes. */
    public static synchronized void resetLastClickTime() {
        hasClicked = false;
        lastClickTime = 0;
    }

    /**
     * The colour as night mode shows it: darkened like the night overlay (black at 60%), alpha
     * kept; by day the colour itself.
     */
    public static int getNightColor(int color) {
        if (!ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            return color;
        }
        int r = (int) (((color >> 16) & 0xFF) * 0.4f);
        int g = (int) (((color >> 8) & 0xFF) * 0.4f);
        int b = (int) ((color & 0xFF) * 0.4f);
        return (color & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /** Lets at most {@code maxLength} characters be typed into the field (other filters kept). */
    public static void limitInputLength(EditText editText, int maxLength) {
        if (editText == null) {
            return;
        }
        InputFilter[] old = editText.getFilters();
        InputFilter[] filters = new InputFilter[old.length + 1];
        int n = 0;
        for (InputFilter filter : old) {
            if (!(filter instanceof InputFilter.LengthFilter)) {
                filters[n++] = filter;
            }
        }
        filters[n++] = new InputFilter.LengthFilter(maxLength);
        editText.setFilters(java.util.Arrays.copyOf(filters, n));
    }

    /** Server address of chapter {@code chapter} of online book {@code bookId}, as a file download. */
    public static String getBookChapTmpDownloadURL(int bookId, int chapter) {
        return URL.URL_BASE_PHP + "/zybk/api/book/chapter/download?bid=" + bookId + "&cid=" + chapter;
    }

    /** {@code sp} scaled pixels in pixels, for the context's font scale. */
    public static int spToPixel(Context context, int sp) {
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    /** {@code url} with {@code param} ("key=value") added to its query, before any #fragment. */
    public static String pinUrlParam(String url, String param) {
        if (url == null || param == null || param.length() == 0) {
            return url;
        }
        int hash = url.indexOf('#');
        String fragment = hash < 0 ? "" : url.substring(hash);
        String base = hash < 0 ? url : url.substring(0, hash);
        String sep = base.indexOf('?') < 0 ? "?" : (base.endsWith("?") || base.endsWith("&") ? "" : "&");
        return base + sep + param + fragment;
    }

    /** The full address of an avatar: a relative path goes under the app's server; "" stays "". */
    public static String convertAvatar(String avatar) {
        return android.text.TextUtils.isEmpty(avatar) ? "" : com.torbedor.iReader.app.URL.toConversion(avatar);
    }

    /** An 11-digit phone with its middle four digits hidden ("138****8000"); any other text as it is. */
    public static String getEncryPhone(String phone) {
        return phone != null && phone.matches("\\d{11}") ? phone.substring(0, 3) + "****" + phone.substring(7) : phone;
    }

    /** {@code text} cut to at most {@code maxLength} characters, the last one "…" when cut; null gives "". */
    public static String getMaxLengthStr(String text, int maxLength) {
        if (text == null) {
            return "";
        }
        return text.length() <= maxLength ? text : text.substring(0, maxLength - 1) + "…";
    }

    /** The current time in ms by the server's clock once it is known, else the phone's. */
    public static long getServerTimeOrPhoneTime() {
        return com.torbedor.iReader.sign.SignHelper.getServerTime();
    }

    /** The parameters as a URL query, {@code k1=v1&k2=v2}, names and values URL-encoded; "" for none. */
    public static String getUrledParamStr(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(android.net.Uri.encode(e.getKey())).append('=').append(android.net.Uri.encode(e.getValue() == null ? "" : e.getValue()));
        }
        return sb.toString();
    }

    /** Tints the cursor of {@code editText} with {@code color} (API 29+; earlier it stays). */
    public static void setCursorColor(android.widget.EditText editText, int color) {
        if (android.os.Build.VERSION.SDK_INT >= 29 && editText.getTextCursorDrawable() != null) {
            android.graphics.drawable.Drawable cursor = editText.getTextCursorDrawable().mutate();
            cursor.setTint(color);
            editText.setTextCursorDrawable(cursor);
        }
    }

    /** Text colours: {@code normal}, {@code pressed} while pressed, {@code disabled} when disabled. */
    public static android.content.res.ColorStateList createColorStateList(int normal, int pressed, int disabled) {
        return new android.content.res.ColorStateList(new int[][] {
                { android.R.attr.state_enabled, android.R.attr.state_pressed },
                { -android.R.attr.state_enabled },
                {} }, new int[] { pressed, disabled, normal });
    }

    /** Converts dp to pixels without rounding. */
    public static float dipToPixel3(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** A file size as "12B", "3.4K" or "5.6M". */
    public static String getFileSizeFormatStr(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        } else if (bytes < 1024 * 1024) {
            return String.format(java.util.Locale.US, "%.1fK", bytes / 1024f);
        }
        return String.format(java.util.Locale.US, "%.1fM", bytes / (1024f * 1024f));
    }

    private static long lastFilteredClick = -1;

    /**
     * True if the previous click that passed this filter was less than {@code intervalMs} ago;
     * otherwise records this click. Kept apart from {@link #inQuickClick()}, so one tap can pass both.
     */
    public static synchronized boolean doubleClickFilter(int intervalMs) {
        long now = SystemClock.uptimeMillis();
        if (lastFilteredClick >= 0 && now - lastFilteredClick >= 0 && now - lastFilteredClick < intervalMs) {
            return true;
        }
        lastFilteredClick = now;
        return false;
    }

    /** {@code sp} scaled pixels in pixels. */
    public static int sp2px(Context context, float sp) {
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    /** The layout core's key code of {@code event}: volume/page/arrow keys up turn back, down turn on; 0 for other keys. */
    public static int getJNIKeyEventCode(android.view.KeyEvent event) {
        switch (event.getKeyCode()) {
            case android.view.KeyEvent.KEYCODE_VOLUME_UP:
            case android.view.KeyEvent.KEYCODE_PAGE_UP:
            case android.view.KeyEvent.KEYCODE_DPAD_UP:
            case android.view.KeyEvent.KEYCODE_DPAD_LEFT:
                return com.torbedor.iReader.JNI.runtime.LayoutCore.KEY_CODE_PREV_PAGE;
            case android.view.KeyEvent.KEYCODE_VOLUME_DOWN:
            case android.view.KeyEvent.KEYCODE_PAGE_DOWN:
            case android.view.KeyEvent.KEYCODE_DPAD_DOWN:
            case android.view.KeyEvent.KEYCODE_DPAD_RIGHT:
                return com.torbedor.iReader.JNI.runtime.LayoutCore.KEY_CODE_NEXT_PAGE;
            default:
                return 0;
        }
    }

    /** The layout core's key action of {@code event} (down or up). */
    public static int getJNIKeyEventAction(android.view.KeyEvent event) {
        return event.getAction() == android.view.KeyEvent.ACTION_UP
                ? com.torbedor.iReader.JNI.runtime.LayoutCore.KEY_ACTION_UP
                : com.torbedor.iReader.JNI.runtime.LayoutCore.KEY_ACTION_DOWN;
    }

    /** The layout core's touch action of {@code event}: the masked Android action. */
    public static int getJNIMotionEventAction(android.view.MotionEvent event) {
        return event.getActionMasked();
    }

    /** The ideas of {@code added} not yet in {@code ideas} (same unique key or id). */
    public static java.util.ArrayList<com.torbedor.iReader.idea.bean.IdeaBean> getDifferent(
            java.util.ArrayList<com.torbedor.iReader.idea.bean.IdeaBean> ideas,
            java.util.ArrayList<com.torbedor.iReader.idea.bean.IdeaBean> added) {
        java.util.ArrayList<com.torbedor.iReader.idea.bean.IdeaBean> result = new java.util.ArrayList<>();
        java.util.Set<String> keys = new java.util.HashSet<>();
        for (com.torbedor.iReader.idea.bean.IdeaBean bean : ideas) {
            keys.add(bean.getUnique() + "|" + bean.id);
        }
        for (com.torbedor.iReader.idea.bean.IdeaBean bean : added) {
            if (keys.add(bean.getUnique() + "|" + bean.id)) {
                result.add(bean);
            }
        }
        return result;
    }

    /** A count for display: as is below 10000, else in ten-thousands with one decimal ("1.2万"). */
    public static String getFormatNum(int num) {
        if (num < 10000) {
            return String.valueOf(Math.max(num, 0));
        }
        return String.format(Locale.US, "%.1f\u4e07", num / 10000f);
    }

    /** Whether a file can be written to the cache folder now: "write ok" or the failure. */
    public static String testWriteFile() {
        java.io.File file = new java.io.File(com.torbedor.iReader.app.PATH.getCacheDir(), "write_test.tmp");
        try {
            java.io.FileOutputStream out = new java.io.FileOutputStream(file);
            out.write(1);
            out.close();
            return "write ok";
        } catch (Exception e) {
            return "write fail: " + e;
        } finally {
            file.delete();
        }
    }

    /** Toasts and returns true when external storage is not mounted. */
    public static boolean toastSdcard() {
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
            return false;
        }
        APP.showToast(com.vellelor.iReader.dj.zhdu.R.string.no_sdcard);
        return true;
    }

    /** Whether the two times fall on the same day. */
    public static boolean compareToday(long time, long now) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        return format.format(new Date(time)).equals(format.format(new Date(now)));
    }

    /** {@code time} as yyyy-MM-dd. */
    public static String getyyyy_MM_dd(long time) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time));
    }

    /** {@code time} as HH:mm. */
    public static String getHH_mm(long time) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(time));
    }

    /** {@code inches} in pixels of the screen. */
    public static int inToPixel(Context context, float inches) {
        return (int) (inches * context.getResources().getDisplayMetrics().xdpi + 0.5f);
    }

    /** Turns eye protection on or off, stores it and updates the screen filter. */
    public static void changeProtectEyesMIUILocal(boolean on) {
        ConfigMgr.getInstance().getReadConfig().mProtectEyes = on;
        com.torbedor.iReader.DB.SPHelper.getInstance().setBoolean("config_protect_eyes", on);
        Activity activity = APP.getCurrActivity();
        if (activity != null) {
            com.torbedor.iReader.service.ScreenFilterService.startFilter(activity);
        }
    }

    /** Gives a dialog's content view the side margins of a centred alert. */
    public static void applyAlertDialogCenterMargin(android.view.ViewGroup contentView) {
        int side = dipToPixel2(20);
        contentView.setPadding(side, contentView.getPaddingTop(), side, contentView.getPaddingBottom());
    }

    /** Whether this is a vivo phone. */
    public static boolean isVivoPhone() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The colour {@code hex} (RRGGBB or AARRGGBB, no '#') with the alpha byte {@code alpha}. */
    public static String colorChangeAlpha(String hex, String alpha) {
        String rgb = hex.length() > 6 ? hex.substring(hex.length() - 6) : hex;
        return alpha + rgb;
    }

    /** As {@link FILE#read(String)}. */
    public static String readString(String path) {
        return FILE.read(path);
    }
    /** Shared date and formatter for list rows (main thread only). */
    public static final Date mDate = new Date();
    public static final SimpleDateFormat mDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    /** The tint laid over icons in night mode. */
    public static int getNightShadowColor() {
        return 0x99000000;
    }

    /** {@code date} as yyyy-MM-dd. */
    public static String getDateStr(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    /** The server's time when known, else the phone's. */
    public static long getServerTime() {
        return com.torbedor.iReader.sign.SignHelper.getServerTime();
    }
}
