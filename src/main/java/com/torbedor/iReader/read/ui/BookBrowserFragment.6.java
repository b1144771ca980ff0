package com.torbedor.iReader.read.ui;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.read.Book.CatalogBook;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.read.Tts.TtsListener;
import com.torbedor.iReader.task.BookTaskManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.WindowReadSearch;
import com.torbedor.iReader.ui.window.WindowReadTTS;
import java.lang.reflect.Field;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements
        JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver,
        ReadUiCallback {
    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    public BookView bookView;
    public ReadBook book;
    public static boolean isDebugMode = false;
    public static boolean needReload;
    private TtsController ttsController;

    public String bookType = "";

    @Override
    public void onEpubFontSwitchRefresh(boolean isSystem) {
        // The font flag is applied only once layoutCore exists, but the click event below is sent
        // either way.
        if (layoutCore != null) {
            if (book instanceof CatalogBook) {
                if (book.hasEmbeddedFont())
                    layoutCore.setIsMainTextUseSystemFont(isSystem);
                else
                    layoutCore.setIsMainTextUseSystemFont(isSystem);
            } else {
                layoutCore.setIsMainTextUseSystemFont(isSystem);
            }
        }
        EventMapData input = new EventMapData();
        input.page_type = "font";
        input.cli_res_type = "font_change";
        ArrayMap<String, String> ext = new ArrayMap<>();
        // "open" when switching to the system font, "close" otherwise.
        ext.put("type", isSystem?"open":"close");
        input.ext = ext;
        Util.clickEvent(input);
    }

    class ExtraKeys {
        static final String KEY_LOCATION = "location";
        static final String KEY_CALLBACK = "callback";
        static final String KEY_BEFORE_CLOSE = "before_close";
        static final String KEY_DATA = "data";
    }


    public static final String DICT_DIR = "dict";

    private boolean autoPlayNext = false;

    private Searcher searcher;
    private boolean bookOpened;
    private String bookId;
    private long bookLoadTime;
    private int selectedIndex = -1;
    private int pageIndex;
    private CountDownTimer countDownTimer;
    private BookTaskManager readTask;
    private BookTaskManager ttsTask;



    private Rect visibleRect;
    private View.OnKeyListener keyListener;
    private JNIDividePageCallback dividePageCallback;


    public boolean isAutoScroll;

    private void initTimers() {

        ttsController.setTtsListener(new TtsListener() {
            @Override
            public void onRequestShowWindow() {
                // Opens the TTS window only when it is not already showing, so repeated requests
                // do not open it again.
                if (!mControl.isShowing(900000004)) {
                    BookBrowserFragment.this.showTtsWindow(1);
                }
            }

            @Override
            public void onHideMenu() {
                if (mControl.isShowing(900000004)) {
                    mControl.dissmiss(900000002);
                }
            }

            // Ends listening: re-arms the rest reminder and timeout timer, deactivates the TTS
            // task, then restarts the reading task with the current chapter index as its chapter
            // id.
            @Override
            public void onTtsExit() {
                BookBrowserFragment.this
                        .scheduleRestReminder();
                BookBrowserFragment.this.startTimeoutTimer();
                String mBookId = String.valueOf(BookBrowserFragment.this.book.getBookItem().mBookID);
                String time = BookBrowserFragment.this.book.getChapterIndex() + "";
                BookBrowserFragment.this.ttsTask.setActive(false);
                BookBrowserFragment.this.readTask.setBookId(mBookId).setBookType(bookType).setChapterId(time);
                BookBrowserFragment.this.readTask.start();
            }

            // Mirror of onTtsExit: cancels the reminder and timer and stops the reading task
            // before the TTS task starts for this book.
            @Override
            public void onTtsEnter() {
                BookBrowserFragment.this.cancelRestReminder();
                BookBrowserFragment.this.stopTimeoutTimer();

                String mBookId = String.valueOf(BookBrowserFragment.this.book.getBookItem().mBookID);
                String time = BookBrowserFragment.this.book.getChapterIndex() + "";
                BookBrowserFragment.this.readTask.stop();

                BookBrowserFragment.this.ttsTask.setBookId(mBookId).setBookType(bookType);
                BookBrowserFragment.this.ttsTask.start();
            }

            @Override
            public void onStatusChanged(TTSStatus status) {
                switch (status) {
                    case Play: // play
                    {
                        String bid;
                        if (TextUtils.isEmpty(BookBrowserFragment.this.bookId))
                            bid = BookBrowserFragment.this.book.getBookItem().mBookID + "";
                        else
                            bid = BookBrowserFragment.this.bookId;
                        String cid = BookBrowserFragment.this.getChapterId() + "";
                        BookBrowserFragment.this.ttsTask.setBookId(bid).setChapterId(cid);
                        BookBrowserFragment.this.ttsTask.start();

                    }
                    break;
                    // Pause and Stop both stop the TTS task. Any other status leaves it running.
                    case Pause: // pause
                    case Stop: // stop
                        BookBrowserFragment.this.ttsTask.stop();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onModeChanged(int timeoutPosition) {
                // The config is updated even when no window is showing. The window text is
                // refreshed only if the window is showing and is a WindowReadTTS.
                configChanger.ttsModeTo(timeoutPosition);
                if(mControl.isShowing(900000004)){
                    AbsWindow w = mControl.getWindow(900000004);
                    if (w != null && w instanceof WindowReadTTS) {
                        ((WindowReadTTS)w).setTTSCheckText(timeoutPosition,ConfigMgr.getInstance().getReadConfig().mTTSVoiceL,ConfigMgr.getInstance().getReadConfig().mTTSVoiceO);
                    }
                }
            }

            @Override
            public void onTimeoutChanged(int position) {
                if (mControl.isShowing(900000004)) {
                    AbsWindow w = mControl.getWindow(900000004);
                    if (w != null && w instanceof WindowReadTTS) {
                        ((WindowReadTTS) w).setTTSTimeout(position);
                    }
                }
            }
        });
    }


//-------------搜索----
private void initSearchListener() {

    searcher.setListener(new Searcher.OnSearchListener() {

        @Override
        public void onSearchStart() {
            WindowReadSearch w = getSearchWindow();
            if (w != null) {
                w.onSearchStart();
            }
        }

        @Override
        public void onSearchComplete(boolean isFirstSearched, boolean isError) {
            WindowReadSearch w = getSearchWindow();
            if (w == null) {
                return;
            }
            // A first search reports its end, passing the error flag; later searches report
            // success.
            if (isFirstSearched) {
                w.onSearchEnd(isError);
            } else {
                w.onSearchOK();
            }
        }

        @Override
        public void onSearchChange() {
            WindowReadSearch w = getSearchWindow();
            if (w != null) {
                w.onSearchChange();
            }

        }

        // Returns null when the window is absent or of another type; callers skip their update in
        // that case.
        private WindowReadSearch getSearchWindow() {
            AbsWindow w = mControl.getWindow(800000000);
            if (w instanceof WindowReadSearch) {
                return (WindowReadSearch) w;
            }
            return null;
        }
    });
}

    private void initTouchListeners(){
        // With no bookView, neither listener is created and keyListener stays null.
        if(bookView == null)return;
        this.bookView.setOnTouchListener(new View.OnTouchListener() {
            // Returning false leaves the event unconsumed, so the view's own handling still runs.
            @Override
            public boolean onTouch(View view, final MotionEvent event) {
                //Touch监听
                return false;

            }
        });
        this.keyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(final View v, int keyCode, final KeyEvent event) {
                //Key事件
                return false;
            }
        };
    }



    private boolean isAudioAnimating;

    private boolean isLayoutDone;


    private boolean isEnabled = true;

    public boolean isPatchPage() {
        // False whenever layoutCore is null.
        return layoutCore != null && layoutCore.isPatchPageCur();
    }
    /**
     * 缓存当前页是否是补丁页
     */
    public void refreshPatchState() {
        // getPatchState returns this cached value until the next refresh, not a fresh query.
        isAudioAnimating = isPatchPage();
    }

    public boolean getPatchState(){
        return isAudioAnimating;
    }

    public boolean getPatchEnabled() {return isEnabled;
    }

    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;
        /**
         * Caches the reflected field, so only the first successful call pays for the reflection
         * lookup. Returns false and caches nothing when the class or field is missing, so every
         * later call retries the lookup.
         */
        static boolean isButtonBrightnessSupported() {
            if (buttonBrightnessField != null)
                return true;
            try {
                Class<?> c = Class.forName("android.view.WindowManager$LayoutParams");
                buttonBrightnessField = c.getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Does nothing unless isButtonBrightnessSupported has already succeeded, because only that
         * method fills the cached field. Reflection failures are printed and swallowed, leaving
         * params unchanged.
         */
        static void setButtonBrightness(WindowManager.LayoutParams params, float value) {
            if (buttonBrightnessField == null)
                return;
            try {
                buttonBrightnessField.setFloat(params, value);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    private long mStartTime;

}
