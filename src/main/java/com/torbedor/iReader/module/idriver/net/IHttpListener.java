/*
 * One method carries every request event: what selects the kind of event and obj holds that kind's
 * data, so a listener switches on what before casting obj.
 */
package com.torbedor.iReader.module.idriver.net;

/**
 * Receives the events of a request made through {@link INetBinder}, on the main thread: 0 fail,
 * 4 receive progress ({@link com.torbedor.iReader.module.idriver.net.bean.DATA_ON_RECV}), 5 success
 * (the body as a String, the bytes, or the downloaded file's path), 7 file info
 * ({@link com.torbedor.iReader.module.idriver.net.bean.DATA_ON_FILE}), 11 error status
 * ({@link com.torbedor.iReader.module.idriver.net.bean.DATA_ON_ERR_STATUS}).
 */
public interface IHttpListener {

    void onHttpEvent(int what, Object obj);
}
