/*
 * Forwards camera preview frames to a Handler, one message per setHandler call, carrying the
 * preview width, height and raw frame bytes. In non-continuous mode it also unregisters itself
 * from the camera after the first frame.
 */
package com.torbedor.iReader.thirdplatform.barcode.ui;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import camera.CameraManager;

public class CameraPreviewCallback implements Camera.PreviewCallback
{
    private boolean continuous;

    private Handler handler;
    private int messageWhat;

    public CameraPreviewCallback(boolean continuous)
    {
        this.continuous = continuous;
    }

    public void setHandler(Handler handler, int messageWhat)
    {
        this.handler = handler;
        this.messageWhat = messageWhat;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        Point size = CameraManager.getInstance().getPreviewSize();
        if (!continuous && camera != null)
        {
            camera.setPreviewCallback(null);
        }
        if (handler != null)
        {
            Message message = handler.obtainMessage(messageWhat, size.x, size.y, data);
            message.sendToTarget();
            // Clearing the handler makes delivery one-shot: a later frame gets through only after
            // setHandler is called again.
            handler = null;
        } else
        {
            Log.e("dalongTest", "Got preview callback, but no handler for it");
        }
    }

}
