/*
 * Keeps the current privilege state in memory and mirrors each field to preferences. It loads
 * saved values on construction and updates both copies when new data arrives. Server refreshes go
 * through a lazily created PrivilegeFetcher that calls back into this object; only successful,
 * non-null results are applied. The expiry timestamp is saved encrypted and decrypted on load, and
 * an empty or unreadable value becomes -1. Each update that changes at least one field sends one
 * local broadcast.
 */
package privilege;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.CryptoHelper;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringHelper;
import com.torbedor.iReader.tools.Util;

/**
 * 特权存储管理
 */
public class PrivilegeStore implements PrivilegeListener {
    /**
     * Filled by the constructor and reloaded after reset, so the preference fallbacks below run
     * only if it is null.
     */
    private PrivilegeData info;
    /**
     * Filled on first use by getCacheKey and reused for both encrypting and decrypting.
     */
    private String cacheKey;
    /**
     * Created on the first refresh, so a store that never refreshes never starts the fetcher's
     * executor.
     */
    private PrivilegeFetcher fetcher;

    /**
     * Failures leave both the in-memory and saved values unchanged.
     */
    @Override
    public void onError(int code, String msg) {

    }

    @Override
    public void onSuccess(Object data) {
        // The interface is implemented without a type argument, so the payload arrives as Object
        // and is cast back here.
        handleInfo((PrivilegeData) data);
    }

    public PrivilegeStore() {
        loadFromStorage();
    }

    private void loadFromStorage() {
        // A new object is used, so the fields are read fresh from preferences rather than merged
        // with older ones.
        info = new PrivilegeData();
        info.setFullScreenOrderUrl(PrivilegeStorage.getFullScreenOrderUrl());
        info.setHalfScreenOrderUrl(PrivilegeStorage.getHalfScreenOrderUrl());
        info.setStatus(PrivilegeStorage.getStatus());
        // Returns -1 when nothing is stored or decryption fails, which makes isNotExpired false.
        info.setExpireTime(loadExpireTimeStamp());
        info.setExpireDate(PrivilegeStorage.getExpireDate());
    }

    /**
     * 从服务端刷新特权信息
     */
    public void requestRefresh() {
        // One fetcher is reused, so its loading flag can drop overlapping refreshes.
        if (fetcher == null) {
            fetcher = new PrivilegeFetcher(this);
        }

        fetcher.requestPrivilege();
    }

    /**
     * 全部信息重置
     */
    public void reset() {
        // The saved values are cleared first so that loadFromStorage below reads only the
        // defaults.
        PrivilegeStorage.setExpireDate("");
        PrivilegeStorage.setExpireTimeStamp("");
        PrivilegeStorage.setHalfScreenOrderUrl("");
        PrivilegeStorage.setFullScreenOrderUrl("");
        PrivilegeStorage.setStatus(PrivilegeConstants.STATUS_NOT_VIP);

        // The object is dropped and rebuilt, leaving status 0, empty links and date, and expiry -1
        // (the timestamp is ""), which is not a member.
        info = null;

        loadFromStorage();
    }

    /**
     * Called both from the manager and from server callbacks; a null argument is ignored.
     */
    public void updateInfo(PrivilegeData updateInfo) {
        if (updateInfo == null) {
            return;
        }

        boolean isUpdated = false;
        LOG.D("privilegeInfo:", updateInfo.toString());

        // Each field is compared separately, and only changed fields are written. For example,
        // status 0 becoming 1 with the same links saves only the status and still sends one
        // broadcast.
        if (info != null) {
            if (info.getStatus() != updateInfo.getStatus()) {
                info.setStatus(updateInfo.getStatus());
                PrivilegeStorage.setStatus(updateInfo.getStatus());
                isUpdated = true;
            }
            // Comparing through info's String relies on that field being non-null; fromJson,
            // loadFromStorage and the preference getters all supply a String.
            if (!info.getFullScreenOrderUrl().equals(updateInfo.getFullScreenOrderUrl())) {
                info.setFullScreenOrderUrl(updateInfo.getFullScreenOrderUrl());
                PrivilegeStorage.setFullScreenOrderUrl(updateInfo.getFullScreenOrderUrl());
                isUpdated = true;
            }
            if (!info.getHalfScreenOrderUrl().equals(updateInfo.getHalfScreenOrderUrl())) {
                info.setHalfScreenOrderUrl(updateInfo.getHalfScreenOrderUrl());
                PrivilegeStorage.setHalfScreenOrderUrl(updateInfo.getHalfScreenOrderUrl());
                isUpdated = true;
            }
            if (!info.getExpireDate().equals(updateInfo.getExpireDate())) {
                info.setExpireDate(updateInfo.getExpireDate());
                PrivilegeStorage.setExpireDate(updateInfo.getExpireDate());
                isUpdated = true;
            }
            // The timestamp goes through saveExpireTimeStamp, so it is saved encrypted rather than
            // as plain text.
            if (info.getExpireTime() != updateInfo.getExpireTime()) {
                info.setExpireTime(updateInfo.getExpireTime());
                saveExpireTimeStamp(updateInfo.getExpireTime());
                isUpdated = true;
            }
        } else {
            //为空说明第一次接入，需要进行初始化
            info = updateInfo;

            //状态
            PrivilegeStorage.setStatus(updateInfo.getStatus());

            //地址
            PrivilegeStorage.setFullScreenOrderUrl(updateInfo.getFullScreenOrderUrl());
            // Here every field is saved regardless of its previous value.
            PrivilegeStorage.setHalfScreenOrderUrl(updateInfo.getHalfScreenOrderUrl());
            PrivilegeStorage.setExpireDate(updateInfo.getExpireDate());

            //时间
            saveExpireTimeStamp(updateInfo.getExpireTime());
            // This path always broadcasts, since no earlier state exists to compare against.
            isUpdated = true;
        }

        //发送订阅通知
        if (isUpdated) {
            // At most one broadcast per call, however many fields changed.
            sendUpdateBroadcast();
        }
    }

