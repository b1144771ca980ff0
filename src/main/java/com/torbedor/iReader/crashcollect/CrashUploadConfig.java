/*
 * Mutable holder for crash upload settings, with public fields and one setter that replaces them
 * all together. No units or ranges are checked; values are kept as passed.
 */
package com.torbedor.iReader.crashcollect;

/**
 * Settings of one crash-log upload, from the server's "master" config: the topic, where to post,
 * how many logs go into one upload, the minutes between uploads, the uploader's working folder
 * and how many days a log is kept.
 */
public class CrashUploadConfig {

    public String topic;
    public String url;
    public int maxCount;
    public int uploadTime;
    public String path;
    public int reserveDays;

    /** Sets every field at once. */
    public void set(String topic, String url, int maxCount, int uploadTime, String path, int reserveDays) {
        this.topic = topic;
        this.url = url;
        this.maxCount = maxCount;
        this.uploadTime = uploadTime;
        this.path = path;
        this.reserveDays = reserveDays;
    }
}
