/*
 * Fills the largest centred circle that fits the view, in a colour chosen by comparing the status
 * with FileIndexItem's status constants. setStatus stores the value and invalidates the view so
 * the dot is redrawn.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.local.fileindex.FileIndexItem;

/**
 * The state dot of a Wi-Fi transfer row: grey while waiting, blue while receiving, red when the
 * transfer failed, green when it succeeded.
 */
public class UploadStatusView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int status;

    public UploadStatusView(Context context) {
        this(context, null);
    }

    public UploadStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStatus(int status) {
        this.status = status;
        invalidate();
    }

    public int getStatus() {
        return status;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        switch (status) {
            case FileIndexItem.STATUS_UPLOADING:
                paint.setColor(0xFF3A8EE6);
                break;
            case FileIndexItem.STATUS_FAILED:
                paint.setColor(0xFFE8554D);
                break;
            case FileIndexItem.STATUS_SUCCEEDED:
                paint.setColor(0xFF3BB26B);
                break;
            // Every value that matches none of the three constants falls here and is drawn grey.
            default:
                paint.setColor(0xFFBBBBBB);
                break;
        }
        // The radius is half the shorter side, so in a 20x12 view the dot is 12 pixels wide and
        // centred.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
    }
}
