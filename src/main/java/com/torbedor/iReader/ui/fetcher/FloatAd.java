/*
 * Holds one floating ad entry as parsed from the server: picture and jump URLs, a page location
 * string matched against page targets, display fields and a start/end window. Apart from isInTime,
 * the methods are plain getters and setters.
 */
package com.torbedor.iReader.ui.fetcher;

import com.torbedor.iReader.sign.SignHelper;

/**
 * 浮窗单条广告
 */
public class FloatAd {
    private int id;
    private String adName;
    private String picUrl;
    private String jumpUrl;
    private long startTime;
    private long endTime;
    private String showLocation;
    private String displayName;
    private int adId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getAdId() {
        return adId;
    }

    public void setAdId(int adId) {
        this.adId = adId;
    }

    public String getAdName() {
        return adName;
    }

    public void setAdName(String adName) {
        this.adName = adName;
    }

    /**
     * Both bounds are exclusive, and the clock is SignHelper.getServerTime(). With startTime 100
     * and endTime 200, a time of 100 or 200 gives false and 150 gives true. A window left at 0/0
     * is never in time.
     */
    public boolean isInTime() {
        long now = SignHelper.getServerTime();
        return startTime < now && now < endTime;
    }

    public String getShowLocation() {
        return showLocation;
    }

    public void setShowLocation(String showLocation) {
        this.showLocation = showLocation;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getJumpUrl() {
        return jumpUrl;
    }

    public void setJumpUrl(String jumpUrl) {
        this.jumpUrl = jumpUrl;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
