/*
 * Exposes the host app's account, message-center, avatar, guide, update, sharing, resource and
 * reading-history facilities to plugin code as static methods, most of them one-line delegates to
 * a host singleton or helper. A few do more: buildSignMap fills a request map with account fields
 * and a signature, getAvatarFrameUrl filters the frame info by validity, and insertReadHistory
 * turns a string map into a stored history item. The nested constant classes name the JSON keys
 * for requests and responses. The class itself declares no fields.
 */
package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.adThird.AddressHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.softUpdate.SoftUpdateHelper;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.online.ui.booklist.ActivityMyBookList;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.setting.ui.ReaderSettingLauncher;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.uploadicon.AvatarFrameInfo;
import com.torbedor.iReader.uploadicon.AvatarUploadManager;

import data.readhistory.ReadHistoryDatabase;
import mine.MineActivityManager;
import model.readhistory.ReadHistoryItem;

import java.util.Map;

/**
 * @description 我的插件
 */
public class MineRely {

    @VersionCode(730)
    public static void updateAccountExtInfo(String info) {
        Account.getInstance().updateExtInfo(info);
    }

    /**
     * Callbacks added here stay registered with the account singleton until passed to
     * removeGlobalAccountChangeCallback, so each add needs a matching remove.
     */
    @VersionCode(730)
    public static void addGlobalAccountChangeCallback(IAccountChangeCallback callback) {
        Account.getInstance().addAccountChangeCallback(callback);
    }

    @VersionCode(730)
    public static void removeGlobalAccountChangeCallback(IAccountChangeCallback callback) {
        Account.getInstance().removeAccountChangeCallback(callback);
    }

    @VersionCode(730)
    public static void requestNewMsgNum() {
        MsgCenterManager.getInstance().refresh();
    }

    @VersionCode(730)
    public static void uploadTasks() {
        TaskMgr.getInstance().uploadTasks();
    }

    /**
     * Reads from the same message-center singleton that saveMsgNum writes to.
     */
    @VersionCode(730)
    public static boolean isShowMsgRedPoint() {
        return MsgCenterManager.getInstance().hasMsgNum();
    }

    @VersionCode(7100000)
    public static int getCommunityNewMsgCount() {
        // Asks the message center only for the count stored under the "community" type key.
        return MsgCenterManager.getInstance().getMsgNumForType("community");
    }

    @VersionCode(730)
    public static void setRedPointLastUpdateTime(String time) {
        // Stores the time string in SPHelper under "me_red_point", replacing any earlier value.
        SPHelper.getInstance().setString("me_red_point", time);
    }

    @VersionCode(730)
    public static void saveMsgNum(int num) {
        MsgCenterManager.getInstance().setMsgNum(num);
    }

    /**
     * Implemented by plugin code and handed to the avatar upload manager through
     * setAvatarRequestListener; onLoadComplete carries no result data.
     */
    @VersionCode(730)
    public interface IRequestListener {
        public void onLoadComplete();
    }

    @VersionCode(730)
    public static void setAvatarRequestListener(IRequestListener listener) {
        AvatarUploadManager.getInstance().setRequestListener(listener);
    }

    /**
     * Key names that buildSignMap writes into outgoing request maps; a non-static inner class may
     * still hold these compile-time constants.
     */
    @VersionCode(730)
    public class RequestJson {
        public static final String USER_NAME = "user_name";
        public static final String USER_SSID = "session_id";
        public static final String TIMESTAMP = "timestamp";
        public static final String SIGN = "sign";
    }

    /**
     * Key names for reading fields out of response JSON.
     */
    @VersionCode(730)
    public class ResponseJson {
        public static final String CODE = "code";
        public static final String MSG = "msg";
        public static final String NICK = "nick";
        public static final String PHONE = "phone";
        public static final String AVATAR = "avatar";
        public static final String SEX = "SEX";
        public static final String BODY = "body";
    }

    /**
     * 向请求参数中加入用户名、会话、时间戳和签名
     */
    @VersionCode(730)
    public static void buildSignMap(Map requestMap) {

        // User name, session id and timestamp go in first, so the parameter string built below
        // already contains them when it is signed.
        requestMap.put(RequestJson.USER_NAME, Account.getInstance().getUserName());
        requestMap.put(RequestJson.USER_SSID, Account.getInstance().getSessionId());
        // The timestamp is the current epoch milliseconds as a decimal string, so repeated calls
        // with identical parameters still produce different signatures.
        requestMap.put(RequestJson.TIMESTAMP, String.valueOf(System.currentTimeMillis()));

        String param = Util.getSortedParamStr(requestMap);

        // The sign entry is added last, so it is not part of the string it signs; keys the caller
        // adds afterwards are unsigned, and existing entries under these four keys are
        // overwritten.
        requestMap.put(RequestJson.SIGN, Account.getInstance().getSign(param));
    }

    @VersionCode(730)
    public static Bundle getMineActivityData() {
        return MineActivityManager.getActivityData();
    }

    @VersionCode(730)
    public static void fetchMineActivity(PluginRely.IPluginHttpListener listener, Object... speciailUrl) {
        // The varargs pass through unchanged; with no extra arguments the manager receives an
        // empty array.
        MineActivityManager.fetchActivity(listener, speciailUrl);
    }

    @VersionCode(730)
    public static void clearMineActNew() {
        MineActivityManager.clearNew();
    }

    @VersionCode(730)
    public static String getUserAvatar() {
        return Account.getInstance().getUserAvatar();
    }

