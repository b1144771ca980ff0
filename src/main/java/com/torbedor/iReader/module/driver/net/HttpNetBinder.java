/*
 * Starts HTTP requests for other modules and hands each caller an integer handle for the request.
 * Every request first has its URL passed through URL.appendURLParam. GET-style calls run on a new
 * HttpChannel and posts run on an HttpPostTask. The request object is stored in channelMap under
 * its hashCode, and that hashCode is the handle that cancelHttpChannel later takes. The wrapper
 * methods turn progress, file and error-status payloads into DATA_ON_* beans before passing events
 * on to the caller's IHttpListener. The remaining methods delegate to URL and AccountIdeaSync or
 * return null.
 */
package com.torbedor.iReader.module.driver.net;

import android.os.Bundle;

import com.torbedor.iReader.account.AccountIdeaSync;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.net.IHttpListener;
import com.torbedor.iReader.module.idriver.net.INetBinder;
import com.torbedor.iReader.module.idriver.net.bean.DATA_ON_ERR_STATUS;
import com.torbedor.iReader.module.idriver.net.bean.DATA_ON_FILE;
import com.torbedor.iReader.module.idriver.net.bean.DATA_ON_RECV;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.net.ErrStatusEvent;
import com.torbedor.net.FileEvent;
import com.torbedor.net.HttpCallback;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;
import com.torbedor.net.HttpPostTask;
import com.torbedor.net.RecvEvent;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 网络加载类
 */
@VersionCode(761)
public class HttpNetBinder implements INetBinder {


    /**
     * Maps each handle to its running request. The references are weak, so the map does not keep a
     * request object alive. Entries are removed only by cancelHttpChannel; an entry whose request
     * has been collected can no longer be cancelled.
     */
    private ConcurrentHashMap<Integer, WeakReference<HttpEvent>> channelMap = new ConcurrentHashMap<>();

    @Override
    public int getUrlString(String url, byte[] header, int pMethod, IHttpListener listener) {
        final HttpChannel channel = new HttpChannel();
        // The wrapped listener is attached before the request call, so events raised by that call
        // already have a receiver.
        channel.setOnHttpEventListener(wrapChannelListener(listener));
        // A null header selects the plain request; any header array selects the variant that sends
        // it as data.
        if (header == null) {
            channel.getUrlString(URL.appendURLParam(url), pMethod, 0);
        } else {
            channel.getUrlStringWithData(URL.appendURLParam(url), header, pMethod, 0);
        }
        // The channel's hashCode is the handle the caller must keep in order to cancel this
        // request.
        int key = channel.hashCode();
        channelMap.put(key, new WeakReference<HttpEvent>(channel));
        return key;
    }

    /**
     * Sends the params map with the request through getUrlStringWithParams. This overload takes no
     * method code or header.
     */
    @Override
    public int getUrlString(String url, Map params, IHttpListener listener) {
        final HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(wrapChannelListener(listener));
        channel.getUrlStringWithParams(URL.appendURLParam(url), params);
        int key = channel.hashCode();
        channelMap.put(key, new WeakReference<HttpEvent>(channel));
        return key;
    }

    @Override
    public int getUrlByteArray(String url, byte[] header, IHttpListener listener) {
        final HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(wrapChannelListener(listener));
        channel.getUrlByteArray(URL.appendURLParam(url), header);
        int key = channel.hashCode();
        channelMap.put(key, new WeakReference<HttpEvent>(channel));
        return key;
    }

    @Override
    public int getUrlFile(String url, String fileName, IHttpListener listener) {
        final HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(wrapChannelListener(listener));
        channel.getUrlFile(URL.appendURLParam(url), fileName);
        int key = channel.hashCode();
        channelMap.put(key, new WeakReference<HttpEvent>(channel));
        return key;
    }

    @Override
    public int onPost(String url, Map<String, String> postMap, IHttpListener listener) {
        // The post task takes its listener in the constructor.
        HttpPostTask httpPostTask = new HttpPostTask(wrapPostListener(listener));
        // The post is issued before it is registered in the map.
        httpPostTask.post(URL.appendURLParam(url), postMap);
        int key = httpPostTask.hashCode();
        // Post tasks go into the same map as channels, so cancelHttpChannel also cancels posts.
        channelMap.put(key, new WeakReference<HttpEvent>(httpPostTask));
        return key;
    }

