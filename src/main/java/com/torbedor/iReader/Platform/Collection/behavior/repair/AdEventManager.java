/*
 * Lazily created singleton that picks a cache directory for ad-show events and builds the
 * EventConfig describing how they are cached and uploaded. The directory is chosen once in the
 * private constructor, external cache first and internal cache second. Each buildConfig call
 * returns a new config that points at that directory. Unlike EventManager, this class creates no
 * directory and registers no queue.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.tools.LOG;
import topic.Topics;

import java.io.File;

public class AdEventManager {
    public static final String TAG = "AdEventUtil";
    private static AdEventManager instance = null;
    private static final int CACHE_SIZE = 10;
    private static final int MIN_FILE_SIZE = 1024 * 5;
    private String logPath;

    private AdEventManager() {
        try {
            // If both cache lookups throw, logPath stays null and every config built later carries
            // a null log path.
            logPath = BEvent.getAppContext().getExternalCacheDir().getPath() + File.separator + ".mob_analysis_ad_event";
        } catch (Throwable e) {
            LOG.e("getExternalCacheDir fail", e);
            try {
                logPath = BEvent.getAppContext().getCacheDir() + File.separator + ".mob_analysis_ad_event";
            } catch (Exception e1) {
                LOG.e("getCacheDir fail", e1);
                return;
            }
        }
    }

    /**
     * Double-checked locking: the outer check skips the lock once an instance exists, and the
     * inner check stops two threads that both saw null from creating two instances.
     */
    public static AdEventManager getInstance() {
        if (instance == null) {
            synchronized (AdEventManager.class) {
                if (instance == null) {
                    instance = new AdEventManager();
                }
            }
        }
        return instance;
    }

    public String getTopic() {
        return Topics.AD_EVENT;
    }

    public EventConfig buildConfig() {

        // MIN_FILE_SIZE works out to 5120 bytes. Both listener callbacks only log and return true,
        // so failure and success report the same value, unlike EventManager, whose failure
        // callback returns false.
        return new EventConfig.Builder()
                .setLogPath(logPath)
                .setCacheSize(CACHE_SIZE)
                .setTopic(Topics.AD_EVENT)
                .setMinFileSize(MIN_FILE_SIZE)
                .setDelayTime(EventSettings.AD_EVENT_DELAY_TIME)
                .setScene(EventConfig.SCENE_AD_SHOW)
                .setDataType(EventConfig.DATA_AD_SHOW)
                .setUploadListener(new UploadListener() {

                    @Override
                    public boolean onUploadFail() {
                        LOG.D(TAG, "upload adEvent fail");
                        return true;
                    }

                    @Override
                    public boolean onUploadSuccess() {
                        LOG.D(TAG, "upload adEvent success");
                        return true;
                    }
                })
                .build();
    }
}
