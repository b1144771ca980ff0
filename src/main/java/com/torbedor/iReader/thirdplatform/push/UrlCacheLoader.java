/*
 * Maps each URL in a set to a local cache file, reusing files already on disk and downloading the
 * rest, then reports a map of URL to file path, with null for failed downloads. Cache hits and
 * download callbacks add to one shared map under a class-wide lock, and the callback fires when an
 * addition brings the map size to the set size.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import java.util.HashSet;
import java.util.Map;

/**
 * 推送相关url缓存
 * 
 */
public class UrlCacheLoader
{
    public static void cacheUrls(Context context, final ResultCallback resultCallback, HashSet<String> urls)
    {
        //url不存在，下载完成
        if ((null == urls || urls.isEmpty()))
        {
            if (resultCallback != null)
                resultCallback.onResult(null);
            return;
        }

        final ArrayMap<String, String> callbackData = new ArrayMap<>();
        final int count = urls.size();
        for (final String url : urls)
        {
            // The name hashes the bare url without the appended parameters, so the same url always
            // maps to the same file.
            final String filename = PATH.getCacheDir() + MD5.getMD5(url);
            //本地存在
            if (FILE.isExist(filename))
            {
                // The lock is needed because download callbacks may add to the same map from other
                // threads.
                synchronized (UrlCacheLoader.class)
                {
                    //计数+1
                    callbackData.put(url, filename);
                    //是否全部下载完成
                    if (callbackData.size() == count)
                    {
                        if (resultCallback != null)
                            resultCallback.onResult(callbackData);
                    }
                }
                continue;
            }
            //本地不存在,下载
            HttpChannel channel = new HttpChannel();
            channel.setOnHttpEventListener(new HttpEventListener2()
            {
                @Override
                public void onHttpEvent(HttpEvent event, int state, Object data)
                {
                    // 5: 文件下载完成; 0: 下载失败, the url counts with no file (null)
                    if (state == 5 || state == 0)
                    {
                        synchronized (UrlCacheLoader.class)
                        {
                            // A failed download still counts toward the total, so the callback can
                            // fire; its value is null.
                            callbackData.put(url, state == 5 ? filename : null);
                            if (callbackData.size() == count)
                            {
                                if (resultCallback != null)
                                    resultCallback.onResult(callbackData);
                            }
                        }
                    }
                }
            });
            channel.getUrlFile(URL.appendURLParam(url), filename);
        }
    }



    public interface ResultCallback
    {
        /**
         * resultData is null when no urls were given.
         */
        void onResult(Map<String, String> resultData);
    }
}