    @VersionCode(730)
    public static String getAvatarFrameUrl() {
        // Stays null when the manager has no frame info or the info is not valid, so callers must
        // handle a null result.
        String avatarUrl = null;
        AvatarFrameInfo afi = AvatarUploadManager.getInstance().getAvatarFrameInfo();
        if (afi != null) {
            if (afi.isValid()) {
                avatarUrl = afi.frameUrl;
            }
        }
        return avatarUrl;
    }

    @VersionCode(730)
    public static void logout() {
        Account.getInstance().logout();
    }

    @VersionCode(730)
    public static void startMyBookList(Activity currActivity) {
        currActivity.startActivity(new Intent(currActivity, ActivityMyBookList.class));
        // The push-left transition is applied after startActivity, the order Android needs for
        // overridePendingTransition to affect this launch.
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }

    @VersionCode(730)
    public static boolean needShowGuideForOldUser(String guideId) {
        // Both guide checks call the same helper and differ only in the second argument: 1002
        // here, 1001 for new users.
        return GuideHelper.needShowGuide(guideId, 1002);
    }
    
    @VersionCode(730)
    public static boolean needShowGuideForNewUser(String guideId) {
        return GuideHelper.needShowGuide(guideId, 1001);
    }
    
    @VersionCode(730)
    public static String getConversionUrl(String bid) {
        // The bid first gets the unsigned URL parameters and only that result is converted;
        // swapping the two calls would convert the bare bid.
        String conversionUrl = URL.appendURLParamNoSign(bid);
        conversionUrl = URL.toConversion(conversionUrl);
        return conversionUrl;
    }
    
    @VersionCode(7100000)
    public static void checkUpdate() {
        SoftUpdateHelper.checkUpdate();
    }
    
    @VersionCode(7100000)
    public static void showUpdate(Activity activity) {
        SoftUpdateHelper.showUpdate(activity);
    }
    
    @VersionCode(7100000)
    public static void sendEmptyMessage(int what) {
        // Both overloads post an empty message with the given what code through APP; the second
        // waits delayMillis before delivery.
        APP.sendEmptyMessage(what);
    }
    
    @VersionCode(7100000)
    public static void sendEmptyMessage(int what, long delayMillis) {
        APP.sendEmptyMessage(what, delayMillis);
    }
    
    @VersionCode(7100000)
    public static String getFName() {
        return Account.getInstance().getFName();
    }
    
    @VersionCode(7100000)
    public static String getFNick() {
        return Account.getInstance().getFNick();
    }
    
    @VersionCode(7100100)
    public static boolean appHasStarted() {
        // Returns false when the HAS_STARTED_APP key has never been written.
        return SPHelper.getInstance().getBoolean("HAS_STARTED_APP", false);
    }

    @VersionCode(17101356)
    public static Drawable getSlogenDrawable() {
        return APP.getResources().getDrawable(R.drawable.slogen_backgroud);
    }

    @VersionCode(17101356)
    public static void shareAPK() {
        Share.getInstance().shareAPk();
    }

    @VersionCode(17101356)
    public static boolean isMultiPackage() {
        return false;
    }
    /**
     * 获取APPID
     */
    @VersionCode(17101356)
    public static String getGDTAppId() {
        return "YOUR_GDT_APP_ID";
    }

    @VersionCode(17101456)
    public static int getMultiPackageVersion() {
        return 0;
    }
    @VersionCode(17101456)
    public static String getIP() {
        return AddressHelper.getAddress();
    }

    /**
     * 取app名称
     */
    @VersionCode(17101456)
    public static String getSplashName() {
        // Unlike getAppSimpleName, this reads app_name from the com.qq.e resource class rather
        // than the app's own R.
        return APP.getString(com.qq.e.R.string.app_name);
    }

    /**
     * 阅读器文案
     */
    @VersionCode(17101456)
    public static String[] getSloganArray() {
        return APP.getResources().getStringArray(R.array.reading_slogan);

    }
    
    @VersionCode(17101856)
    public static void appLogout() {
        APP.logout();
    }

    @VersionCode(17110056)
    public static void insertReadHistory(Map<String, String> book){
        // A missing or non-numeric "type" entry makes Integer.parseInt throw NumberFormatException
        // before anything is inserted; other missing keys just leave their fields null.
        ReadHistoryItem item = new ReadHistoryItem();
        item.userId = PluginRely.getUserName();
        item.bookId = book.get("bookId");
        item.name = book.get("bookName");
        item.path = book.get("bookPath");
        item.author = book.get("bookAuthor");
        item.type = Integer.parseInt(book.get("type"));
        // updateTime is the moment of insertion, not a value taken from the map.
        item.updateTime = System.currentTimeMillis();
        // fillPinyin runs after every other field is set and before the item is handed to the
        // database.
        item.fillPinyin();
        ReadHistoryDatabase.getInstance().insert(item);
    }

    @VersionCode(17110056)
    public static void jumpReaderSetting(Activity activity){
        ReaderSettingLauncher.start(activity, "default");
        // Same push-left transition as the book list, applied to the activity that launched the
        // settings screen.
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }

    @VersionCode(17112056)
    public static void closeNavigationBar(Activity activity){
        SystemBarUtil.closeNavigationBar(activity);
    }

    @VersionCode(17113056)
    public static String getAppSimpleName(){
        return APP.getString(R.string.simple_app_name);
    }
}