    /**
     * 发送特权信息更新通知
     */
    private void sendUpdateBroadcast() {
        // Receivers must register for this action string on LocalBroadcastManager, because the
        // intent is only delivered inside the app process.
        Intent intent = new Intent();
        intent.setAction("com.torbedor.iReader.dj.privilegeBroadCast");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(APP.getAppContext());
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * 检查特殊字段信息校验
     * 。状态status为1表示特权
     * 。expireTime不为空且未到期
     */
    public boolean isPrivilegeValid() {
        // Status comes from memory when it is present, otherwise from preferences.
        int status = info != null ? info.getStatus() : PrivilegeStorage.getStatus();
        // Both conditions must hold. Example: status 1, expiry 1,700,086,400 s, and a current time
        // of 1,700,000,000,000 ms (1,700,000,000 s) is valid; an expiry of -1 or 0 is never valid.
        return isStatusVip(status) && isNotExpired();
    }

    /**
     * 获取链接地址
     */
    public String getFullScreenUrl() {
        String url = info != null ? info.getFullScreenOrderUrl() : PrivilegeStorage.getFullScreenOrderUrl();

        // An empty or null link falls back to the mine-source address, so this never returns an
        // empty value.
        return TextUtils.isEmpty(url) ? PrivilegeConstants.PRIVILEGE_URL_MINE : url;
    }

    public String getHalfScreenUrl() {
        String url = info != null ? info.getHalfScreenOrderUrl() : PrivilegeStorage.getHalfScreenOrderUrl();

        // An empty or null link falls back to the book-source address.
        return TextUtils.isEmpty(url) ? PrivilegeConstants.PRIVILEGE_URL_BOOK : url;
    }

    public String getExpireDate() {
        return info != null ? info.getExpireDate() : PrivilegeStorage.getExpireDate();
    }

    public void handleInfo(PrivilegeData data) {
        if (data == null) {
            return;
        }

        updateInfo(data);
    }

    /**
     * 判断存储的过期时间是否未过期
     */
    private boolean isNotExpired() {
        //当前时间有效，且到期时间戳（秒）大于当前时间（毫秒换算为秒）
        return getServerTime() > 0L && getExpireTimestamp() > getServerTime() / 1000L;
    }

    /**
     * Returns milliseconds, which isNotExpired divides by 1000 before comparing with the expiry in
     * seconds.
     */
    private long getServerTime() {
        LOG.D("xyz_timeStamp", "getServerTimeOrPhoneTime时间戳：  " + Util.getServerTimeOrPhoneTime());
        return Util.getServerTimeOrPhoneTime();
    }

    /**
     * 加载本地存储的VIP过期时间相关
     */
    private long loadExpireTimeStamp() {
        String timeStamp = PrivilegeStorage.getExpireTimeStamp();
        // -1 means no usable expiry, and it fails every later-than-now check.
        long result = -1L;

        if (!StringHelper.isEmpty(timeStamp)) {
            try {
                // The text must be readable with the same key used by saveExpireTimeStamp;
                // otherwise the exception path leaves the result at -1.
                String time = CryptoHelper.decrypt(timeStamp, getCacheKey());

                if (!StringHelper.isEmpty(time)) {
                    result = Long.parseLong(time);
                }
            } catch (Exception e) {
                // A failed decrypt or a non-numeric result is reported, and the value is treated
                // as missing.
                CrashHandler.throwCustomCrash("PRIVILEGE_CRASH", e);
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * 存储VIP过期信息
     *
     * @param timeStamp 时间戳信息
     */
    private void saveExpireTimeStamp(long timeStamp) {
        try {
            // The number is saved as decimal text and then encrypted; if this fails, the
            // previously saved value stays.
            String encodeTimeStamp = CryptoHelper.encrypt(String.valueOf(timeStamp), getCacheKey());
            PrivilegeStorage.setExpireTimeStamp(encodeTimeStamp);
        } catch (Exception e) {
            CrashHandler.throwCustomCrash("PRIVILEGE_CRASH", e);
            e.printStackTrace();
        }
    }

    /**
     * 获取加密解密key
     */
    private String getCacheKey() {
        // The key is generated once per store and then reused.
        if (TextUtils.isEmpty(cacheKey)) {
            cacheKey = CryptoHelper.generateKey("");
        }

        return cacheKey;
    }

    /**
     * 获取到期时间戳
     */
    private long getExpireTimestamp() {
        // Without info, the saved value is decrypted again on every call.
        return info != null ? info.getExpireTime() : loadExpireTimeStamp();
    }

    /**
     * 检查特权状态信息：1：特权，其他：非特权
     */
    private boolean isStatusVip(int status) {
        return status == PrivilegeConstants.STATUS_VIP;
    }
}
