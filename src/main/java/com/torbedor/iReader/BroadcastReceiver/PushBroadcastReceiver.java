/*
 * Receiver that reacts to one broadcast suffix by triggering a message-center refresh. It reads no
 * data from the intent.
 */
package com.torbedor.iReader.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;

/**
 * Receives the "&lt;package&gt;pull_msgcenter_num" broadcast, sent when a push says new messages
 * are waiting, and asks the message center to refresh its unread counts.
 */
public class PushBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the ending of the action is matched, as in the receiver for shown pushes.
        if (intent != null && intent.getAction() != null && intent.getAction().endsWith("pull_msgcenter_num")) {
            MsgCenterManager.getInstance().refresh();
        }
    }
}
