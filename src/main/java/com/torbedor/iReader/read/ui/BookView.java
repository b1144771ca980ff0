/*
 * A GLSurfaceView that draws only after a single renderer install and then only on request. Until
 * the renderer reports its first frame, a page-coloured background chosen from the night setting
 * at construction covers the empty surface. onFrameDrawn, called on the GL thread, posts the
 * switch to a transparent background to the UI thread. The three surface callbacks are passed on
 * to an optional holder callback and an optional listener. On create and change they run after the
 * GL view's own handling, and on destroy before it.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * The page surface of the reader: a GL surface the layout core draws the pages on, through the
 * renderer the reader installs once with {@link #setBookRenderer}. Frames are drawn on demand
 * ({@link #requestRender()}); before a renderer is installed a render request does nothing.
 * <p>
 * Until the first frame has been drawn the view shows a plain page colour over the (still empty)
 * surface; {@link #onFrameDrawn()} clears it. Besides the surface callback a GL view keeps for
 * itself, it tells an extra plain {@link SurfaceHolder.Callback} and a {@link SurfaceListener} of
 * the surface's life.
 */
public class BookView extends GLSurfaceView {

    /**
     * Cover colours; init picks day or night once, from the general config.
     */
    private static final int PAGE_COLOR_DAY = 0xFFF5F0E6;
    private static final int PAGE_COLOR_NIGHT = 0xFF1F1F1F;

    /** Told of the surface's life, after the view itself has handled it. */
    public interface SurfaceListener {
        void surfaceChanged(SurfaceHolder holder, int format, int width, int height);

        void surfaceCreated();

        void surfaceDestroyed();
    }

    /**
     * Guards setRenderer, which GLSurfaceView allows only once per view; a second call would
     * throw.
     */
    private boolean rendererSet;
    /**
     * volatile, so a write made on the GL thread is seen by any other thread that reads the flag.
     */
    private volatile boolean firstFrameDrawn;
    private SurfaceHolder.Callback surfaceCallback;
    private SurfaceListener surfaceListener;

    public BookView(Context context) {
        super(context);
        init();
    }

    public BookView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Any link in the chain may be null, and a missing config falls back to the day colour.
        boolean night = ConfigMgr.getInstance() != null && ConfigMgr.getInstance().getGeneralConfig() != null
                && ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        setBackgroundColor(night ? PAGE_COLOR_NIGHT : PAGE_COLOR_DAY);
    }

    /** Installs the renderer and draws only when asked. Done once per view. */
    public void setBookRenderer(Renderer renderer) {
        if (rendererSet) {
            return;
        }
        setRenderer(renderer);
        // The render mode can be set only after setRenderer has created the GL thread; WHEN_DIRTY
        // draws only on requestRender or on surface changes.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        rendererSet = true;
    }

    public boolean isRendererSet() {
        return rendererSet;
    }

    @Override
    public void requestRender() {
        // Without a renderer there is no GL thread for the base call to reach, so the request is
        // dropped.
        if (rendererSet) {
            super.requestRender();
        }
    }

    /** Called by the renderer (on the GL thread) after each frame; the first one uncovers the surface. */
    public void onFrameDrawn() {
        if (firstFrameDrawn) {
            return;
        }
        firstFrameDrawn = true;
        // The flag is set before posting, so later frames return early and the background change
        // is posted only once; post carries that view change over to the UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                setBackgroundColor(Color.TRANSPARENT);
            }
        });
    }

    public void setSurfaceCallback(SurfaceHolder.Callback callback) {
        surfaceCallback = callback;
    }

    public void setSurfaceListener(SurfaceListener listener) {
        surfaceListener = listener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The base class handles creation first, so its GL thread has the surface before the extra
        // callbacks run.
        super.surfaceCreated(holder);
        if (surfaceCallback != null) {
            surfaceCallback.surfaceCreated(holder);
        }
        if (surfaceListener != null) {
            surfaceListener.surfaceCreated();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        super.surfaceChanged(holder, format, w, h);
        if (surfaceCallback != null) {
            surfaceCallback.surfaceChanged(holder, format, w, h);
        }
        if (surfaceListener != null) {
            surfaceListener.surfaceChanged(holder, format, w, h);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The extra callbacks hear of destruction while the surface still exists; the base call
        // after them then stops the GL thread's use of it.
        if (surfaceCallback != null) {
            surfaceCallback.surfaceDestroyed(holder);
        }
        if (surfaceListener != null) {
            surfaceListener.surfaceDestroyed();
        }
        super.surfaceDestroyed(holder);
    }
}
