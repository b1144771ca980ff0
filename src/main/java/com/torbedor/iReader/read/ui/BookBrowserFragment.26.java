package com.torbedor.iReader.read.ui;

import android.os.Build;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.core.ebk3.ChapterDownloadManager;
import com.torbedor.iReader.guide.GuideView;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import java.lang.reflect.Field;

/**
 * 阅读界面
 */
public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIEventCallback,
        JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {
    public BookView bookView;
    public ConfigChanger configChanger;
    public LayoutCore layoutCore;
    public boolean isAutoScroll = false;
    public static final String DICT_DIR = "dict";

    public static boolean isDebugMode = false;
    public static boolean sNightMode;
    private GuideView guideHelper;

    private static int sPendingAction;

    class ExtraKeys {
        static final String KEY_CALLBACK = "callback";
        static final String KEY_DATA = "data";
        static final String KEY_BEFORE_CLOSE = "before_close";
        static final String KEY_LOCATION = "location";
    }

    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        /**
         * The reflected field is cached, so only the first successful lookup pays the reflection
         * cost; a failed lookup is retried on every call.
         */
        static boolean isButtonBrightnessSupported() {
            if (buttonBrightnessField != null) {
                return true;
            }
            try {
                Class layoutParamsCls = Class.forName("android.view.WindowManager$LayoutParams");
                buttonBrightnessField = layoutParamsCls.getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            return false;
        }

        static void setButtonBrightness(WindowManager.LayoutParams lp, float bt) {
            // A silent no-op until isButtonBrightnessSupported has found the field at least once.
            if (buttonBrightnessField == null) {
                return;
            }
            try {
                buttonBrightnessField.setFloat(lp, bt);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    class CancelFinishListener implements APP.CancelCallback {

        @Override
        public void onCancel(Object data) {
            // The book is closed with result 2 before the activity finishes.
            closeBookWithResult(2);
            getActivity().finish();
        }
    }

    class ChapterDownloadCancelListener implements APP.CancelCallback {

        @Override
        public void onCancel(Object data) {
            // data must be the String passed for the download; any other type throws
            // ClassCastException before auto scroll is stopped.
            ChapterDownloadManager.getInstance().cancelDownload((String) data);
            layoutCore.onStopAutoScroll();
            layoutCore.notifyDownLoadChapFinish(false);
        }
    }

    class ReadKeyListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // While a window is showing, volume keys return false without reaching the layout
            // core, leaving them to the default key handling.
            if (mControl.hasShowWindow()) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        return false;
                    default:
                        break;
                }
            }
            int code = Util.getJNIKeyEventCode(event);
            int action = Util.getJNIKeyEventAction(event);
            return layoutCore.onKey(code, action);
        }
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Either event may be null; the gesture is then reported unhandled without reaching
            // the layout core.
            if (e1 == null || e2 == null) {
                return false;
            }
            if (layoutCore.onFliping((int) e1.getX(), (int) e1.getY(), (int) e2.getX(), (int) e2.getY(),
                    velocityX, velocityY)) {
                return true;
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (e == null) {
                return;
            }
            if (layoutCore.onLongPress((int) e.getX(), (int) e.getY())) {
                // do nothing
            } else {
                super.onLongPress(e);
            }

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (e1 == null || e2 == null) {
                return false;
            }
            if (layoutCore.onScroll((int) e1.getX(), (int) e1.getY(), (int) e2.getX(), (int) e2.getY(),
                    distanceX, distanceY)) {
                return true;
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (e == null) {
                return false;
            }
            if (layoutCore.onSingleTap((int) e.getX(), (int) e.getY())) {
                return true;
            }
            return super.onSingleTapUp(e);
        }

    }

    class GestureDetectorHelper extends GestureDetector {

        public GestureDetectorHelper(OnGestureListener listener) {
            super(getActivity(), listener);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event == null) {
                return false;
            }
            // While the guide is showing, any touch only dismisses it and is consumed, so neither
            // the layout core nor gesture detection sees that event.
            if (guideHelper != null && guideHelper.isShowing()) {
                guideHelper.dismiss();
                return true;
            }
            int action = Util.getJNIMotionEventAction(event);
            int x = (int) event.getX();
            int y = (int) event.getY();
            int rawx = x;
            int rawy = y;

            // From SDK 14 the raw coordinates add bookView's translation from getViewTranslation
            // on each axis; below that, raw equals view coordinates.
            if (Build.VERSION.SDK_INT >= 14) {
                float tx = getViewTranslation(bookView, true);
                float ty = getViewTranslation(bookView, false);
                rawx += tx;
                rawy += ty;
            }
            // The layout core sees every event before gesture detection; returning true here skips
            // both the detector and onTouchEventAfterGST.
            if (layoutCore.onTouchEventBeforeGST(x, y, rawx, rawy, action)) {
                // if YES, it takes over the whole processing
                return true;
            }
            boolean handled = false;
            // An exception from the detector is logged and treated as unhandled, so the event
            // still goes to onTouchEventAfterGST.
            try {
                handled = super.onTouchEvent(event);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only events the gesture listener did not consume reach onTouchEventAfterGST, and
            // they are still reported as unhandled.
            if (handled) {
                // handled by the gesture listener
                return true;
            }
            // not handled
            layoutCore.onTouchEventAfterGST(x, y, rawx, rawy, action);
            return false;
        }
    }

}
