/*
 * Settings for one event stream: log directory, scene, data type, delay, cache size, minimum file
 * size, topic, upload callback, extra parameter data and a run-on-app-start flag. Instances are
 * made only through Builder, whose setters each store one value and return the builder for
 * chaining. build copies every field into a new EventConfig, so changing the builder afterwards
 * leaves configs already built untouched. EventConfig itself exposes only getters.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import java.io.Serializable;

public class EventConfig implements Serializable {

    /**
     * Scene codes and data-type codes share the values 2, 3, 5 and 6; scene 4 has no matching data
     * type. LogEvent switches on the DATA_ values.
     */
    public static final int SCENE_UC_EVENT = 4;
    public static final int SCENE_REALTIME_REPAIR = 5;
    public static final int SCENE_AD_SHOW = 6;
    public static final int SCENE_BOOKSTORE_SHOW = 2;
    public static final int SCENE_COLLECT_APP = 3;

    /**
     * EventManager sets no data type, so its config keeps the default 0, which falls to the
     * default branch in LogEvent's switch.
     */
    public static final int DATA_REALTIME_REPAIR = 5;
    public static final int DATA_AD_SHOW = 6;
    public static final int DATA_TYPE_BOOKSTORE = 2;
    public static final int DATA_COLLECT_APP = 3;

    public static final String SHOW_BOOK_STORE = "SHOW_BOOK_STORE";

    private String mLogAdapter; // 日志适配器
    private String mLogPath; // 保存日志文件路径
    private int mScene; // 所属场景
    private long mDelayTime; // 延时时间
    private int mDataType;
    private int mCacheSize; //缓存条数
    private long mMinFileSize;
    private String mTopic;
    private UploadListener mUploadListener;
    /**
     * Passed through unchanged; no type is checked.
     */
    private Object mParamData;
    private boolean mRunOnAppStart;

    public String getLogAdapter() {
        return mLogAdapter;
    }

    public String getLogPath() {
        return mLogPath;
    }

    public int getScene() {
        return mScene;
    }

    public long getDelayTime() {
        return mDelayTime;
    }

    public int getDataType() {
        return mDataType;
    }

    public int getCacheSize() {
        return mCacheSize;
    }

    public long getMinFileSize() {
        return mMinFileSize;
    }

    public String getTopic() {
        return mTopic;
    }


    public Object getParamData() {
        return mParamData;
    }

    public UploadListener getUploadListener() {
        return mUploadListener;
    }

    public boolean runOnAppStart() {
        return mRunOnAppStart;
    }

    public static class Builder implements Serializable {
        private String mLogAdapter; // 日志适配器
        private String mLogPath; // 保存日志文件路径
        private int mScene; // 所属场景
        private long mDelayTime; // 延时时间
        private int mDataType;
        private int mCacheSize; //缓存条数
        private long mMinFileSize;
        private String mTopic;
        private UploadListener mUploadListener;
        private Object mParamData;
        /**
         * runOnAppStart defaults to true, and every other field defaults to 0 or null when its
         * setter is not called.
         */
        private boolean mRunOnAppStart = true;

        public EventConfig.Builder setLogAdapter(String logAdapter) {
            this.mLogAdapter = logAdapter;
            return this;
        }

        public EventConfig.Builder setLogPath(String logPath) {
            this.mLogPath = logPath;
            return this;
        }

        public EventConfig.Builder setScene(int scene) {
            this.mScene = scene;
            return this;
        }

        public EventConfig.Builder setDelayTime(long delayTime) {
            this.mDelayTime = delayTime;
            return this;
        }

        public EventConfig.Builder setDataType(int dataType) {
            this.mDataType = dataType;
            return this;
        }

        public EventConfig.Builder setCacheSize(int cacheSize) {
            this.mCacheSize = cacheSize;
            return this;
        }

        /**
         * Takes an int but stores it in a long field, so values above Integer.MAX_VALUE cannot be
         * set.
         */
        public EventConfig.Builder setMinFileSize(int minFileSize) {
            this.mMinFileSize = minFileSize;
            return this;
        }

        public EventConfig.Builder setTopic(String topic) {
            this.mTopic = topic;
            return this;
        }

        public EventConfig.Builder setUploadListener(UploadListener uploadListener) {
            this.mUploadListener = uploadListener;
            return this;
        }

        public EventConfig.Builder setParamData(Object paramData) {
            this.mParamData = paramData;
            return this;
        }

        public EventConfig.Builder runOnAppStart(boolean runOnAppStart) {
            this.mRunOnAppStart = runOnAppStart;
            return this;
        }

        /**
         * Each call returns a new, separate config, so one builder can produce several.
         */
        public EventConfig build() {
            EventConfig config = new EventConfig();
            config.mLogAdapter = mLogAdapter;
            config.mLogPath = mLogPath;
            config.mScene = mScene;
            config.mDelayTime = mDelayTime;
            config.mDataType = mDataType;
            config.mCacheSize = mCacheSize;
            config.mMinFileSize = mMinFileSize;
            config.mTopic = mTopic;
            config.mUploadListener = mUploadListener;
            config.mParamData = mParamData;
            config.mRunOnAppStart = mRunOnAppStart;
            return config;
        }
    }
}