    @Override
    public void cancelHttpChannel(int pHttpChannel) {
        // The entry is removed before cancelling, so a handle works only once; a second call with
        // the same key finds nothing and does nothing.
        WeakReference<HttpEvent> weakReference = channelMap.remove(pHttpChannel);
        if (weakReference != null && weakReference.get() != null) {
            HttpEvent httpEvent = weakReference.get();
            httpEvent.cancel();
        }
    }

    //==========回调转换start =================
    private HttpEventListener2 wrapChannelListener(final IHttpListener listener) {
        // With a null listener this returns null, and the channel is set up with no listener at
        // all.
        HttpEventListener2 httpEventListener2 = null;
        if (listener != null) {
            httpEventListener2 = new HttpEventListener2() {

                @Override
                public void onHttpEvent(HttpEvent httpEvent, int what, Object _obj) {

                    // 4: 接收进度, 7: 文件信息, 11: 错误状态
                    switch (what) {
                        case 11: {
                            _obj = toErrStatusData(_obj);
                            break;
                        }
                        case 4: {
                            _obj = toRecvData(_obj);
                            break;
                        }
                        case 7: {
                            _obj = toFileData(_obj);
                            break;
                        }
                    }

                    // The caller receives only the code and the payload; the HttpEvent source is
                    // not passed on.
                    listener.onHttpEvent(what, _obj);
                }
            };
        }
        return httpEventListener2;
    }

    /**
     * Applies the same code-to-bean conversion as wrapChannelListener, but for the post task's
     * callback type, whose method has no HttpEvent argument.
     */
    private HttpCallback wrapPostListener(final IHttpListener listener) {
        HttpCallback httpCallback = null;
        if (listener != null) {
            httpCallback = new HttpCallback() {

                @Override
                public void onHttpEvent(int what, Object _obj) {
                    switch (what) {
                        case 11: {
                            _obj = toErrStatusData(_obj);
                            break;
                        }
                        case 4: {
                            _obj = toRecvData(_obj);
                            break;
                        }
                        case 7: {
                            _obj = toFileData(_obj);
                            break;
                        }
                    }
                    listener.onHttpEvent(what, _obj);
                }


            };
        }
        return httpCallback;
    }


    /**
     * Copies the two progress lengths unchanged. For example, contentLength 1000 and recvLength
     * 250 reach the listener as 1000 and 250, leaving any percentage for the caller to compute.
     */
    private DATA_ON_RECV toRecvData(Object obj) {
        DATA_ON_RECV recv = new DATA_ON_RECV();
        RecvEvent recvEvent = (RecvEvent) obj;
        recv.contentLength = recvEvent.contentLength;
        recv.recvLength = recvEvent.recvLength;
        return recv;
    }

    /**
     * Copies the file path, size, written length and last-modified value into the module bean.
     */
    private DATA_ON_FILE toFileData(Object obj) {
        DATA_ON_FILE dataFile = new DATA_ON_FILE();
        FileEvent fileEvent = (FileEvent) obj;
        dataFile.lastModified = fileEvent.lastModified;
        dataFile.filePathName = fileEvent.filePathName;
        dataFile.fileSize = fileEvent.fileSize;
        dataFile.fileWriteLength = fileEvent.fileWriteLength;
        return dataFile;
    }


    /**
     * Copies the HTTP status code and the data attached to the error.
     */
    private DATA_ON_ERR_STATUS toErrStatusData(Object obj) {
        DATA_ON_ERR_STATUS status = new DATA_ON_ERR_STATUS();
        ErrStatusEvent recvEvent = (ErrStatusEvent) obj;
        status.statusCode = recvEvent.statusCode;
        status.data = recvEvent.data;
        return status;
    }
    //==========回调转换end =================


    @Override
    public void addSignParam(Map<String, String> param) {
        // Signs the given map in place through AccountIdeaSync; nothing is returned.
        AccountIdeaSync.addSignParam(param);
    }

    @Override
    public String appendURLParamNoSign(String text) {
        // Unlike the request methods, this adds the URL parameters without a signature.
        return URL.appendURLParamNoSign(text);
    }

    @Override
    public String getPhpBaseUrl() {
        return URL.URL_BASE_PHP;
    }


    @Override
    public Bundle transact(Bundle bundle, Callback callback) {
        // No transact action is handled here; every call returns null and the callback is never
        // used.
        return null;
    }

    @Override
    public Object transactObject(int action, Object obj, Callback callback) {
        // Same as transact: every action returns null.
        return null;
    }

}
