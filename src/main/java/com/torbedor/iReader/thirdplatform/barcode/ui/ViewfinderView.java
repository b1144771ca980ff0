/*
 * Draws the scanning overlay above the camera preview: a mask colour over everything outside the
 * framing rectangle, L-shaped corner marks on that rectangle and, when enabled, a horizontal laser
 * bar that moves down one step per onDraw call. The rectangle comes from CameraManager on the
 * first draw that finds it and is kept from then on. setDrawState turns off the whole overlay or
 * only the bar and asks for a redraw. The bar moves only as often as the view is redrawn.
 */
package com.torbedor.iReader.thirdplatform.barcode.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.iReader.dj.zhdu.R;

import camera.CameraManager;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder
 * rectangle and partial transparency outside it, as well as the laser scanner
 * animation.
 */
public final class ViewfinderView extends View
{

    /**
     * 刷新界面的时间  
     */  
    public static final long animationDelay = 30L;

    public boolean scanning;

    private Paint paint;
    private final int maskColor;
    private final int cornerColor;
    private Rect framingRect;
    // 扫描线移动的y
    private int laserY = 1;
    /**
     * Shared by all instances and overwritten by each constructor; it scales the corner length and
     * the laser step.
     */
    private static float density;
    private static final int cornerThickness = 6;// 每个角的宽度
    private int cornerLength; // 每个角的长度
    private static final int[] gradientColors = { 0x00, 128, 255, 128 };
    private int frameCount = 0;

    /**
     * 外框,是否显示
     */
    private boolean drawEnabled = true;

    /**
     * 扫描线,是否显示
     */
    private boolean laserEnabled = true;

    public ViewfinderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        Resources resources = getResources();

        paint = new Paint();
        density = resources.getDisplayMetrics().density;
        // Corner arms are 20 dp long, for example 40 px at density 2, while their thickness stays
        // a fixed 6 px.
        cornerLength = (int)(20.0f * density);

        maskColor = resources.getColor(R.color.barcode_viewfinder_mask_color);
        cornerColor = resources.getColor(R.color.barcode_corner_color);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        if (!drawEnabled)
            return;
        // 取景框未取得时从相机获取
        if (framingRect == null)
        {
            framingRect = CameraManager.getInstance().getFramingRect();
        }
        // Still null means the camera has no framing rectangle yet, so nothing is drawn this
        // frame, not even the mask.
        if (framingRect == null)
            return;

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // 遮罩颜色
        paint.setColor(maskColor);

        // 画阴影
        canvas.drawRect(0, 0, width, framingRect.top, paint);
        // The four mask rectangles tile the canvas without overlap: full-width bands above and
        // below the frame, and side bands only between its top and bottom.
        canvas.drawRect(0, framingRect.top, framingRect.left, framingRect.bottom, paint);
        canvas.drawRect(framingRect.right, framingRect.top, width, framingRect.bottom, paint);
        canvas.drawRect(0, framingRect.bottom, width, height, paint);

        // Each corner is two rectangles, a horizontal and a vertical arm that share the outer
        // corner point.
        paint.setColor(cornerColor);
        // 上
        canvas.drawRect(framingRect.left, framingRect.top, framingRect.left + cornerLength, framingRect.top
                + cornerThickness, paint);
        canvas.drawRect(framingRect.left, framingRect.top, framingRect.left + cornerThickness, framingRect.top
                + cornerLength, paint);

        canvas.drawRect(framingRect.right - cornerLength, framingRect.top, framingRect.right, framingRect.top
                + cornerThickness, paint);
        canvas.drawRect(framingRect.right - cornerThickness, framingRect.top, framingRect.right, framingRect.top
                + cornerLength, paint);

        // 下
        canvas.drawRect(framingRect.left, framingRect.bottom - cornerThickness, framingRect.left + cornerLength,
                framingRect.bottom, paint);
        canvas.drawRect(framingRect.left, framingRect.bottom - cornerLength, framingRect.left + cornerThickness,
                framingRect.bottom, paint);

        canvas.drawRect(framingRect.right - cornerLength, framingRect.bottom - cornerThickness, framingRect.right,
                framingRect.bottom, paint);
        canvas.drawRect(framingRect.right - cornerThickness, framingRect.bottom - cornerLength, framingRect.right,
                framingRect.bottom, paint);

        if (laserEnabled)
        {
            // 画扫描线
            int x = cornerLength / 2;
            // The bar is 4 px tall, centred laserY pixels below the frame top, and inset by half a
            // corner length on each side. It is painted in the corner colour still set on the
            // paint.
            canvas.drawRect(framingRect.left + x, framingRect.top + laserY - 2, framingRect.right - x, framingRect.top
                    + laserY + 2, paint);
            int distance = framingRect.bottom - framingRect.top;
            laserY += (int)(density * 5);
            // Example at density 2 with a 400 px tall frame: laserY goes 1, 11, … 391, then
            // reaches 401, which is at least 399, so it wraps to 1 and the bar stays inside the
            // frame.
            if (laserY >= distance - 1)
                laserY = 1;
        }
    }

    public void setDrawState(boolean drawEnabled, boolean moveEnabled)
    {
        this.drawEnabled = drawEnabled;
        this.laserEnabled = moveEnabled;
        invalidate();
    }

}
