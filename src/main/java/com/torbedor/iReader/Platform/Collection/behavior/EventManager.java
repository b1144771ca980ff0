/*
 * Collects user-center events in a cache directory and hands them to BEvent for queueing and
 * upload. The constructor picks the external cache directory, or the internal one if that fails,
 * then initEventQueue builds an EventConfig and registers an EventQueue with BEvent. postEvent and
 * uploadCachedEvents post EventMessage objects carrying that config, and addEvent pushes straight
 * onto the queue. readCacheFile joins the cache file's lines with commas, and uploadCachedEvents
 * wraps the result in square brackets. A successful upload deletes the whole cache directory.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import android.text.TextUtils;

import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventData2;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventMessage;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventQueue;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventSettings;
import com.torbedor.iReader.Platform.Collection.behavior.repair.UploadListener;
import com.torbedor.iReader.Platform.Collection.behavior.repair.XorInputStream;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import topic.Topics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

public class EventManager {
    private EventConfig config;
    private EventQueue eventQueue;
    private String cacheDir;

    public EventManager() {
        try {
            // getExternalCacheDir returns null when shared storage is unavailable, so getPath
            // throws; catching Throwable covers that and falls back to the internal cache
            // directory.
            cacheDir = BEvent.getAppContext().getExternalCacheDir().getPath() + File.separator + ".mob_analysis_uc_event";
        } catch (Throwable e) {
            LOG.e("getExternalCacheDir fail", e);
            try {
                cacheDir = BEvent.getAppContext().getCacheDir() + File.separator + ".mob_analysis_uc_event";
            } catch (Exception e1) {
                LOG.e("getCacheDir fail", e1);
                // Returning here skips directory creation and initEventQueue, so config and
                // eventQueue stay null for the life of this object.
                return;
            }
        }
        FILE.createDir(cacheDir);
        initEventQueue();
    }

    private void initEventQueue() {
        // Cache size and delay are both 0. The failure callback returns false and the success
        // callback returns true after deleting the cache directory.
        config = new EventConfig.Builder()
                .setLogPath(cacheDir)
                .setCacheSize(0)
                .setDelayTime(0)
                .setScene(EventConfig.SCENE_UC_EVENT)
                .setTopic(Topics.UC_EVENT)
                .setUploadListener(new UploadListener() {
                    @Override
                    public boolean onUploadFail() {
                        return false;
                    }

                    @Override
                    public boolean onUploadSuccess() {
                        // Removes the cache directory at cacheDir, which holds the
                        // mob_analysis.sjbd file that readCacheFile reads.
                        FILE.deleteDirectory(new File(cacheDir));
                        return true;
                    }
                })
                .build();

        eventQueue = new EventQueue(config);
        FILE.createDir(cacheDir);
        // Registers the queue with BEvent under this config object; postEvent and
        // uploadCachedEvents pass this same object in their messages.
        BEvent.addEventQueue(config, eventQueue);
    }

    public EventConfig getConfig() {
        return config;
    }

    public void postEvent(Map<String, String> params) {
        EventData2 data = new EventData2(Topics.UC_EVENT, params);
        BEvent.post(new EventMessage(data, config));
    }

    public void uploadCachedEvents() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(readCacheFile());
        sb.append("]");

        // Example: cache lines {"a":1} and {"b":2} give content [{"a":1},{"b":2}]. A missing,
        // empty or unreadable file gives "" and so "[]", which is not posted.
        if (!"[]".equals(sb.toString())) {
            String content = sb.toString();
            BEvent.post(new EventMessage(content, config));
        }
    }

    public void startUploadTimer() {
        BEvent.trigUploadTimer(0, 1, config);
    }

    private String readCacheFile() {

        // Reads the single file mob_analysis.sjbd inside the configured log path, which is
        // cacheDir.
        String path = config.getLogPath() + File.separator + "mob_analysis.sjbd";

        String data = "";
        StringBuilder sb = new StringBuilder();
        FileInputStream input = null;
        XorInputStream xis = null;
        InputStreamReader inReader = null;
        BufferedReader reader = null;
        File dataFile = new File(path);
        if (dataFile.exists()) {
            try {
                input = new FileInputStream(dataFile);
                // When LOG_PLAIN_TEXT is false, bytes pass through XorInputStream, which reverses
                // XorOutputStream's byte mask. This flag must match the one used when the file was
                // written, or the lines come out garbled.
                if (EventSettings.LOG_PLAIN_TEXT == true) {
                    // InputStreamReader without a charset decodes with the platform default
                    // charset.
                    inReader = new InputStreamReader(input);
                } else {
                    xis = new XorInputStream(input);
                    inReader = new InputStreamReader(xis);
                }
                reader = new BufferedReader(inReader);
                String line = null;
                // Each line, in file order, gets a trailing comma, so lines x and y build "x,y,".
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                    sb.append(",");
                }
                // data is assigned only after the whole file is read, so an IOException part way
                // through leaves data empty and drops any lines already read.
                data = sb.toString();
            } catch (FileNotFoundException e) {
                LOG.E("UserCenter", "readCacheFile::: 找不到指定文件");
            } catch (IOException e) {
                LOG.E("UserCenter", "readCacheFile::: 读取文件失败");
            } finally {
                try {
                    if (reader != null)
                        reader.close();
                    if (inReader != null)
                        inReader.close();
                    if (xis != null)
                        xis.close();
                    if (input != null)
                        input.close();

                } catch (IOException e) {
                    LOG.E("UserCenter", "readCacheFile::: 关闭IO流时IOException");
                }
            }
        }

        // Strips only the final trailing comma, so "x,y," becomes "x,y". The guard avoids calling
        // substring with -1 when data is empty.
        if (!TextUtils.isEmpty(data)) {
            data = data.substring(0, data.lastIndexOf(","));
        }

        return data;
    }

    public void addEvent(EventData2 eventData2) {
        eventQueue.add(eventData2);
    }

}
