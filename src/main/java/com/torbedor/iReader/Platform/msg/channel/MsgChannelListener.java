package com.torbedor.iReader.Platform.msg.channel;

/**
 * Receives the messages of the server's message channel ({@link MsgChannelClient}).
 */
public interface MsgChannelListener {

    /**
     * A configuration message. {@code api} is the value cached from the previous delivery of this
     * id ("" if none) and {@code key} the value now sent.
     */
    void onConfigMessage(int id, String remoteConfig, String zyConfig, String api, String key);

    /** A task message of type {@code eMsgType} with its id, url, path and data. */
    void onTaskMessage(int eMsgType, int msgID, String url, String path, String data);
}
