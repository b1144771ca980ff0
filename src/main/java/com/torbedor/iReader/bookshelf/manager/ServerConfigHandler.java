/*
 * Routes messages from the message channel by numeric id to handlers that parse a JSON payload and
 * write the results into the SPHelper and SPHelperTemp stores, static fields and singleton
 * managers. onConfigMessage and onTaskMessage are the entry points, and both reach
 * handleMasterConfig and applyRemoteConfig. The master config is split by "typeCode" into the
 * crash-log, behavior-event and static-data handlers, and most of these handlers gate their
 * uploader on a comma-separated network-type list matched against Device.getNetType().
 * parseDnsConfig separately turns a signed JSON host list into a domain-to-address map once
 * SignatureVerifier accepts it. The class holds no instance state, so every call works only on its
 * arguments and those global stores.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.StaticDataCollector;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.msg.channel.MsgChannelListener;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountConfig;
import com.torbedor.iReader.ad.AdStatistics;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.softUpdate.SoftUpdateHelper;
import com.torbedor.iReader.crashcollect.CrashLog;
import com.torbedor.iReader.crashcollect.CrashUploadConfig;
import com.torbedor.iReader.fileDownload.apk.ApkDownloadHandler;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.point.PointReporter;
import com.torbedor.iReader.read.chap.ChapterPositionParser;
import com.torbedor.iReader.task.ReadTimeTask;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.SignatureVerifier;
import com.torbedor.iReader.tools.StringUtils;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.DnsCache;
import com.torbedor.nocket.core.NocketManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import crashreport.CzKit;
import topic.Topics;
import msgupload.MessageUploader;
import neterror.ConnectErrorReporter;
import sdkconfig.SdkConfig;

public final class ServerConfigHandler implements MsgChannelListener {

    /**
     * Preference key for the final MAA flag that applyRemoteConfig computes from "maaSwitch",
     * "evenEndMaaSwith" and the account user name.
     */
    public static final String MAA_SWITCH = "maa_switch";

    public static final String BOOKSHELF_HEAD_RECOMMEND_SWITCH = "bksh_head_recommend_switch";
    public static final String HTTP_ERROR_SWITCH = "httpErrorSwitch";

    /**
     * Serves both as the JSON field name read from the remote config and as the SPHelper key the
     * parsed flag is stored under.
     */
    public static final String ENTER_BOOK_STORE = "enterBookStore";
    /**
     * Holds the remote "interval" value multiplied by 1000, or 0 when the field is absent.
     */
    public static final String UPLOAD_BOOKSTORE_DELAY = "uploadBookstoreDelay";
    public static final String CHECK_REAL_NAME = "checkRealName";
    /**
     * These two keys name only the stored flags; the JSON fields actually read are "forceLogin"
     * and "reducePluginsH5".
     */
    public static final String THIRD_PLATFORM_FORCE_LOGIN = "MSG_TASK_ID_THRIDPLATFORM_forceLogin";
    public static final String THIRD_PLATFORM_REDUCE_PLUGINS_H5 = "MSG_TASK_ID_THRIDPLATFORM_reducePluginsH5";

    /**
     * Used both as the JSON field and as the SPHelperTemp key, with a default of 7 when the field
     * is missing.
     */
    public static final String READ_TIME_UPLOAD_DAYS = "readTimeUploadDays";

    /**
     * 分章支付页面开关
     */
    public static final String READ_FEE_PAGE_SWITCH = "readFeePageSwitch";
    /**
     * 本地文件开关
     */
    public static final String LOCAL_DATA_SWITCH    = "localDataSwitch";

    /**
     * Only key and api are read here, and remoteConfig and zyConfig are ignored. For id 6 a
     * non-empty key is handled only when it differs from api, and an empty key falls back to api.
     * For example, key "" with api "{...}" handles api, while key equal to api does nothing. Id 9
     * applies key only when it is non-empty and differs from api.
     */
    @Override
    public void onConfigMessage(int id, String remoteConfig, String zyConfig, String api, String key) {
        switch (id) {
            case 6:
                if (!StringUtils.isEmpty(key)) {
                    if (!key.equals(api)) {
                        handleMasterConfig(key);
                    }
                } else {
                    handleMasterConfig(api);
                }

                break;
            case 9:
                if (!StringUtils.isEmpty(key) && !key.equals(api)) {
                    applyRemoteConfig(key);
                }
                break;
            case 12:
                applySearchKeys(key);
                break;
            case 26:
                ApkDownloadHandler.onDownloaded(key);
                break;
            default:
                break;
        }
    }

    /**
     * Each message first goes through the type switch and is then forwarded to the ad proxy. The
     * grouped ids at the top break without work but still reach that forwarding.
     */
    @Override
    public void onTaskMessage(int eMsgType, int msgID, String url, String path, String data) {
        switch (eMsgType) {
            case 0:
            case 3:
            case 7:
            case 10:
            case 12:
            case 18:
                break;
            case 1:
            case 27:
                SoftUpdateHelper.handleUpdate(data, true);
                break;
            case 2:
                onStart(data);
                break;
            case 4:
                // Values below 3600 schedule nothing; for example msgID 3600 passes 60, and msgID
                // 7200 passes 120.
                if (msgID >= 3600) {
                    AdStatistics.schedule(APP.getAppContext(), "com.torbedor.ad.schedule.update", msgID / 60);
                }
                break;
            case 5:
                PointReporter.getInstance().report(data);
                break;
            case 6:
                handleMasterConfig(data);
                break;
            case 8:
                SlideManager.getInstance().handleSlide(data);
                break;
            case 9:
                applyRemoteConfig(data);
                break;
            case 11:
                Share.getInstance().init(APP.getAppContext());
                break;
            case 13:
                ApkDownloadHandler.download(data);
                break;
            case 14:
                // A new parser is built for every message, so no parse state carries over between
                // messages.
                ChapterPositionParser parser = new ChapterPositionParser();
                parser.parse(data);
                break;
            case 19:
                SlideManager.getInstance().handleSlideShow(data);
                break;
            case 20:
                ApkDownloadHandler.onDownloadStart(data);
                break;
            case 26:
                ApkDownloadHandler.onDownloaded(data);
                break;
            default:
                break;
        }

        // Runs for every message type, handled or not. Any exception from creating or calling the
        // proxy is swallowed, so it never propagates back to the channel.
        try {
            final AdProxy mPlugin = ProxyFactory.createProxy(AdProxy.class);
            mPlugin.onEventMsg(eMsgType, data);
        } catch (Exception exp) {

        }
    }

    /** The store's search words (a JSON array of strings) become the search box's hints. */
    private void applySearchKeys(String words) {
        try {
            JSONArray array = new JSONArray(words);
            List<String> keys = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // Empty entries are skipped, so an array like ["a","","b"] yields two hints.
                if (!TextUtils.isEmpty(array.optString(i))) {
                    keys.add(array.optString(i));
                }
            }
            // The old hints are replaced only after the whole array has parsed, so text that is
            // not a JSON array throws before the clear and leaves the current hints intact.
            APP.mSearchKeys.clear();
            APP.mSearchKeys.addAll(keys);
        } catch (Exception e) {
            // not a word list: the hints stay as they are
        }
    }

    /**
     * 从远端获取到配置文件调用
     */
    public void applyRemoteConfig(String remoteConfig) {
        // Empty input returns before anything is written; missing fields below fall back to their
        // opt* defaults.
        if (TextUtils.isEmpty(remoteConfig))
            return;
        try {

            JSONObject settingJSON = new JSONObject(remoteConfig);
            String model = settingJSON.optString("lbs", "baidu");
            int locationAutoExpTime = settingJSON.optInt("autoExpTime", 0);
            int rate = settingJSON.optInt("rate", 1);
            String localDataSwitch = settingJSON.optString(LOCAL_DATA_SWITCH, "Y");
            SPHelper.getInstance().setString(LOCAL_DATA_SWITCH, localDataSwitch);
            SdkConfig.getInstance().setLbsProvider(model);
            SdkConfig.getInstance().setStatProvider("youmeng");
            AccountConfig.getInstance().setAutoExpTime(locationAutoExpTime);
            //setting client maa item
            boolean isMaaOn = "y".equalsIgnoreCase(settingJSON.optString("maaSwitch", "n"));
            //是否开启只显示偶数结尾的手机号maa广告
            boolean isEvenEndMaaOn = "y".equalsIgnoreCase(settingJSON.optString("evenEndMaaSwith", "n"));
            // Stays false unless both switches are on. A user name that is null, empty or ends in
            // a non-digit throws, the throwable is caught, and the flag remains false.
            boolean isEventEndNumber = false;
            if (isMaaOn && isEvenEndMaaOn) {
                try {
                    String userName = Account.getInstance().getUserName();
                    //手机号是偶数结尾
                    isEventEndNumber = (Integer.parseInt(String.valueOf(userName.charAt(userName.length() - 1)))) % 2 == 0;
                } catch (Throwable tr) {
                    tr.printStackTrace();
                }
            }
            boolean isThirdAdOn = "y".equalsIgnoreCase(settingJSON.optString("thirdAdSwitch", "n"));
            int thirdAdTimeOut = settingJSON.optInt("thirdAdTimeOut", 1000);
            String thirdAdShowTime = settingJSON.optString("7.7thirdAdShowTime", "");
            // Stored true only when maaSwitch is "y" and either the even-ending rule is off or the
            // user name ends in an even digit. For example, with both switches "y", a name ending
            // in "4" stores true and one ending in "7" stores false.
            SPHelper.getInstance().setBoolean(MAA_SWITCH, isMaaOn && (!isEvenEndMaaOn || (isEvenEndMaaOn && isEventEndNumber)));

            // The rate is clamped to at least 1, so 0 or -3 stores 1, while 5 stores 5.
            SPHelper.getInstance().setInt("BookRecommendUpdateDelay", rate < 1 ? 1 : rate);

            SPHelper.getInstance().setBoolean(ENTER_BOOK_STORE, "Y".equalsIgnoreCase(settingJSON.optString(ENTER_BOOK_STORE)));
            SPHelper.getInstance().setLong(UPLOAD_BOOKSTORE_DELAY, settingJSON.optLong("interval") * 1000);

            String shelfMsgSwitch = settingJSON.optString("shelfMsgSwitch", "Y");
            SPHelper.getInstance().setBoolean(BOOKSHELF_HEAD_RECOMMEND_SWITCH, "Y".equalsIgnoreCase(shelfMsgSwitch));

            // A missing "autoSyncBookThreshold" stores 0.
            SPHelper.getInstance().setInt("KEY_BOOKSYNC_AUTO_UPLOAD_NUM", settingJSON.optInt("autoSyncBookThreshold"));

            SPHelperTemp.getInstance().setInt("APP_LAUNCH_INTERVAL", settingJSON.optInt("appLaunchInterval", 1));
            SPHelper.getInstance().setBoolean("thirdAdSwitch", isThirdAdOn);
            SPHelper.getInstance().setInt("thirdAdTimeOut", thirdAdTimeOut);
            SPHelperTemp.getInstance().setString("7.7thirdAdShowTime", thirdAdShowTime);
            // The banner flag is written only when shelfMsgSwitch is not "N", so "N" keeps the
            // previous value. Any other value writes true for "Y" and false otherwise; for example
            // "X" writes false.
            if (!"N".equalsIgnoreCase(shelfMsgSwitch)) {
                SPHelperTemp.getInstance().setBoolean("sp_key_request_shelf_banner", "Y".equalsIgnoreCase(shelfMsgSwitch));
            }

            boolean isHttpErrorOn = "Y".equalsIgnoreCase(settingJSON.optString(HTTP_ERROR_SWITCH, "Y"));
            SPHelper.getInstance().setBoolean(HTTP_ERROR_SWITCH, isHttpErrorOn);
            NocketManager.getInstance().refreshConfig();

            //是否开启实名认证
            boolean checkRealName = "Y".equalsIgnoreCase(settingJSON.optString(CHECK_REAL_NAME, "N"));
            SPHelper.getInstance().setBoolean(CHECK_REAL_NAME, checkRealName);

            //是否开启第3方登录强制绑定
            boolean thirdPlatformForceLogin = "Y".equalsIgnoreCase(settingJSON.optString("forceLogin", "N"));
            SPHelper.getInstance().setBoolean(THIRD_PLATFORM_FORCE_LOGIN, thirdPlatformForceLogin);

            //是否阉割阅读中H5插件
            boolean thirdPlatformReducePlugins = "Y".equalsIgnoreCase(settingJSON.optString("reducePluginsH5", "N"));
            SPHelper.getInstance().setBoolean(THIRD_PLATFORM_REDUCE_PLUGINS_H5, thirdPlatformReducePlugins);

            boolean readFeePageSwitch  = "Y".equalsIgnoreCase(settingJSON.optString(READ_FEE_PAGE_SWITCH, "Y"));
            SPHelper.getInstance().setBoolean(READ_FEE_PAGE_SWITCH, readFeePageSwitch);

            //书架操作云书架，书籍刷新提示下发
            long bookshelfCutNotify = settingJSON.optLong("bookshelfCutNotify", 0L);
            BookshelfNotifyManager.getInstance().setCutNotify(bookshelfCutNotify);

            //阅读时长上传间隔天数设置下发
            int readTimeUploadDays = settingJSON.optInt(READ_TIME_UPLOAD_DAYS, 7);
            SPHelperTemp.getInstance().setInt(READ_TIME_UPLOAD_DAYS, readTimeUploadDays);
            // The value goes both to SPHelperTemp and to the static ReadTimeTask.uploadDays, which
            // the running process reads without reloading preferences.
            ReadTimeTask.uploadDays = readTimeUploadDays;

            // AdStatistics receives the whole parsed object, not just the fields read above.
            AdStatistics.updateConfig(settingJSON);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blank input returns at once. Each entry of the "master" array is dispatched by its
     * "typeCode", and "outBook" and "logsData" have no action. A missing "master" array or a null
     * entry throws into the catch, which skips every later entry.
     */
    private void handleMasterConfig(String content) {

        if (StringUtils.isBlank(content))
            return;
        try {
            JSONObject paramsJO = new JSONObject(content);
            JSONArray params = paramsJO.optJSONArray("master");

            for (int i = 0; i < params.length(); i++) {
                JSONObject param = params.optJSONObject(i);

                String typeCode = param.optString("typeCode");
                if (CrashLog.TYPE_CODE.equals(typeCode)) {// 崩溃日志
                    handleCrashLogConfig(param);
                } else if ("dataPoints".equals(typeCode)) {//打点
                    updateBehaviorConfig(param);

                } else if ("staticData".equals(typeCode)) {//静态信息

                    handleStaticDataConfig(param);
                } else if (TextUtils.equals("outBook", typeCode)) {  //外部书

                } else if ("logsData".equals(typeCode)) {

                }
            }
        } catch (Exception exp) {


        }

    }

    /**
     * "messageSize" defaults to 0 when absent, and configure runs before start so the uploader
     * begins with the new url and count.
     */
    private void applyMessageUploadConfig(JSONObject params) {
        if (params == null)
            return;
        String url = params.optString("uploadUrl");
        String netCode = params.optString("networkType", "-1");
        int rCount = params.optInt("messageSize", 0);
        // "-1" means no network restriction. Any other value must list the current value of
        // Device.getNetType() or the uploader is not started.
        if (!netCode.equals("-1")) {
            if (!isNetworkTypeMatch(netCode, String.valueOf(Device.getNetType())))
                return;
        }
        MessageUploader.getInstance().configure(url, rCount);
        MessageUploader.getInstance().start();
        return;
    }

    private void applyConnectErrConfig(JSONObject obj) {
        if (obj == null)
            return;
        LOG.E("LOG", "OnConnectErr:" + obj.toString());
        int enbleDelay = obj.optInt("uploadTime");
        int maxContentSize = obj.optInt("uploadMaxSize");
        String enable = obj.optString("uploadSwitch");

        String url = obj.optString("uploadUrl");
        if (!TextUtils.isEmpty(enable) && "Y".equals(enable)) {
            ConnectErrorReporter.setEnabled(false);
        } else {
            ConnectErrorReporter.setEnabled(false);
        }

        // "uploadTime" is scaled by 60 * 1000 and "uploadMaxSize" by 1024, so 5 becomes 300000 and
        // 64 becomes 65536.
        ConnectErrorReporter.setDelay((long) (enbleDelay * 60 * 1000));
        ConnectErrorReporter.setUrl(url);
        ConnectErrorReporter.setMaxSize(maxContentSize * 1024);

    }

    /**
     * Runs at most once per calendar day. The stored date is compared with today, and today's date
     * is saved before the network check. A network mismatch therefore still uses up that day's
     * run.
     */
    private void handleStaticDataConfig(JSONObject param) {
        if (param == null)
            return;
        try {
            if (Util.isToday(SPHelperTemp.getInstance().getInt("STATIC_DATA_COLLECT", 0))) {
                return;
            }
            SPHelperTemp.getInstance().setInt("STATIC_DATA_COLLECT", Util.getCurrDate());

            String url = param.optString("uploadUrl", "");
            String netCode = param.optString("networkType", "-1");
            // The configured message size is tripled, so 10 becomes 30.
            int rCount = param.optInt("messageSize", 0) * 3;
            int dCount = param.optInt("reserveDays", 0);
            int uploadTime = param.optInt("uploadTime", 0);

            if (!netCode.equals("-1")) {
                if (!isNetworkTypeMatch(netCode, String.valueOf(Device.getNetType())))
                    return;
            }
            new StaticDataCollector().start(url, rCount, dCount, uploadTime);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * The network type list is handed to BEvent as it is, without the isNetworkTypeMatch check the
     * other handlers apply here.
     */
    private void updateBehaviorConfig(JSONObject param) {
        if (param == null) {
            return;
        }
        try {
            String netCode = param.optString("networkType", "-1");
            // The message size is multiplied by six here, so 10 becomes 60.
            int rCount = param.optInt("messageSize", 0) * 6;
            int dCount = param.optInt("reserveDays", 0);
            int uploadTime = param.optInt("uploadTime", 0);
            long uploadDelay = param.optLong("uploadLogInterval", 0);
            BEvent.updateConfig(rCount, dCount, uploadTime, netCode, uploadDelay);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Public, and also reached from handleMasterConfig for the crash-log type code.
     */
    public void handleCrashLogConfig(JSONObject param) {

        if (param == null)
            return;
        try {
            String url = param.optString("uploadUrl", "");
            String netCode = param.optString("networkType", "-1");
            // Tripled like the static-data size, so "messageSize" 4 becomes 12.
            int rCount = param.optInt("messageSize", 0) * 3;
            int dCount = param.optInt("reserveDays", 0);
            int uploadTime = param.optInt("uploadTime", 0);
            // The raw config is saved before the network check, so it is kept even when the
            // current network type does not match and no collector is created.
            SPHelperTemp.getInstance().setString("key_upload_crashlog", param.toString());
            if (!netCode.equals("-1")) {
                if (!isNetworkTypeMatch(netCode, String.valueOf(Device.getNetType())))
                    return;
            }
            CrashUploadConfig record = new CrashUploadConfig();
            // Crash records go to the file ".cshiz" under the log directory.
            String path = PATH.getLogDir() + ".cshiz";
            record.set(Topics.CRASH, url, rCount, uploadTime, path, dCount);

            // The collector is started only by constructing it with the record, and any exception
            // in building it is swallowed.
            new CzKit(record);
        } catch (Exception exp) {

        }

    }

    /**
     * Returns false for an empty list. Otherwise each comma-separated entry is compared with
     * compareValue, ignoring case but without trimming. For example, "1,3" matches "3", while "1,
     * 3" does not.
     */
    private boolean isNetworkTypeMatch(String netTypes, String compareValue) {

        if (StringUtils.isEmpty(netTypes)) {
            return false;
        }
        String[] netArray = netTypes.split(",");
        int netLen = netArray == null ? 0 : netArray.length;
        if (netLen == 0)
            return netTypes.equalsIgnoreCase(compareValue);

        for (int i = 0; i < netLen; i++) {
            if (netArray[i].equalsIgnoreCase(compareValue)) {
                return true;
            }
        }
        return false;

    }

    public void onStop(String data) {

    }

    /**
     * Task type 2 lands here. With an empty body, that type has no effect beyond the ad-proxy
     * forwarding in onTaskMessage.
     */
    public void onStart(String data) {

    }

    /**
     * Reads up to four carrier objects, "unknow", "mobile", "unicom" and "telecom", each holding a
     * "no" and a "templet". Each becomes a login_sms_channel_/login_sms_format_ pair, and "mobile"
     * is stored under the "cmcc" suffix. A pair is written only when both parts are non-empty, so
     * a half-filled object keeps the earlier pair. Parse errors are swallowed.
     */
    private void saveLoginSmsConfig(String value) {
        if (!TextUtils.isEmpty(value)) {
            try {
                JSONObject jsonObject = new JSONObject(value);
                JSONObject unknowObject = jsonObject.optJSONObject("unknow");
                JSONObject mobileObject = jsonObject.optJSONObject("mobile");
                JSONObject unicomObject = jsonObject.optJSONObject("unicom");
                JSONObject telecomObject = jsonObject.optJSONObject("telecom");

                if (unknowObject != null) {
                    String no = unknowObject.optString("no");
                    String format = unknowObject.optString("templet");
                    if (!TextUtils.isEmpty(no) && !TextUtils.isEmpty(format)) {
                        SPHelper.getInstance().setString("login_sms_channel_unknow", no);
                        SPHelper.getInstance().setString("login_sms_format_unknow", format);
                    }
                }

                if (mobileObject != null) {
                    String no = mobileObject.optString("no");
                    String format = mobileObject.optString("templet");
                    if (!TextUtils.isEmpty(no) && !TextUtils.isEmpty(format)) {
                        SPHelper.getInstance().setString("login_sms_channel_cmcc", no);
                        SPHelper.getInstance().setString("login_sms_format_cmcc", format);
                    }
                }

                if (unicomObject != null) {
                    String no = unicomObject.optString("no");
                    String format = unicomObject.optString("templet");
                    if (!TextUtils.isEmpty(no) && !TextUtils.isEmpty(format)) {
                        SPHelper.getInstance().setString("login_sms_channel_unicom", no);
                        SPHelper.getInstance().setString("login_sms_format_unicom", format);
                    }
                }

                if (telecomObject != null) {
                    String no = telecomObject.optString("no");
                    String format = telecomObject.optString("templet");
                    if (!TextUtils.isEmpty(no) && !TextUtils.isEmpty(format)) {
                        SPHelper.getInstance().setString("login_sms_channel_telecom", no);
                        SPHelper.getInstance().setString("login_sms_format_telecom", format);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Hosts reach DnsCache only when parseDnsConfig returns a map, meaning the signature was
     * verified. The raw signed text, not the parsed map, is saved under "dns_config".
     */
    private void applyDnsConfig(String data) {
        ConcurrentHashMap<String, List<InetAddress>> hosts = parseDnsConfig(data);
        if (hosts != null) {
            DnsCache.setHosts(hosts);
            SPHelper.getInstance().setString("dns_config", data);
        }
    }

    /**
     * Key passed to SignatureVerifier.verify when checking the "sign" field against "value".
     */
    private static final String PUB_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDFxo8kt6ftwFZ5QSXuVUOrQvYp4fLVQb3uK/sgYwuR0A+rYdp97UsrjVWGjUQBUhKvjhDcJ8MIY22FJ4y1m/qmbHAeNytfuP1pSnb34MEFV5tGUNvozAX/teuVARBLrlk9lql3ipJFKj0LWuZa7eHhX26OdyXDjuA+Xw0hkEuW2QIDAQAB";

    /**
     * Expects an object with string fields "value" and "sign". Returns null when either is missing
     * or empty, when verification fails, or when any parse step throws. "value" is itself JSON
     * array text of objects carrying "domain" and "ips".
     */
    public static ConcurrentHashMap<String, List<InetAddress>> parseDnsConfig(String data) {
        try {
            JSONObject json = new JSONObject(data);
            String value = json.getString("value");
            String sign = json.getString("sign");

            ConcurrentHashMap<String, List<InetAddress>> hosts = new ConcurrentHashMap<String, List<InetAddress>>();
            if (TextUtils.isEmpty(value) || TextUtils.isEmpty(sign)) {
                return null;
            }
            boolean result = SignatureVerifier.verify(value, sign, PUB_KEY);
            if (result) {
                JSONArray jsonArray = new JSONArray(value);
                for (int i = 0; i < jsonArray.length(); i++) {
                    // getJSONObject throws on an element that is not an object, and the catch then
                    // turns the whole result into null.
                    JSONObject obj = jsonArray.getJSONObject(i);
                    if (obj == null)
                        continue;
                    String domain = obj.optString("domain");
                    JSONArray ips = obj.optJSONArray("ips");
                    if (TextUtils.isEmpty(domain) || ips == null)
                        continue;
                    List<InetAddress> list = new ArrayList<InetAddress>();
                    for (int j = 0; j < ips.length(); j++) {
                        String ip = ips.optString(j);
                        // Only strings that pass isIpAddress are resolved. InetAddress.getByName
                        // on a literal address builds the address without a lookup, and one that
                        // still fails is logged and skipped.
                        if (!TextUtils.isEmpty(ip) && StringUtils.isIpAddress(ip)) {
                            try {
                                InetAddress address = InetAddress.getByName(ip);
                                list.add(address);
                            } catch (Exception e) {
                                LOG.E("http", "DNSConfig error:" + ip + "|" + e.getMessage());
                            }
                        }
                    }
                    // A domain whose addresses all fail still maps to an empty list, and a
                    // repeated domain replaces the earlier entry.
                    hosts.put(domain, list);
                }
                return hosts;
            }

        } catch (Exception e) {

        }
        return null;
    }
}
