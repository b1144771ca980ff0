package com.torbedor.iReader.read.ui;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.BatteryManager;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.View.box.NightShadowBookBrowserFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.bookshelf.manager.BookshelfHelper;
import com.torbedor.iReader.cloud3.vo.CloudReadProgress;
import com.torbedor.iReader.core.fee.FeeChecker;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.guide.GuideView;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.IdeaPresenter;
import com.torbedor.iReader.idea.bean.IdeaBean;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.local.ui.ActivityLocalImage;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.online.OnlineBookManager;
import com.torbedor.iReader.plugin.DictPlugin;
import com.torbedor.iReader.plugin.PluginManager2;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.CoreCache;
import com.torbedor.iReader.read.Core.Class.OpenErrorInfo;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.task.BookTaskManager;
import com.torbedor.iReader.tools.NetTypeUtil;
import com.torbedor.iReader.tools.StringUtils;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowHelper;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.JsCallback;
import com.torbedor.iReader.ui.view.bookCityWindow.WebViewCallback;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowCallback;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowEventListener;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowReadFont;
import com.torbedor.iReader.ui.window.WindowUIChapList;
import com.torbedor.iReader.voice.entity.BookBrowserAudioBean;
import com.torbedor.iReader.voice.entity.Relation;
import com.torbedor.ad.AdManager;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SettingsDb;
import com.torbedor.iReader.Entrance.EntranceRouter;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Entrance.UrlRouter;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.EBK3ChapterItem;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.JNI.reflect.TypefaceManager;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.JNI.ui.JNIMessageInts;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorHelper;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Share.MessageReqNote;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.Platform.Share.ShareStatus;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.Platform.Share.UIShareCard;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountHelper;
import com.torbedor.iReader.account.AccountIdeaSync;
import com.torbedor.iReader.account.ExperienceOpenBookManager;
import com.torbedor.iReader.account.ui.ReadTimeCounter;
import com.torbedor.iReader.adThird.AdInitializer;
import com.torbedor.iReader.adThird.GDTActionHelper;
import com.torbedor.iReader.adThird.TDHelper;
import com.torbedor.iReader.app.ACTION;
import com.torbedor.iReader.app.AppConstants;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.item.ShelfAnimTarget;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cartoon.SerialNotifyHelper;
import com.torbedor.iReader.cloud3.vo.CloudBookmarkCallback;
import com.torbedor.iReader.cloud3.vo.CloudSyncData;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.core.drm.TimeStampCallback;
import com.torbedor.iReader.core.ebk3.ChapterDownloadManager;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadInfo;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadListener;
import com.torbedor.iReader.core.ebk3.Ebk3Listener;
import com.torbedor.iReader.core.ebk3.Ebk3Manager;
import com.torbedor.iReader.core.ebk3.Ebk3Session;
import com.torbedor.iReader.core.ebk3.MagazineCache;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.core.serializedEpub.EpubKeyHelper;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import com.torbedor.iReader.dict.DictWrapper;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.guide.GuideWindow;
import com.torbedor.iReader.idea.ActionPanel;
import com.torbedor.iReader.idea.ChapterIdeaConfig;
import com.torbedor.iReader.idea.ParagraphIdeaConfig;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.ActivityReFee;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginItem;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.plugin.dync.DyncPlugin;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Book.CatalogBook;
import com.torbedor.iReader.read.Book.ChapterBook;
import com.torbedor.iReader.read.Book.EpubBook;
import com.torbedor.iReader.read.Book.HighlightableBook;
import com.torbedor.iReader.read.Book.SerialEpubBook;
import com.torbedor.iReader.read.Book.SerializedEpubBook;
import com.torbedor.iReader.read.Config.BgImageConfig;
import com.torbedor.iReader.read.Config.ConfigSummary;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Config.LayoutConfig;
import com.torbedor.iReader.read.Config.StyleConfig;
import com.torbedor.iReader.read.Config.StyleItem;
import com.torbedor.iReader.read.Config.UserStoreConfig;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.read.HighLine.TaggingLayout;
import com.torbedor.iReader.read.HighLine.TaggingView;
import com.torbedor.iReader.read.HighLine.TaggingViewExtended;
import com.torbedor.iReader.read.Search.SearchItem;
import com.torbedor.iReader.read.Tts.TtsListener;
import com.torbedor.iReader.setting.ui.ActivityMySetting;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.thirdplatform.push.PushHelper;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.BitmapHelper;
import com.torbedor.iReader.tools.BitmapUtils;
import com.torbedor.iReader.tools.DisplayInsets;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ListLayoutUtil;
import com.torbedor.iReader.tools.NotchUtil;
import com.torbedor.iReader.tools.PopupSwitch;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.extension.view.PinchImageView;
import com.torbedor.iReader.ui.extension.view.listener.ListenerChangeSeek;
import com.torbedor.iReader.ui.extension.view.listener.ListenerSeekChange;
import com.torbedor.iReader.ui.extension.view.listener.ListenerTTSTimeout;
import com.torbedor.iReader.ui.extension.view.listener.ListenerTTSWindow;
import com.torbedor.iReader.ui.extension.view.listener.StyleListener;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowListener;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowManager;
import com.torbedor.iReader.ui.view.bookCityWindow.CloseIconListener;
import com.torbedor.iReader.ui.view.widget.IdeaListView;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.DefaultView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerAutoScroll;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerFont;
import com.torbedor.iReader.ui.view.widget.base.ZYMenuPopWindow;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowAutoScroll;
import com.torbedor.iReader.ui.window.WindowGravity;
import com.torbedor.iReader.ui.window.WindowIdea;
import com.torbedor.iReader.ui.window.WindowMenu_Bar;
import com.torbedor.iReader.ui.window.WindowReadBright;
import com.torbedor.iReader.ui.window.WindowReadBrightNew;
import com.torbedor.iReader.ui.window.WindowReadCustomDistance;
import com.torbedor.iReader.ui.window.WindowReadHighlight;
import com.torbedor.iReader.ui.window.WindowReadProgress;
import com.torbedor.iReader.ui.window.WindowReadQuick;
import com.torbedor.iReader.ui.window.WindowReadSearch;
import com.torbedor.iReader.ui.window.WindowReadTTS;
import com.torbedor.iReader.ui.window.WindowReadTTSTimeOut;
import com.torbedor.iReader.ui.window.WindowReadType;
import com.torbedor.iReader.ui.window.WindowSite;
import com.torbedor.iReader.uploadicon.AvatarUploadManager;
import com.torbedor.iReader.voice.media.VoiceMediaManager;
import com.torbedor.net.AbsHttpChannel;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;
import com.torbedor.report.ReportAdapter;
import com.torbedor.report.ReportManager;
import com.torbedor.report.Reporter;
import com.torbedor.report.report.ReportField;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.io.File;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONArray;
import bookmark.BookMarkStore;
import booktype.BookTypeHelper;
import callback.CallbackCenter;
import app.feeinfo.FeeInfo;
import app.reward.FeeInfoLoader;
import ideastore.IdeaStore;
import logger.DebugLogger;
import privilege.PrivilegeManager;
import reader.ReaderController;
import relations.RelationHelper;
import advert.AdInfo;
import app.adapter.AdController;
import app.adapter.BookMarkAdapter;
import app.adapter.ChapterAdapter;
import app.adapter.IdeaAdapter;
import app.adapter.OnItemActionListener;
import app.reward.RewardRequester;
import bookdownload.BookDownloadManager;
import bookstatus.EbkStatusHelper;
import booktag.BehaviorTagManager;
import booktag.BookTagManager;
import callback.Task;
import callback.TaskListener;
import chapdownload.EpubChapDownloadManager;
import chapter.BookshelfDictManager;
import chapterfee.ChapterFeeManager;
import chapterfee.DownloadRequest;
import chapterfee.ResourceDownloader;
import color.ColorUtil;
import config.UrlConfig;
import contract.IdeaContract;
import diagnose.OpenPathValidator;
import dt.DeviceStatsReporter;
import dt.DownloadHelper;
import extension.ExtensionController;
import fee.DownloadLayout;
import fee.ReadSessionTracker;
import gift.GiftManager;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailHelper;
import ideas.IdeaCache;
import listen.ListenPermission;
import marksync.MarkKeys;
import marksync.MarkSyncManager;
import menu.MenuPanel;
import openlog.OpenLogCollector;
import openlog.OpenLogFilter;
import order.OrderResult;
import order.OrderResultListener;
import pagead.PageAdInfo;
import popup.PopupManager;
import readhistory.ReadHistoryManager;
import readrecord.ReadRecordFactory;
import reward.RewardManager;
import task.TaskCallback;
import ting.TingHelper;
import trace.ReadTrace;
import tracker.BookTracker;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {

    private static class IdeaChangeListener implements IdeaManager.OnIdeaChangeListener {

        private WeakReference<BookBrowserFragment> fragmentRef;

        public IdeaChangeListener(BookBrowserFragment fragment) {
            this.fragmentRef = new WeakReference<BookBrowserFragment>(fragment);
        }

        @Override
        public void onIdeaListChanged(boolean isFullResult, ArrayList<Integer> changedIds) {
            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().layoutCore != null) {
                // 刷新当前点开的书评信息
                if (changedIds.contains(fragmentRef.get().currentIdeaId)) {
                    fragmentRef.get().layoutCore.applyConfigChange();
                    fragmentRef.get().refreshBook();
                }
            }
        }
    }

    class ExtraKeys {
        static final String KEY_DATA = "data";
        static final String KEY_BEFORE_CLOSE = "before_close";
        static final String KEY_CALLBACK = "callback";
        static final String KEY_LOCATION = "location";
    }

    public interface IdeaListCallback {
        void onLoadStart();

        void onIdeasReady(ListView listViw, ArrayList<IdeaBean> IdeaList);
    }

    static class ButtonBrightnessHelper {

        // WindowManager.LayoutParams.buttonBrightness is looked up by reflection
        private static Field buttonBrightnessField = null;

        static boolean isButtonBrightnessSupported() {
            if (buttonBrightnessField != null) {
                return true;
            }
            try {
                Class<?> layoutParamsClass = Class.forName("android.view.WindowManager$LayoutParams");
                buttonBrightnessField = layoutParamsClass.getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            return false;
        }

        static void setButtonBrightness(WindowManager.LayoutParams lp, float value) {
            if (buttonBrightnessField == null) {
                return;
            }
            try {
                buttonBrightnessField.setFloat(lp, value);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

    }

    class CancelFinishListener implements APP.CancelCallback {
        @Override
        public void onCancel(Object obj) {
            closeBookWithResult(2);
            getActivity().finish();
        }
    }

	class JsKey {
		static final String CALLBACK = "callback";
		static final String DATA = "data";
		static final String BEFORE_CLOSE = "before_close";
		static final String LOCATION = "location";
	}

	/**
	 * 通过反射设置 WindowManager.LayoutParams 的 buttonBrightness
	 */
	static class ButtonBrightness {
		private static Field sField;

		/**
		 * Looks up the field once and caches it. Later calls return true without reflection. A
		 * missing class or field leaves the cache null and yields false.
		 */
		static boolean isSupported() {
			if (sField != null) {
				return true;
			}
			try {
				sField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
				return true;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
			return false;
		}

		/**
		 * Does nothing unless isSupported() has already found the field, so call isSupported()
		 * first.
		 */
		static void apply(WindowManager.LayoutParams params, float value) {
			if (sField == null) {
				return;
			}
			try {
				sField.setFloat(params, value);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	class ReaderKeyListener implements View.OnKeyListener {
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			// 有窗口显示时，音量键交给系统处理
			if (mControl.hasShowWindow()) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_VOLUME_UP:
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					return false;
				default:
					break;
				}
			}
			// The layout core takes its own key codes and actions, so the Android event is
			// translated first.
			int jniKeyEventCode = Util.getJNIKeyEventCode(event);
			int jniKeyEventAction = Util.getJNIKeyEventAction(event);
			return layoutCore.onKey(jniKeyEventCode, jniKeyEventAction);
		}
	}

    /**
     * Holds the fragment weakly, so a pending idea load does not keep a closed reader in memory;
     * once the fragment or its layoutCore is gone, the result is dropped.
     */
    private static class IdeaLoadListener implements IdeaManager.OnIdeaLoadListener {
        private WeakReference<BookBrowserFragment> mFragment;

        public IdeaLoadListener(BookBrowserFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void onIdeaLoaded(boolean z, ArrayList<Integer> list) {
            if (mFragment != null && mFragment.get() != null && mFragment.get().layoutCore != null) {
                // only refresh when the loaded ideas belong to the current chapter
                if (list.contains(mFragment.get().currentIdeaId)) {
                    // The config change is applied before refreshBook, so the page is laid out
                    // again before the ideas are redrawn on it.
                    mFragment.get().layoutCore.applyConfigChange();
                    mFragment.get().refreshBook();
                }
                return;
            }
        }
    }

    class BridgeKeys {
        static final String KEY_CALLBACK = "callback";
        static final String KEY_DATA = "data";
        static final String KEY_BEFORE_CLOSE = "before_close";
        static final String KEY_LOCATION = "location";
    }

	class ChapterDownloadCancelListener implements APP.CancelCallback {
		@Override
		public void onCancel(Object o) {
			// The callback argument is the chapter download task key. Auto scroll is stopped and
			// the core is told that the chapter download did not finish.
			ChapterDownloadManager.getInstance().cancelTask((String) o);
			BookBrowserFragment.this.layoutCore.onStopAutoScroll();
			BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(false);
		}
	}

    /**
     * Cancelling the opening progress closes the whole activity with exit reason 2.
     */
    class OpenCancelListener implements APP.CancelCallback {
        @Override
        public void onCancel(Object o) {
            BookBrowserFragment.this.closeBookWithResult(2);
            BookBrowserFragment.this.getActivity().finish();
        }
    }

    /**
     * Passes keys to the layout core in its own key and action codes. The core's result tells the
     * view whether the key was consumed.
     */
    class ReadKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // volume keys are left to the shown window
            if (mControl.hasShowWindow()) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        return false;
                    default:
                        break;
                }
            }
            int jniKeyEventCode = Util.getJNIKeyEventCode(event);
            int jniKeyEventAction = Util.getJNIKeyEventAction(event);
            return layoutCore.onKey(jniKeyEventCode, jniKeyEventAction);
        }
    }

    /**
     * The fragment is held weakly, so the idea manager's listener does not keep a closed reader
     * alive. Each callback checks the reference and layoutCore before using them.
     */
    private static class IdeaListRefresher implements IdeaManager.IdeaChangeListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public IdeaListRefresher(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onIdeaListChanged(boolean bIsAdd, ArrayList<Integer> indexList) {
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().layoutCore == null) {
                return;
            }

            // Only a change list that contains the current idea id triggers work. The config
            // change is applied to layoutCore first, then the ideas are refreshed.
            if (indexList.contains(fragmentRef.get().currentIdeaId)) {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().refreshBook();
            }
        }
    }

    private static class IdeaViewHolder {
        public ViewGroup container;
        public TextView titleView;
        public AnimateCircleImageView avatarView;
        public ImageView leftIcon;
        public ImageView backIcon;
        public TextView authorView;
        public TextView subtitleView;
        public ImageView rightIcon;
        public TextView authorView2;
        public ImageView authorIconView;
        public String avatarUrl;
        public View divider;
        public TextView countView;
    }

    /**
     * Holds the fragment only weakly, so a registered listener does not keep a closed reader
     * alive. Callbacks that arrive after the fragment is gone, or before layoutCore exists, do
     * nothing.
     */
    private static class IdeaChangeHandler implements IdeaManager.IdeaChangeListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public IdeaChangeHandler(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onIdeaListChanged(boolean z, ArrayList<Integer> list) {
            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().layoutCore != null) {
                // Re-layout and refresh only when the changed ids include the idea currently
                // shown; changes to other ideas are ignored here.
                if (list.contains(fragmentRef.get().currentIdeaId)) {
                    fragmentRef.get().layoutCore.applyConfigChange();
                    fragmentRef.get().refreshBook();
                }
                return;
            }
        }
    }

	private static class ExtendedIdeaViewHolder extends IdeaViewHolder {
		public TextView extraText;
	}

	/**
	 * Holds the fragment through a WeakReference so that a registered listener does not keep the
	 * fragment reachable. Each callback first checks that the fragment and its layoutCore still
	 * exist.
	 */
	private static class IdeaRefreshListener implements IdeaManager.IdeaChangeListener {
		private WeakReference<BookBrowserFragment> fragmentRef;

		public IdeaRefreshListener(BookBrowserFragment f) {
			fragmentRef = new WeakReference<BookBrowserFragment>(f);
		}

		@Override
		public void onIdeaListChanged(boolean bookMarker, ArrayList<Integer> ideaSet) {
			if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().layoutCore == null) {
				return;
			}
			// Only a change that touches the currently tracked idea id re-applies the layout
			// config and refreshes. Changes to other ideas are ignored.
			if (ideaSet.contains(fragmentRef.get().currentIdeaId)) {
				fragmentRef.get().layoutCore.applyConfigChange();
				fragmentRef.get().refreshBook();
			}
		}
	}

    private static class IdeaChangeCallback implements IdeaManager.IdeaChangeListener {

        private WeakReference<BookBrowserFragment> fragmentRef;

        public IdeaChangeCallback(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onIdeaListChanged(boolean isTail, ArrayList<Integer> ideaIds) {
            // Held through a WeakReference so the idea manager's listener never keeps a closed
            // fragment alive. Events arriving after the fragment or its layout core is gone are
            // dropped.
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().layoutCore == null) {
                return;
            }
            // Relayout only when the idea currently shown is among the changed ids. Other changes
            // are ignored.
            if (ideaIds.contains(fragmentRef.get().currentIdeaId)) {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().refreshBook();
            }
        }

    }

    class BookCancelListener implements APP.CancelCallback {
        @Override
        public void onCancel(Object o) {
            // The book is closed before the activity finishes.
            BookBrowserFragment.this.closeBookWithResult(2);
            BookBrowserFragment.this.getActivity().finish();
        }
    }

    /**
     * Holds the fragment weakly so a registered listener does not keep it alive. It applies a
     * change only when the changed ids include this fragment's configId.
     */
    private static class IdeaConfigListener implements IdeaManager.OnConfigChangeListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public IdeaConfigListener(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onConfigChange(boolean changed, ArrayList<Integer> list) {
            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().layoutCore != null) {
                if (list.contains(fragmentRef.get().currentIdeaId)) {
                    fragmentRef.get().layoutCore.applyConfigChange();
                    fragmentRef.get().refreshBook();
                }
            }
        }
    }

    public class IdeaListAdapter extends BaseAdapter {
        private ArrayList<IdeaBean> ideas;
        private boolean isNightMode;
        private boolean showLikeCount;

        class PersonalPageClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                IdeaBean tag = (IdeaBean) v.getTag();
                Bundle bundle = new Bundle();
                bundle.putString("userName", tag.getUserId());
                String userIcon = tag.isOrthersIdea() ? tag.getUserIcon() : Account.getInstance().getUserAvatar();
                bundle.putString("userIcon", userIcon);
                userIcon = tag.isOrthersIdea() ? tag.getUserAvatarUrl() : AvatarUploadManager.getInstance().getAvatarFrame().frameUrl;
                bundle.putString("avatarFrame", userIcon);
                DyncPlugin.startFragment(BookBrowserFragment.this.getActivity(), DyncPlugin.getPluginUri("pluginwebdiff_djbookdetail") + "/PersonalFragment", bundle, -1, true);
            }
        }

        /**
         * One listener serves all rows; it reads the IdeaBean from the tag of the clicked view.
         */
        private PersonalPageClickListener userClickListener = new PersonalPageClickListener();

        public IdeaListAdapter(ArrayList<IdeaBean> data, boolean isNightMode, boolean isShowCount) {
            ideas = data;
            this.isNightMode = isNightMode;
            this.showLikeCount = isShowCount;
        }

        public void setNightMode(boolean nightMode) {
            isNightMode = nightMode;
        }

        /**
         * Rules: null data empties the list. If the list is empty or type is 1, the list is
         * replaced by a shallow copy of data; an empty data list then leaves the current list as
         * it is. Otherwise what Util.getDifferent returns is appended to the current list. Because
         * of the copy, later changes to the caller's list do not reach the adapter.
         */
        public synchronized void updateIdeaList(ArrayList<IdeaBean> data, int type) {
            if (data == null) {
                ideas = null;
            } else if (ideas == null || ideas.size() == 0 || type == 1) {
                if (data.size() > 0) {
                    ideas = (ArrayList<IdeaBean>) data.clone();
                }
            } else {
                ideas.addAll(Util.getDifferent(ideas, (ArrayList<IdeaBean>) data.clone()));
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return ideas == null ? 0 : ideas.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the IdeaBean.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // getCount returns 0 while ideas is null, so getView is only called with a list
            // present.
            final IdeaBean idea = ideas.get(position);
            IdeaViewHolder holder;
            // Rows are recycled. A new row gets its holder stored as the view tag by
            // bindViewHolder, and a reused row reads it back.
            if (convertView == null) {
                holder = new IdeaViewHolder();
                convertView = View.inflate(getActivity(), R.layout.list_item_idea, null);
                bindViewHolder(holder, convertView);
            } else {
                holder = (IdeaViewHolder) convertView.getTag();
            }

            // Colours, visibility and margins are set on every bind, in both branches, because a
            // recycled row still carries the last idea's state.
            if (isNightMode) {
                holder.titleView.setTextColor(APP.getResources().getColor(R.color.color_dark_text_tertiary));
                holder.authorView2.setTextColor(APP.getResources().getColor(R.color.color_dark_text_secondary));
            } else {
                holder.titleView.setTextColor(APP.getResources().getColor(R.color.color_common_text_tertiary));
                holder.authorView2.setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
            }
            holder.leftIcon.setVisibility(idea.isPrivate() ? View.VISIBLE : View.INVISIBLE);

            if (!idea.isPrivate() && showLikeCount) {
                holder.backIcon.setVisibility(View.VISIBLE);
                holder.authorView.setVisibility(idea.level > 0 ? View.VISIBLE : View.INVISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.backIcon.getLayoutParams();
                if (idea.is_vip) {
                    holder.backIcon.setImageResource(R.drawable.vip_list);
                    params.rightMargin = Util.dipToPixel2(getActivity(), 5);
                } else {
                    holder.backIcon.setImageDrawable(null);
                    params.rightMargin = 0;
                }
                holder.authorView.setText("LV" + idea.level);

                // The like icon and count are shown only when the idea has both a cycle id and a
                // topic id.
                if (!TextUtils.isEmpty(idea.getCycleId()) && !TextUtils.isEmpty(idea.getTopicId())) {
                    holder.rightIcon.setVisibility(View.VISIBLE);
                    holder.subtitleView.setVisibility(View.VISIBLE);
                    if (idea.isAuthor) {
                        holder.authorIconView.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) holder.authorIconView.getLayoutParams();
                        // Passing 0 removes ALIGN_PARENT_RIGHT so LEFT_OF the like icon can place
                        // the author icon.
                        iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                        iconParams.addRule(RelativeLayout.LEFT_OF, holder.rightIcon.getId());
                    } else {
                        holder.authorIconView.setVisibility(View.INVISIBLE);
                    }
                    if (idea.liked) {
                        holder.rightIcon.setImageResource(R.drawable.up_press);
                        holder.subtitleView.setTextColor(getResources().getColor(R.color.color_common_text_accent));
                    } else {
                        holder.rightIcon.setImageResource(R.drawable.up_default);
                        holder.subtitleView.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
                    }
                    holder.rightIcon.setClickable(true);
                    bindLikeButton(holder.rightIcon, holder.subtitleView, holder.countView, idea, position);
                    holder.subtitleView.setText(Util.getFormatNum(idea.likeNum));
                    holder.authorView.setTag(idea);
                    holder.backIcon.setTag(idea);
                    holder.authorView.setOnClickListener(userClickListener);
                    holder.backIcon.setOnClickListener(userClickListener);
                } else {
                    holder.rightIcon.setVisibility(View.INVISIBLE);
                    holder.subtitleView.setVisibility(View.INVISIBLE);
                    if (idea.isAuthor) {
                        holder.authorIconView.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) holder.authorIconView.getLayoutParams();
                        params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    } else {
                        holder.authorIconView.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                holder.rightIcon.setVisibility(View.INVISIBLE);
                holder.subtitleView.setVisibility(View.INVISIBLE);
                holder.authorIconView.setVisibility(View.INVISIBLE);
                holder.backIcon.setVisibility(View.INVISIBLE);
                holder.authorView.setVisibility(View.INVISIBLE);
            }

            holder.titleView.setText(idea.getNickName());
            holder.authorView2.setText(idea.getRemarkFormat() == null ? idea.getRemark() : idea.getRemarkFormat());
            // The divider is hidden only on the last row of a list shorter than 15. With 3 items,
            // rows 0 and 1 show it and row 2 does not; with 15 items every row shows it.
            holder.divider.setVisibility(((position != this.getCount() - 1) || (this.getCount() >= 15)) ? View.VISIBLE : View.INVISIBLE);
            bindIdeaHeader(holder, idea);
            holder.titleView.setTag(idea);
            holder.avatarView.setTag(idea);
            holder.titleView.setOnClickListener(userClickListener);
            holder.avatarView.setOnClickListener(userClickListener);

            // A new listener per bind captures this idea and position, so a recycled row never
            // reports the idea it showed before.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onIdeaClicked(idea, position);
                }
            });
            return convertView;
        }

        private void bindViewHolder(IdeaViewHolder holder, View view) {
            holder.container = (ViewGroup) view.findViewById(R.id.layoutRoot);
            holder.titleView = (TextView) view.findViewById(R.id.tv_user);
            holder.avatarView = (AnimateCircleImageView) view.findViewById(R.id.iv_avatar);
            holder.leftIcon = (ImageView) view.findViewById(R.id.iv_permission);
            holder.subtitleView = (TextView) view.findViewById(R.id.tv_up);
            holder.rightIcon = (ImageView) view.findViewById(R.id.iv_up);
            holder.backIcon = (ImageView) view.findViewById(R.id.iv_vip);
            holder.authorView = (TextView) view.findViewById(R.id.tv_level);
            holder.authorIconView = (ImageView) view.findViewById(R.id.iv_author);
            holder.authorView2 = (TextView) view.findViewById(R.id.tv_content);
            holder.divider = view.findViewById(R.id.divide_line);
            holder.countView = (TextView) view.findViewById(R.id.tv_count_anim);
            // Every new row starts with the default avatar drawable.
            Bitmap defaultAvatar = VolleyLoader.getInstance().get(getActivity(), R.drawable.idea_default_avatar);
            DrawableCover cover = new DrawableCover(getActivity(), null, defaultAvatar, null, -1);
            holder.avatarView.setImageDrawable(cover);
            view.setTag(holder);
        }

        private void bindIdeaHeader(final IdeaViewHolder holder, IdeaBean idea) {
            String userIcon = idea.isOrthersIdea() ? idea.getUserIcon() : Account.getInstance().getUserAvatar();
            String userAvatarUrl = idea.isOrthersIdea() ? idea.getUserAvatarUrl() : AvatarUploadManager.getInstance().getAvatarFrame().frameUrl;
            // The expected cache key is stored on the holder first, so the image callback can tell
            // whether the row still wants this avatar.
            holder.avatarUrl = PATH.getUsrHeadPicPath(userIcon);
            // The placeholder is set before loading, so a reused row never shows the previous
            // user's avatar.
            holder.avatarView.setImageResource(R.drawable.idea_default_avatar);
            holder.avatarView.setFrame(userAvatarUrl);
            // The network load runs only for a non-blank icon that belongs to another user, or to
            // the current account when it has an avatar.
            if (!StringUtils.isBlank(userIcon) && (idea.isOrthersIdea() || Account.getInstance().hasUserAvatar())) {
                VolleyLoader.getInstance().get(userIcon, holder.avatarUrl, new ImageListener() {
                    @Override
                    public void onResponse(ImageContainer imageContainer, boolean isImmediate) {
                        // The holder may have been reused for another avatar meanwhile.
                        if (!BitmapHelper.isRecycled(imageContainer.mBitmap) && imageContainer.mCacheKey.equals(holder.avatarUrl)) {
                            holder.avatarView.setImageBitmap(imageContainer.mBitmap);
                        }
                    }

                    @Override
                    public void onErrorResponse(ErrorVolley error) {
                    }
                });
            }
        }

        private void bindLikeButton(final ImageView likeView, final TextView likeCount, final TextView plusOne,
                                    final IdeaBean idea, final int position) {
            likeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Type -1 is treated as no network. The check runs before the button is
                    // disabled, so nothing has to be re-enabled on this path.
                    if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
                        APP.showToast(APP.getString(R.string.booklist_detail_do_like_fail));
                        return;
                    }
                    // The button stays disabled until the request reports event 0 or 5, so a
                    // second tap cannot send a duplicate like while one is in flight.
                    likeView.setClickable(false);
                    // The UI changes optimistically here. idea.liked and idea.likeNum stay
                    // untouched until the server answers with code 0. For example, with likeNum 10
                    // and not liked, the view shows 11 while the bean still holds 10.
                    if (idea.liked) {
                        likeCount.setText(Util.getFormatNum(idea.likeNum - 1));
                        likeView.setImageResource(R.drawable.up_default);
                        likeCount.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
                    } else {
                        plusOne.setVisibility(View.VISIBLE);
                        likeCount.setText(Util.getFormatNum(idea.likeNum + 1));
                        likeView.setImageResource(R.drawable.up_press);
                        likeCount.setTextColor(getResources().getColor(R.color.color_common_text_accent));
                        // The "+1" label rises 20dp over 300ms while fading out. At animated value
                        // 0.5 it sits half that distance up, at alpha 0.5.
                        final int finalDis = Util.dipToPixel2(APP.getAppContext(), 20);
                        ValueAnimator animation = ValueAnimator.ofFloat(new float[]{0.0f, 1.0f});
                        animation.setDuration(300);
                        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                plusOne.setTranslationY(((float) (-finalDis)) * ((Float) animation.getAnimatedValue()).floatValue());
                                plusOne.setAlpha(1.0f - ((Float) animation.getAnimatedValue()).floatValue());
                            }
                        });
                        animation.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // INVISIBLE keeps the label's layout space, so the row does not
                                // shift when it hides.
                                plusOne.setVisibility(View.INVISIBLE);
                            }
                        });
                        animation.start();
                    }
                    Map<String, String> map = new HashMap();
                    map.put("circleId", idea.getCycleId());
                    map.put("topicId", idea.getTopicId());
                    AccountIdeaSync.addSignParams(map);
                    HttpChannel httpChannel = new HttpChannel();
                    httpChannel.setOnHttpEventListener(new HttpEventListener2() {
                        @Override
                        public void onHttpEvent(HttpEvent event, int what, Object object) {
                            // Event 0 is handled as failure and event 5 as a response carrying the
                            // body. Every other event is ignored, and the button stays disabled
                            // for it.
                            switch (what) {
                                case 0:
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            likeView.setClickable(true);
                                        }
                                    });
                                    // liked has not changed yet, so it still tells whether the
                                    // failed request was a like or an unlike.
                                    if (idea.liked) {
                                        PluginRely.showToast((int) R.string.detail_vote_cancel_fail);
                                        return;
                                    } else {
                                        PluginRely.showToast((int) R.string.detail_vote_fail);
                                        return;
                                    }
                                case 5:
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            likeView.setClickable(true);
                                        }
                                    });
                                    // With a null body the button is re-enabled and nothing else
                                    // is updated.
                                    if (object != null) {
                                        final String data = (String) object;
                                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Code 0 is the only success. Here the bean flips
                                                    // liked and moves likeNum by one to match what the
                                                    // view already shows. Any other code falls through
                                                    // to restore the view from the unchanged bean.
                                                    if (new JSONObject(data).optInt("code") == 0) {
                                                        if (idea.liked) {
                                                            idea.liked = false;
                                                            APP.showToast((int) R.string.detail_vote_cancel_success);
                                                            IdeaBean ideaBean = idea;
                                                            ideaBean.likeNum--;
                                                            ArrayMap<String, String> map = new ArrayMap();
                                                            map.put("page_type", "reading");
                                                            map.put("page_name", "书籍阅读页");
                                                            map.put("page_key", String.valueOf(BookBrowserFragment.this.book.getBookItem().mBookID));
                                                            map.put("cli_res_type", "unlike");
                                                            map.put("cli_res_name", "取消点赞");
                                                            map.put("cli_res_id", idea.getId());
                                                            // position is the value captured when the row was
                                                            // bound. It is reported as the clicked item's
                                                            // position.
                                                            map.put("cli_res_pos", String.valueOf(position));
                                                            map.put("block_type", "window");
                                                            map.put("block_name", "想法弹窗");
                                                            BEvent.clickEvent(map, true, null);
                                                            return;
                                                        }
                                                        idea.liked = true;
                                                        APP.showToast((int) R.string.detail_vote_success);
                                                        IdeaBean ideaBean2 = idea;
                                                        ideaBean2.likeNum++;
                                                        ArrayMap<String, String> map2 = new ArrayMap();
                                                        map2.put("page_type", "reading");
                                                        map2.put("page_name", "书籍阅读页");
                                                        map2.put("page_key", String.valueOf(BookBrowserFragment.this.book.getBookItem().mBookID));
                                                        map2.put("cli_res_type", "like");
                                                        map2.put("cli_res_name", "点赞");
                                                        map2.put("cli_res_pos", String.valueOf(position));
                                                        map2.put("cli_res_id", idea.getId());
                                                        map2.put("block_type", "window");
                                                        map2.put("block_name", "想法弹窗");
                                                        BEvent.clickEvent(map2, true, null);
                                                        return;
                                                    }
                                                    // The bean was not modified, so re-rendering from it
                                                    // undoes the optimistic count, icon and colour set
                                                    // on click.
                                                    likeCount.setText(Util.getFormatNum(idea.likeNum));
                                                    if (idea.liked) {
                                                        likeView.setImageResource(R.drawable.up_press);
                                                        likeCount.setTextColor(getResources().getColor(R.color.color_common_text_accent));
                                                        APP.showToast((int) R.string.detail_vote_cancel_fail);
                                                        return;
                                                    }
                                                    likeView.setImageResource(R.drawable.up_default);
                                                    likeCount.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
                                                    APP.showToast((int) R.string.detail_vote_fail);
                                                } catch (Exception e) {
                                                    likeCount.setText(Util.getFormatNum(idea.likeNum));
                                                    if (idea.liked) {
                                                        likeView.setImageResource(R.drawable.up_press);
                                                        likeCount.setTextColor(getResources().getColor(R.color.color_common_text_accent));
                                                        APP.showToast((int) R.string.detail_vote_cancel_fail);
                                                    } else {
                                                        likeView.setImageResource(R.drawable.up_default);
                                                        likeCount.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
                                                        APP.showToast((int) R.string.detail_vote_fail);
                                                    }
                                                }
                                            }
                                        });
                                        return;
                                    }
                                    return;
                                default:
                                    return;
                            }
                        }
                    });
                    // The map has already been passed through AccountIdeaSync.addSignParams before
                    // it is posted.
                    httpChannel.post(URL.appendURLParamNoSign(URL.URL_PRAISE_IDEA), map);
                }
            });
        }

        private void onIdeaClicked(final IdeaBean bean, int index) {
            // Rapid repeat taps are ignored.
            if (!Util.inQuickClick()) {
                final boolean wasPrivated;
                // Private ideas open the local editor. All other ideas open their detail page in
                // ActivityOnline.
                if (bean.isPrivate()) {
                    // Inside this branch bean.isPrivate() is true, so wasPrivated is always false
                    // here, and every later test on it evaluates with that value.
                    wasPrivated = !bean.isPrivate();
                    // The emptiness of the remark is captured before editing, because the editor
                    // callback overwrites it.
                    final boolean isOldParagraphEmpty = TextUtils.isEmpty(bean.getRemark());
                    boolean edit = true;
                    // Editing is allowed only for an opened book whose item has a positive
                    // mBookID.
                    if (BookBrowserFragment.this.book == null || BookBrowserFragment.this.book.getBookItem() == null) {
                        edit = false;
                    } else if (BookBrowserFragment.this.book.getBookItem().mBookID <= 0) {
                        edit = false;
                    }
                    Bundle bundle = ActionPanel.createBundle(bean.getSummary(), bean.getRemark(), true, edit);
                    BookBrowserFragment.this.saveIdeaBundle(bundle);
                    BookBrowserFragment.this.ideaDialog = new ActionPanel(BookBrowserFragment.this.getActivity(), new ActionPanel.IdeaEditListener() {
                        @Override
                        public void onIdeaEdited(String remark, String summary, boolean noteType) {
                            // Commits when the new remark is empty, differs from the stored one,
                            // or the private flag changed. A non-empty, unchanged remark with the
                            // same type is a no-op.
                            if (TextUtils.isEmpty(remark) || !remark.equals(bean.getRemark())
                                    || bean.isPrivate() != noteType) {
                                ((LocalIdeaBean) bean).summary = summary;
                                ((LocalIdeaBean) bean).style = System.currentTimeMillis();
                                boolean isEmptyReplace = TextUtils.isEmpty(remark);
                                // noteType is stored as 1 for true and 2 for false. Percent ideas
                                // are written through IdeaStore, and the others through
                                // book.updateIdeaRemark.
                                if (bean.isPercent()) {
                                    ((PercentIdeaBean) bean).noteType = noteType ? 1 : 2;
                                    ((PercentIdeaBean) bean).style = System.currentTimeMillis();
                                    ((PercentIdeaBean) bean).remark = remark;
                                    IdeaStore.getInstance().updatePercentIdea((PercentIdeaBean) bean);
                                } else {
                                    ((BookHighLight) bean).mIdea.noteType = noteType ? 1 : 2;
                                    BookBrowserFragment.this.book.updateIdeaRemark((LocalIdeaBean) bean, remark);
                                }
                                // Highlights are also updated in ideaManager, whichever store
                                // saved the remark.
                                if (bean instanceof BookHighLight) {
                                    BookBrowserFragment.this.ideaManager.updateHighLight((BookHighLight) bean);
                                }
                                // A save with noteType true re-applies the layout config and
                                // refreshes the ideas, then returns before any sync call or
                                // setIdeaContent.
                                if (!wasPrivated && noteType) {
                                    BookBrowserFragment.this.layoutCore.applyConfigChange();
                                    BookBrowserFragment.this.refreshBook();
                                    return;
                                }
                                if (!noteType) {
                                    // Parsed as (isOldParagraphEmpty && !isEmptyReplace) ||
                                    // !wasPrivated. With wasPrivated false this is always true, so
                                    // syncIdea below receives false.
                                    boolean isNewIdea = isOldParagraphEmpty && !isEmptyReplace || !wasPrivated;
                                    BookBrowserFragment.this.ideaManager.syncIdea((LocalIdeaBean) bean, !isNewIdea, null);
                                    if (bean instanceof PercentIdeaBean && !wasPrivated) {
                                        BookBrowserFragment.this.ideaManager.syncPercentIdea((PercentIdeaBean) bean, 1);
                                    }
                                } else {
                                    BookBrowserFragment.this.ideaManager.syncIdea((LocalIdeaBean) bean, true, null);
                                    if (!isEmptyReplace) {
                                        BookBrowserFragment.this.ideaManager.syncIdeaRemark((LocalIdeaBean) bean, false);
                                    }
                                    if (bean instanceof PercentIdeaBean) {
                                        BookBrowserFragment.this.ideaManager.syncPercentIdea((PercentIdeaBean) bean, 2);
                                    }
                                }
                                BookBrowserFragment.this.refreshBook();
                                BookBrowserFragment.this.setIdeaContent(remark, summary, noteType);
                            }
                        }
                    }, bundle);
                    BookBrowserFragment.this.ideaDialog.show();
                    BookBrowserFragment.this.mControl.dissmiss(900000002);
                } else {
                    Intent intent = new Intent(BookBrowserFragment.this.getActivity(), ActivityOnline.class);
                    String unique;
                    String id;
                    String url;
                    // Another user's idea formats id, cycle id, book id and unique into its URL.
                    // An own idea formats book id and unique. In both cases unique is URL-encoded
                    // as UTF-8.
                    if (bean.isOrthersIdea()) {
                        try {
                            id = bean.getId();
                            unique = URLEncoder.encode(bean.getUnique(), "utf-8");
                            url = String.format(URL.URL_IDEA_OTHER_DETAIL + "&key=" + "BIDEA" + id, new Object[]{id, bean.getCycleId(), String.valueOf(BookBrowserFragment.this.book.getBookItem().mBookID), unique});
                            intent.putExtra("url", URL.appendURLParam(url));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            id = String.valueOf(BookBrowserFragment.this.book.getBookItem().mBookID);
                            unique = URLEncoder.encode(bean.getUnique(), "utf-8");
                            url = String.format(URL.URL_IDEA_OWNER_DETAIL + "&key=" + "BIDEA" + id, new Object[]{id, unique});
                            intent.putExtra("url", URL.appendURLParam(url));
                        } catch (UnsupportedEncodingException e2) {
                            e2.printStackTrace();
                        }
                    }
                    // The detail page is opened for result with request code 4099.
                    BookBrowserFragment.this.startActivityForResult(intent, 4099);
                    Util.overridePendingTransition(BookBrowserFragment.this.getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                }
                // Both analytics events are sent for either branch, after the editor or page has
                // been opened.
                ArrayMap<String, String> arrayMap = new ArrayMap();
                arrayMap.put("idear id", bean.getId());
                arrayMap.put("pca", "readingMenu");
                BEvent.event("contEntra_user", arrayMap);
                ArrayMap<String, String> map = new ArrayMap();
                map.put("page_type", "reading");
                map.put("page_name", "书籍阅读页");
                // This reads book.getBookItem() with no null check, unlike the guard used for the
                // edit flag.
                map.put("page_key", String.valueOf(BookBrowserFragment.this.book.getBookItem().mBookID));
                map.put("cli_res_type", "note");
                map.put("cli_res_name", "想法");
                map.put("block_type", "window");
                map.put("block_name", "想法弹窗");
                map.put("cli_res_pos", String.valueOf(index));
                map.put("cli_res_id", bean.getId());
                BEvent.clickEvent(map, true, null);
            }
        }

        @Override
        public long getItemId(int position) {
            // Item ids equal positions, so they are only stable while the list order is unchanged.
            return (long) position;
        }
    }

    private class IdeaFooterController implements IdeaManager.IdeaLoadListener {
        private IdeaListCallback mCallback;
        private boolean mIsOwnerList;
        private WeakReference<View> footerRef;
        private WeakReference<ListView> listViewRef;
        private WeakReference<Resources> resourcesRef;
        private WeakReference<TextView> tipViewRef;

        public void setCallback(IdeaListCallback callback) {
            this.mCallback = callback;
        }

        public IdeaFooterController(ListView listView, TextView tipView, Resources resources, View footer,
                                    boolean isOwnerList) {
            // Weak references keep a pending load from holding the list, tip and footer views
            // alive.
            this.listViewRef = new WeakReference(listView);
            this.tipViewRef = new WeakReference(tipView);
            this.resourcesRef = new WeakReference(resources);
            this.footerRef = new WeakReference(footer);
            this.mIsOwnerList = isOwnerList;
        }

        @Override
        public void onIdeaLoaded(boolean isSuccess, ArrayList<IdeaBean> resultList, int page, int pageSize, boolean isLastPage) {
            // If any of the list, tip view or resources has been collected, the result is dropped
            // and nothing is touched.
            if (this.listViewRef != null) {
                if (!(this.listViewRef.get() == null || this.tipViewRef == null || this.tipViewRef.get() == null)) {
                    if (this.resourcesRef != null) {
                        if (this.resourcesRef.get() != null) {
                            if (isSuccess) {
                                IdeaListAdapter adapter = BookBrowserFragment.this.getIdeaAdapter((ListView) this.listViewRef.get(), this.mIsOwnerList);
                                if (!(adapter == null || resultList == null || resultList.size() <= 0)) {
                                    // Read before updateIdeaList, so onIdeasReady fires only when
                                    // page 1 lands in an adapter that was empty.
                                    boolean coverable = adapter.getCount() == 0;
                                    adapter.updateIdeaList(resultList, page);
                                    if (coverable && page == 1) {
                                        // mCallback is used without a null check, so setCallback
                                        // must run before a first page with results arrives.
                                        this.mCallback.onIdeasReady(this.listViewRef.get(), resultList);
                                    }
                                }
                                // The loading footer is added only after the first page, and only
                                // when more pages follow.
                                if (!isLastPage && page == 1) {
                                    BookBrowserFragment.this.showFooterLoading(this.listViewRef.get(), this.footerRef.get());
                                }
                                // After the last page, further loading stops and the scroll
                                // listener that triggers it is removed.
                                if (isLastPage) {
                                    BookBrowserFragment.this.ideaLoadStopped = true;
                                    ((ListView) this.listViewRef.get()).setOnScrollListener(null);
                                    // Lists of 15 or more keep the footer, showing the end-of-list
                                    // text. Shorter lists drop the footer entirely.
                                    if (adapter.getCount() >= 15) {
                                        BookBrowserFragment.this.showFooterError(this.listViewRef.get(), (View) this.footerRef.get(), APP.getResources().getString(R.string.idea_loading_end));
                                    } else if (((ListView) this.listViewRef.get()).getFooterViewsCount() > 0) {
                                        try {
                                            ((ListView) this.listViewRef.get()).removeFooterView((View) this.footerRef.get());
                                        } catch (Throwable th) {
                                            // If removing the footer throws, hiding it with GONE
                                            // gives the same visible result.
                                            if (this.footerRef.get() != null) {
                                                ((View) this.footerRef.get()).setVisibility(View.GONE);
                                            }
                                        }
                                    }
                                } else {
                                    BookBrowserFragment.this.ideaLoadStopped = false;
                                }
                                // The empty-state tip appears only when page 1 returned nothing
                                // and the adapter is still empty. The list is made INVISIBLE, so
                                // it keeps its space.
                                if ((resultList == null || resultList.size() == 0) && page <= 1 && adapter.getCount() == 0) {
                                    ((ListView) this.listViewRef.get()).setVisibility(View.INVISIBLE);
                                    ((TextView) this.tipViewRef.get()).setText(((Resources) this.resourcesRef.get()).getString(R.string.idea_delete_all));
                                } else {
                                    ((TextView) this.tipViewRef.get()).setText("");
                                }
                                ((TextView) this.tipViewRef.get()).setEnabled(false);
                                return;
                            }
                            // Any failed page stops loading. The footer, if attached, becomes a
                            // retry control bound to the same callback.
                            BookBrowserFragment.this.ideaLoadStopped = true;
                            if (((ListView) this.listViewRef.get()).getFooterViewsCount() > 0) {
                                BookBrowserFragment.this.setFooterRetry((ListView) this.listViewRef.get(), (View) this.footerRef.get(), this.mCallback);
                            }
                            // The error tip is shown and enabled only when page 1 failed and
                            // nothing is listed yet. Failures on later pages leave the tip alone.
                            if (page <= 1) {
                                // Items already shown from earlier data suppress the error tip.
                                if (((ListView) this.listViewRef.get()).getAdapter().getCount() > 0) {
                                    ((TextView) this.tipViewRef.get()).setEnabled(false);
                                    ((TextView) this.tipViewRef.get()).setText("");
                                    return;
                                }
                                ((TextView) this.tipViewRef.get()).setEnabled(true);
                                ((TextView) this.tipViewRef.get()).setText(((Resources) this.resourcesRef.get()).getString(R.string.idea_loading_error));
                                return;
                            }
                            return;
                        }
                    }
                }
            }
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

    public static boolean sIsActive;
    private static long sLastPageTurnTime = -1L;
    public static boolean sNeedReload;

    /** 词典数据库存放目录名 */
    public static final String DICT_DIR = "dict";

    /** 词典数据库文件名 */
    public static final String DICT_FILE_NAME = "dict.utf8.xdb";

    private static int sDefaultFlag = -1;

    private static int sPendingAction;

    private static int sReadMode = 1;

    private BookHighLight bookHighLight;
    private long bookLoadTime;
    private boolean isPaused;
    private boolean isResumed;
    private String bookFileName;
    private String bookName;
    private String bookId;
    private boolean isMenuOpen;
    private boolean isLoaded;
    private boolean hasRelation;
    private boolean isSearching;
    private boolean ideaGuideShown;
    private boolean ideaGuideShownBefore;
    private boolean isFullscreen;
    private HighLighter highLighter;
    private Searcher searcher;
    private TtsController ttsController;
    private CloudReadProgress cloudBook;
    private SystemBarTintManager systemBarTintManager;
    private GalleryManager galleryManager;
    private boolean hasFeeUrl;
    private int bookPosition;
    private int chapterIndex;
    private ReadMenu_Bar readMenuBar;
    private AbsWindow popupWindow;
    private boolean isMenuShowing;
    private int menuHeight;
    private IdeaManager ideaManager;
    private boolean isIdeaLoading;
    private IdeaPresenter ideaPresenter;
    private Relation relation;
    private IdeaChangeListener ideaCallback;
    private ReadPageHelper readPageHelper;
    private LinkClickHandler buyHelper;
    private boolean hasNewChapters;
    private CountDownTimer countDownTimer;
    private View.OnKeyListener keyListener;
    private JNIDividePageCallback dividePageCallback;
    private JNINavigationCallback navigationCallback;
    private BroadcastReceiver receiver;
    private GestureDetector gestureDetector;
    private PageTurnHelper pageTurnHelper;
    private MenuHandler menuHandler;
    private KeyHandler keyHandler;
    private ViewHighLight highLightView;
    private NightShadowBookBrowserFrameLayout nightShadowLayout;
    private ReaderController readerController;
    private LayoutInflater layoutInflater;
    private String currentThemeId;
    private String orderSource;
    private WindowBase activeWindow;
    private WindowCustomBackgroundTheme customThemeWindow;
    private AbsWindow autoScrollWindow;
    private ReadProgressHelper readProgressHelper;
    private GuideView guideHelper;
    private String feeUrl;
    public boolean isAutoScroll;
    private FrameLayout mAdContainer;
    private IAdView adView2;
    private FrameLayout rootLayout;
    private InsertPageAdContainerFrameLayout insertAdContainer;
    private RectF highlightRect;
    private boolean isHighlightOn;
    private FeeInfo feeInfo;
    private boolean isCached;
    private BookMarkStore bookMarkStore;
    private CallbackCenter.Listener centerListener;
    private Dialog dialog;
    private boolean isBatchOrderPending;
    private boolean isBrightnessBarShow;
    private boolean drmTimeStampOk;
    private String bookKey;
    private boolean mIsExperience;
    private CommonWindow cityWindow;
    private WindowWebView cityWebView;
    private boolean isBookReady;
    private int bookPrice;
    private boolean isChapterLoading;
    private boolean isClosing;
    private boolean isChapterChanged;
    private boolean isPageChanged;
    private PluginManager2 dictPlugin;
    private DictPlugin pluginHelper;
    private boolean isRestored;
    private float brightness;
    private int downloadRetryCount;
    private Activity_BookBrowser_TXT txtActivity;
    private WindowControl mControl;
    private View rootView;
    private boolean isImageShareOpen;
    private AbsWindow searchWindow;
    private AbsWindow brightnessWindow;
    private AbsWindow annotationWindow;
    private BookTaskManager readTask;
    private BookTaskManager ttsTask;
    private AdProxy adProxy;
    private IAdView adView;
    private boolean isAudioPrepared;
    private boolean isAudioStarted;
    private BookBrowserAudioLayout audioLayout;
    private ValueAnimator animator;
    private boolean isAudioLayoutShown;
    private boolean isVoiceEntered;
    private BookBrowserAudioBean audioBean;

    /**
     * 阅读页面排版核心库
     */
    public LayoutCore layoutCore;

    public ConfigChanger configChanger;

    /**
     * 阅读页面管理类
     */
    public BookView bookView;

    public ReadBook book;

    /**
     * 书籍路径
     */
    public String bookPath;

    private boolean isLongPress;
    private long drmStartTime;
    private long mStartTime;
    private boolean isOpened;
    private boolean isFinishedFlag;
    private int adCounter;
    private float brightnessValue;
    private boolean isDragging;
    private boolean isScrolling;
    private Rect visibleRect;
    private int lastChapterIndex = -1;
    private int lastPageIndex = -1;
    private Time time = new Time();
    private boolean isBrightnessChanged = false;
    private MotionEvent mMoveEvent = null;
    public MotionEvent lastMotionEvent = null;
    private MotionEvent mLastTouchEvent = null;
    private boolean isFirstOpen = true;
    private boolean isReopen = false;
    private OpenErrorInfo mOpenErrorInfo = new OpenErrorInfo();
    private boolean feeUrlEnabled = true;
    private boolean isPageLoaded = false;
    public String bookType = "";
    private ArrayMap<String, String> bookMetaMap = new ArrayMap<String, String>();
    private boolean isAudioAnimating = false;
    private int ideaPageIndex = 1;
    private int currentIdeaId = -1;
    private int chapterIndexCache = -1;
    private boolean isChapterEnd = false;
    private boolean autoPlayNext = false;
    private int lastDownloadIndex = -1;
    private int[] insetPadding = new int[]{0, 0, 0, 0};
    private int paddingPx = Util.dipToPixel2(6);
    private boolean isInsertAdShowing = false;
    private boolean isAdEnabled = true;
    private int downloadChapId = -1;
    private int bookEffectMode = sDefaultFlag;
    private int lastSizeCode = -999;
    private int displayTopInset = 0;
    private boolean isEnabled = true;

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            layoutCore.onRefreshPage(true);
            isFirstPage = false;
        }
    };

    boolean isFirstPage = false;

    private Runnable openImageRunnable = new Runnable() {
        @Override
        public void run() {
            fixStatusBarForSdk18();
            Intent i = new Intent(getActivity(), ActivityLocalImage.class);
            i.putExtra("BookPath", "");
            BookBrowserFragment.this.startActivityForResult(i, 9);
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        }
    };

    private JsCallback feeUrlCallback = new JsCallback() {
        @Override
        public void onCall(String jsonString) {
            try {
                JSONObject moduleObj = new JSONObject(jsonString);
                feeUrl = moduleObj.optString("url", "");

                if (TextUtils.isEmpty(feeUrl)) {
                    feeUrlEnabled = false;
                    hasFeeUrl = false;
                } else {
                    hasFeeUrl = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private WindowEventListener cityWindowCallback = new WindowEventListener() {
        @Override
        public void onEvent(int state) {
            if (cityWindow == null)
                return;
            switch (state) {
                case 1:
                    cityWindow.setVisibility(View.VISIBLE);
                    cityWindow.setShowTitleBar(true);
                    cityWindow.setMaskArea(cityWebView.getTop());
                    break;
                case 2:
                    if (cityWindow.isFloating()) {
                        cityWindow.setBackgroundColor(APP.getResources().getColor(R.color.search_harf_transparent_bg));
                    }
                    break;
                case 3:
                    if (cityWindow != null) {
                        if (cityWindow.isFloating()) {
                            cityWindow.setBackgroundColor(APP.getResources().getColor(R.color.transparent));
                        }
                    }
                    break;
                case 4:
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            removeCommonWindow();
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    private WindowCallback cityJsBridge = new WindowCallback() {
        @Override
        public void onCloseRequest(String jsonString) {
            if (APP.getCurrActivity() == null)
                return;

            APP.getCurrActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (cityWindow == null || cityWebView == null) {
                        return;
                    }

                    try {
                        JSONObject moduleObj = new JSONObject(jsonString);
                        String callback = moduleObj.optString(ExtraKeys.KEY_CALLBACK, null);
                        String data = moduleObj.optString(ExtraKeys.KEY_DATA, "");
                        String beforeClose = moduleObj.optString(ExtraKeys.KEY_BEFORE_CLOSE, "");
                        String location = moduleObj.optString(ExtraKeys.KEY_LOCATION, "");
                        // 优先去beforeClose;
                        if (!StringUtils.isEmpty(beforeClose) && !StringUtils.isEmpty(data)) {
                            cityWebView.loadUrl("javascript:" + beforeClose + "(" + data + ")");
                        } else if (!StringUtils.isEmpty(beforeClose)) {
                            cityWebView.loadUrl("javascript:" + beforeClose + "()");
                        }

                        // 关闭
                        BookCityWindowHelper.getInstance().close(4, cityWindow);
                        if (!StringUtils.isEmpty(location)) {
                            cityWebView.loadUrl(location);
                        } else if (!StringUtils.isEmpty(callback) && !StringUtils.isEmpty(data)) {
                            cityWebView.loadUrl("javascript:" + callback + "(" + data + ")");
                        } else if (!StringUtils.isEmpty(callback)) {
                            cityWebView.loadUrl("javascript:" + callback + "()");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    private WebViewCallback cityWebCallback = new WebViewCallback() {
        @Override
        public void onWebEvent(WindowWebView webView, int state, final Object object) {
            if (state == 2) {
                // webview title 处理
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (cityWindow != null) {
                            cityWindow.setShowTitle(true, (String) object);
                        }
                    }
                });
            }
        }
    };

    private RelationHelper.RelationListener relationListener = new RelationHelper.RelationListener() {
        @Override
        public void onRelation(Relation relation) {
            BookBrowserFragment.this.relation = relation;
            hasRelation = true;
        }
    };

    private ActionObservable.ActionReceiver ideaReceiver = new ActionObservable.ActionReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle extras = intent == null ? null : intent.getExtras();
            if (extras == null)
                return;

            final int bookIdNum = extras.getInt("bookid");

            if (bookIdNum == book.getBookItem().mBookID) {
                ideaReceiver.abortBroadcastImp();
                final String uniqueCheck = extras.getString("uniquechek");
                final boolean isHighlight = extras.getBoolean("type");

                getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        LocalIdeaBean deleteBean;
                        if (isHighlight) {
                            deleteBean = DBAdapter.getInstance().queryHighLightByUnique(bookIdNum, uniqueCheck);
                        } else {
                            deleteBean = IdeaStore.getInstance().query(uniqueCheck);
                        }
                        book.removeIdea(deleteBean);
                        refreshBook();
                    }
                });
            }

        }
    };

    private boolean isDestroyed = false;
    public static boolean isDebugMode = false;

	/**
	 * Global flag shared by every instance. Set to true whenever reading settings come back from
	 * the config screens (request codes 17, 18 and 9).
	 */
	public static boolean sNightMode;

    /**
     * Has no initializer, so it is 0, which keeps it distinct from AD_STATE_SHOWN (1).
     */
    private static int AD_STATE_HIDDEN;
    private static int AD_STATE_SHOWN = 1;
    private static int AD_STATE_INITIAL = -1;
        private boolean bookOpened;// 是否已经打开书籍
    private String backUpPath;
    private boolean pendingLayout;
    private boolean pendingReopen;
    private boolean pendingRelocate;
    private boolean pendingReload;
    private boolean pendingRepaint;
    private boolean pendingRestore;
    private boolean menuShowPending;
    private ActionPanel ideaDialog;
    private BookPageHelper bookPageHelper;
    private ReadViewHelper readViewHelper;
    private boolean contentReady;
    private AbsWindow currentWindow;
    private PageController mReadPageHelper;
    private GuideWindow guideWindow;
    private boolean bookOpened2;
    private String mOrderSource;
    private boolean restartPending;
    private long readDuration;
    private boolean pendingExit;
    private boolean chapterFeePending = false;
    private int resumeIndex = -1;
    private int selectedIndex = -1;
    private int readEndAdState = BookBrowserFragment.AD_STATE_INITIAL;
	private String adUrl;
	private BookPageHelper downloadView;
	private boolean mNoCloseResult, mNoShelfPrompt, mOpenFailed;
	private boolean mPendingState, mNeedReadPreview;
	private boolean mCanReadPreview = true;
	private ImagePreviewWindow imageViewer;
	private WindowCustomBackgroundTheme themeWindow;
	private boolean isFinishOnCancel;

	// 保存当前章节索引，因为可能根据该值播放
	private int playNextIndex = -1;
	private KeyHandler bookPresenterHelper;
	private MenuHandler lifecycleHelper;
	private AdInfo mAdInfo;
	private boolean mPrepared;
	private boolean mResumed;
	private boolean mLayoutDone = false;
	private int mDefaultSpacing = Util.dipToPixel2(6);
	boolean mRestored = false;
    private String mBookId;
    private boolean isIdeaDirty;
    private CloudSyncData cloudSyncData;
    private SystemBarTintManager tintManager;
    private boolean isImmersive;
    private ReadUiHelper uiHelper;
    private ViewHighLight view;
    private AdController configListener;
    private String openSource;
    private WindowCustomBackgroundTheme windowCustomBackgroundTheme;
    private AbsWindow recordWindow;
    private RectF mHighLineRect;
    private boolean needReloadOnOpen;
    private int needDownChapCount;
    private boolean syncPrompted;
    private boolean adInitialized;
    private long resumeTime;
    private long pauseTime;
    private int loadingChapId;
    private boolean navigationHidden;
    private boolean fullScreen;
    private Rect rect;

    /**
     * -1 means the view has not been measured yet; case 90066 falls back to the display size while
     * viewWidth or viewHeight is zero or less.
     */
    private int viewWidth = -1;
    private int viewHeight = -1;
    private boolean isDrmBook = false;
    private int lastChapIndex = -1;
    private boolean orderRequested = false;
    private int tokenChapIndex = -1;
    private int edgePadding = Util.dipToPixel2(6);
    private static final int DEFAULT_LAYOUT_MODE = 0;
    private int layoutMode = BookBrowserFragment.DEFAULT_LAYOUT_MODE;
    boolean isRecycled = false;
    public static boolean sIsOpen;

    // when set, the next drawn frame re-applies the read config to the layout core
    public static boolean sConfigChanged;

    /**
     * -1 means no surface size has been reported yet. applyReadConfig then falls back to the
     * display size when placing the idea popup.
     */
    private int surfaceWidth = -1;
    private int surfaceHeight = -1;
    private boolean needReload;
    private boolean galleryTouching = false;
    private boolean pendingFlag;

    /**
     * Runs on the fragment handler. isRefreshPending is cleared only after the refresh, so
     * requests made in between are dropped rather than queued.
     */
    private Runnable refreshPageRunnable = new Runnable() {
        @Override
        public void run() {
            layoutCore.onRefreshPage(true);
            isRefreshPending = false;
        }
    };
    boolean isRefreshPending = false;
    private int pageIndex;
    private boolean isLayoutDone;
    private boolean pushTipEnabled = true;
    private boolean menuOpenPending = false;
    private boolean isReadyToShow;
    private boolean speechReleased;
    private boolean audioExposed;
    private boolean addedToShelf;
    private BookBrowserHelper browserHelper;
    private boolean isNightTheme, pushTipIgnored;
    private boolean mUpdateNotifyOn;
    private boolean mNightMode;
    private AdController adController;
    private ExtensionController extensionController;
    private int lastIndex = -1;
    private boolean flagN;
    private boolean flagP;
    private boolean flagO;
    private boolean flagM;
    private boolean flagAq = true;
    private boolean flagU;
    private boolean isBookLoadSuccess, isFirstLoad = true, isVerticalLayout, hasPendingUpdate;
    private BrowserDelegate browserDelegate;
        private boolean hasTingRelation;
        private boolean isReady;
        private int brightnessLevel;
        private int pendingIndex = -1;
	private boolean needRefresh;
        boolean isHandled = false;
    private int windowInfoWidth = -1;
    private int windowInfoHeight = -1;
    private boolean bookCloseTriggered = false;
    private boolean isChangeBook;
    private boolean brightnessInited;
    private boolean autoScrollStarted;
    public boolean showBuyWindow;
    private boolean serialCatalogAdded;
    private String extraInfo;
	private boolean isDataLoaded;
	private String tailAdId;
	private boolean isIdeaShown;
	private MagazineHelper magazineHelper;
	private LinkClickHandler linkHandler;
	private boolean hasMagazineRecord;
	private TextPopup textPopup;
	private LinkPopupWindow linkPopup;
	private PageController pageController;
	private boolean isOpenFinished;
	private boolean isWaitingChapter;
	private boolean isOpenCanceled;
	private int scrollChapterIndex;
	private boolean readFeePageSwitch = true;
	boolean isLoadingShown = false;
    public static final String DICT = "dict";
    private static int sOpenTimes;
    private boolean isDrmAuthorized;
    private int lastDrmChapterId;
    private OpenErrorInfo openErrorInfo = new OpenErrorInfo();
    private boolean isShareBookDeleted;
    private int pendingChapNum;
	private int bottomOffset;
	private boolean menuOpened;
	private boolean firstShow = true;
	private boolean bookClosed = false;
	private boolean fontSwitched = false;
	private boolean adShown = false;
	private boolean isPageIdeaWindowShown;
	private boolean uiStateFlag;
	public static boolean sNeedRefresh;
	private 	boolean 				ideaListShown = false;
	private 	boolean 				pendingRefresh;
    private AbsWindow menuWindow;
    private boolean menuWindowShown;
    private boolean timersSuspended;

    // //////////////////////////////////////////////////////
    private boolean isExcerpt = true;
    private PluginManager2 pluginManager;
    private boolean layoutReady;
    private int pendingChapter;
    private boolean hasPendingChapter;
    private boolean restorePending;
    private boolean keepScreenOn;
    private boolean fontSwitchPending;
    private boolean isExiting = false;
    public boolean isActive;
    private boolean tipShown;
    private boolean cloudProgressHandled;
    private boolean layoutPending;
    private int smallPadding = Util.dipToPixel2(6);
    public boolean isBookLoaded;
    private FeeInfo mFeeInfo;
    private boolean epubReady;
    private boolean progressSynced;
    private boolean isGuideShown;
    private AbsWindow settingWindow;
    private BookTaskManager preloadTask;
    private boolean isWindowFocused;
    private boolean isReloading;
    private boolean isFullScreen = false;
    private boolean feeHtmlForAllChapters = true;
    private static int sBookOpenCount;
    private boolean isToastShowing;
    private DownloadLayout.IDownloadLayoutProgressListener downloadProgressListener;
    private boolean isBookOpened;
    private boolean goToVip;
    private boolean singleButtonDialog;
    private boolean isStarted;
    private boolean isShowing;
    private int highlightStart = -1;
    private int highlightEnd = -1;
    private boolean isBuyingBook = false;
    private boolean deleteDialogShown = false;
    private static int sAdState = 1;
    private boolean mPendingFlag;
    private boolean mOptionFlag;
    private int mMarkIndex = -1;
    private int mLastIndex = -1;
    public static boolean sKeepState;
    public static boolean sFlag;
    public static boolean sStatus;
    public static final String DICT_FILE = "dict.utf8.xdb";
    private static int sCount;
    private boolean started;
    private boolean loaded;
    private boolean paused;
    public boolean flag;
    private InsertPageAdContainerFrameLayout insertPageAdContainer;
    private RectF adRect;
    private boolean insertAdVisible;
    private PageAdInfo pageAdInfo;
    private boolean audioCheckPosted;
    private boolean audioInfoRequested;
    private boolean hasAudioInfo;
    public String currentPath;
    private boolean opened;
    private long lastTime;
    private Rect viewRect;
    public MotionEvent lastEvent = null;
    public String lastText = "";
    private int[] insets = {0, 0, 0, 0};
    private int currentMode = BookBrowserFragment.sDefaultFlag;
    private int offset = 0;
    private boolean insertAdEnabled = true;
    boolean handled = false;
    private boolean ideaLoadStopped = false;

    public BookBrowserFragment() {
        setPresenter(new BookBrowserPresenter(this));
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater layoutInflater, android.view.ViewGroup viewGroup, android.os.Bundle savedInstance) {
        txtActivity = (Activity_BookBrowser_TXT) getActivity();
        mControl = ((ActivityBase) getActivity()).getWindowControl();
        isFinishedFlag = false;
        isAutoScroll = false;

        isRestored = false;
        downloadRetryCount = 0;
        DebugLogger.getInstance().reset();
        FeeChecker.getInstance().setChecked(false);

        if (book == null) {

            Bundle bundle = getArguments();

            bookPath = bundle.getString(Activity_BookBrowser_TXT.EXTRA_BOOK_PATH);

            bookId = bundle.getString(Activity_BookBrowser_TXT.EXTRA_BOOK_ID, "");

            int position = bundle.getInt(Activity_BookBrowser_TXT.EXTRA_POSITION, -1);
            boolean hasmark = bundle.getBoolean(Activity_BookBrowser_TXT.EXTRA_HAS_MARK, false);
            boolean isHide = bundle.getBoolean(Activity_BookBrowser_TXT.EXTRA_HIDE, false);
            isFinishedFlag = bundle.getBoolean(Activity_BookBrowser_TXT.EXTRA_FINISHED, false);
            chapterIndex = bundle.getInt(Activity_BookBrowser_TXT.EXTRA_CHAPTER_INDEX, 0);

            if (bookPath == null || "".equals(bookPath)) {
                Activity_BookBrowser_TXT.isJumpPending = false;
                closeBookWithResult(5);
                getActivity().finish();
                return null;
            }

            book = ReadBook.create(bookPath);

            if (book != null) {

                String nullPosition = core.createPosition(0, 0, false);
                if (TextUtils.isEmpty(book.getPosition()) || book.getPosition().equals(nullPosition)) {
                    if (NetTypeUtil.isConnected()) {
                        String currentPosition = core.createPosition(0, 1, false);
                        if (!TextUtils.isEmpty(currentPosition))
                            book.setPosition(currentPosition);
                    }
                }

                book.setFinished(isFinishedFlag);
                if (book.getBookItem() != null) {
                    if (TextUtils.isEmpty(bookId)) {
                        bookId = String.valueOf(book.getBookItem().mBookID);

                        BookshelfHelper.getInstance().recordOpen(book.getBookItem().mBookID);
                    }
                }
            }
            if (book != null && position >= 0) {
                if (!hasmark && Activity_BookBrowser_TXT.isJumpPending) {
                    String sPosition = core.createPosition(position, 0, false);
                    if (sPosition != null)
                        book.setPosition(sPosition);
                }
            }

            if (book != null && isHide) {
                book.getBookItem().mShelfHide = true;
            }

            Activity_BookBrowser_TXT.isJumpPending = false;

        }


        PrivilegeManager.resetLayoutModes();
        PrivilegeManager.getInstance().restoreReadSettings();
        txtActivity.setRequestedOrientation(ConfigMgr.getInstance().getReadConfig().mScreenDirection == 0
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        this.rootView = android.view.View.inflate(this.getActivity(), R.layout.browser_txt, null);
        this.nightShadowLayout = (NightShadowBookBrowserFrameLayout) this.rootView.findViewById(R.id.brower_txt_id);

        this.mAdContainer = (FrameLayout) this.rootView.findViewById(R.id.ad_read_end);
        this.rootLayout = (FrameLayout) this.rootView.findViewById(R.id.fl_insert_page);
        this.insertAdContainer = (InsertPageAdContainerFrameLayout) this.rootView.findViewById(R.id.fl_insert_ad_container);
        this.insertAdContainer.setFragment(this);
        ConfigMgr.getInstance().mBakDBBookOpening = false;

        CoreCache.getInstance().setPath("");
        if (checkSdcardBook()) {
            finish();
            return null;
        }

        // 打开书有可能有问题进而会把book变成null，获取书籍参数要先判断book的正确性
        if (book == null) {
            APP.showToast(R.string.tip_openbook_fail);
            closeBookWithResult(4);
            finish();
            return null;
        }

        // 根据书籍信息删除推荐列表数据
        FileDownloadManager.getInstance().removeRecommedDb(bookPath, book.getBookItem().mType, getBookIdNumber());

        String position = book.getPosition();

        int chapterIndex = StringUtils.isEmpty(position) ? 0 : core.getPositionChapIndex(position);

        bookType = BookTypeHelper.getTypeName(book.getBookItem().mType);
        mPresenter.trackBookClick(book.getBookItem(), chapterIndex, bookType);

        hasNewChapters = book.getBookItem().mNewChapCount > 0;
        this.layoutInflater = (LayoutInflater) this.getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        isOpened = false;

        linkHandler = buyHelper = new LinkClickHandler();
        buyHelper.setBook(book);

        ttsController = new TtsController(APP.getAppContext(), layoutCore, book);

        initTimers();

        OnlineBookManager.getInstance().setCurrentBook(book.getBookItem().mID);

        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && !TextUtils.isEmpty(android.os.Build.BRAND)) {
            if ("Meizu".equalsIgnoreCase(android.os.Build.BRAND)) {
                this.nightShadowLayout.setSystemUiVisibility(2);
            }
        }


        WindowUIChapList.gTabIndex = WindowUIChapList.CHAPTER_INDEX;
        WindowUIChapList.gMarkLastIndex = 0;
        WindowUIChapList.gMarkLastOffset = 0;

        WindowUIChapList.gNotesLastIndex = 0;
        WindowUIChapList.gNotesLastOffset = 0;
        WindowReadFont.gLastItemIndex = 0;

        GlobalObserver.getInstance().registerEpubFontSwitchObserver(this);

        ideaCallback = new IdeaChangeListener(this);
        ideaManager = new IdeaManager(book.getBookItem());
        book.setIdeaManager(new WeakReference<IdeaManager>(ideaManager));
        IntentFilter filter = new IntentFilter("action_delete_idea");
        ActionManager.registerBroadcastReceiver(ideaReceiver, filter);

        ideaGuideShown = SPHelperTemp.getInstance().getBoolean("guide_idea_circel_communication", false);
        ideaGuideShownBefore = ideaGuideShown;

        readTask = BookTaskManager.getInstance().obtain("read");
        ttsTask = BookTaskManager.getInstance().obtain("TTS");

        isAudioLayoutShown = false;
        isVoiceEntered = false;
        createAudioLayout();
        isAudioStarted = false;

        bookMarkStore = new BookMarkStore();

        loadFeeInfo();

        initAds();

        loadVipInfo();

        return rootView;
    }

    private void loadFeeInfo() {
        final String bookIdString = getBookIdString();
        if (isNonEmptyId(bookIdString)) {
            isCached = bookMarkStore.contains(bookIdString);

            mPresenter.registerListener(bookIdString, new FeeInfoLoader.FeeInfoCallback() {
                @Override
                public void onFeeInfo(FeeInfo info) {
                    feeInfo = info;

                    isCached = info.isAsset;
                    if (isCached) {
                        bookMarkStore.add(bookIdString);
                    } else {
                        initRewardVideo(info);
                    }
                }

                @Override
                public void onFailure() {
                }
            });
        }
    }

    /**
     * Treats null, "" and "0" all as "no id".
     */
    private boolean isNonEmptyId(String id) {
        return !TextUtils.isEmpty(id) && !"0".equals(id);
    }

    /**
     * Falls back to the numeric id of the book item; for example, bookId "0" with mBookID 123
     * gives "123". Requires book to be non-null when the fallback runs.
     */
    private String getBookIdString() {
        String bookId = this.bookId;
        if (!isNonEmptyId(bookId)) {
            bookId = "" + book.getBookItem().mBookID;
        }
        return bookId;
    }

    /**
     * Opens DefaultActivity, with request code 8465 sent to the current activity, only when the
     * popup switch is on, the book qualifies, the reading privilege is missing and the book is not
     * ad-free.
     */
    public void loadVipInfo() {
        if (PopupSwitch.isEnabled()) {
            if (!getBookId2())
                return;
            if (PrivilegeManager.getInstance().isPrivilegeAvailable(false))
                return;
            if (isAdFree())
                return;
            Intent intent = new Intent(getActivity(), DefaultActivity.class);
            intent.putExtra("title", getBookName2());
            APP.getCurrActivity().startActivityForResult(intent, 8465);
            Util.overridePendingTransition(APP.getCurrActivity(), com.vellelor.iReader.dj.zhdu.R.anim.push_bottom_in,
                    com.vellelor.iReader.dj.zhdu.R.anim.options_panel_out);
        }
    }

    /**
     * True only for a positive book id whose item type is 5, 24, 9 or 10.
     */
    public boolean getBookId2() {
        if (book == null || book.getBookItem() == null || book.getBookItem().mBookID <= 0) {
            return false;
        }
        int type = book.getBookItem().mType;
        if (type == 5 || type == 24 || type == 9 || type == 10) {

            return true;
        }
        return false;
    }

    private void initAds() {

        // Cached books get neither the page ad nor the read-end ad.
        if (isCached)
            return;

        if (adProxy == null) {
            adProxy = ProxyFactory.createProxy(AdProxy.class);
            // Without an ad plugin there is no proxy, and no ads are shown.
            if (adProxy == null) {
                return;
            }
        }
        showPageAd();

        showReadEndAd();
    }

    private void showPageAd(){
        // Creates the page ad once; rootLayout is cleared so this ad is its only child.
        if (adView != null) return;
        adView  = adProxy.getAdView(getActivity(), getHandler(), "PAGES");
        if (adView == null) return;
        AdUtil.onThemeChangeAd(adView, ConfigMgr.getInstance().getReadConfig().mRead_Theme.themeName, ConfigMgr.getInstance().getReadConfig().buildRenderConfig());
        rootLayout.removeAllViews();
        rootLayout.addView((View)adView);
        getAdHtmlItem(adView);
    }

    private void showReadEndAd(){
        // Creates the read-end ad once. After it is attached, visibility is set and then the ad is
        // loaded; refreshReadEndAd checks visibility again before loading.
        if (adView2 != null) return;
        adView2 = adProxy.getAdView(getActivity(), getHandler(), "READEND");
        if (adView2 == null) return;
        AdUtil.onThemeChangeAd(adView2, ConfigMgr.getInstance().getReadConfig().mRead_Theme.themeName, ConfigMgr.getInstance().getReadConfig().buildRenderConfig());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mAdContainer.removeAllViews();
        mAdContainer.addView((View) adView2, params);
        getAdHtmlItem(adView2);

        refreshReadEndAdVisibility();
        refreshReadEndAd();

    }

    private void initRewardVideo(FeeInfo feeInfo) {
        AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
        if (adProxy != null) {
            Bundle bundle = new Bundle();
            bundle.putString("transact_command", "init_video");
            // feeInfo must be non-null here; free books use the free reward-video position.
            String rewardVideoPosition = feeInfo.isFree ? "VIDEOFREE" : "VIDEOFEE";
            bundle.putString("reward_video_position",rewardVideoPosition);
            bundle.putString("param_video_bookid", bookId);
            bundle.putInt("param_fee_unit", feeInfo.feeUnit);
            adProxy.transact(bundle, null);
        }
    }

    private void getAdHtmlItem(IAdView view){
        if (view == null) return;
        Bundle bundle = new Bundle();
        bundle.putString("book_id", String.valueOf(getBookIdNumber()));
        bundle.putString("book_name", getBookName2());
        view.setExtras(bundle);
    }

    protected void refreshReadEndAdVisibility() {
        if(AdUtil.isShowAd(adProxy, "READEND") && !isAdFree()) {
            showReadEndAdView();
        }else {
            hideReadEndAdView();
        }
    }

    /**
     * Without fee info, a cached book counts as ad-free; once fee info exists, only isAsset
     * decides.
     */
    public boolean isAdFree() {
        if (feeInfo == null) {
            return isCached;
        }
        return feeInfo.isAsset;
    }

    private void showReadEndAdView() {
        // The state guard skips repeated visibility and size work when the ad is already shown.
        if (readEndAdState == AD_STATE_SHOWN)
            return;

        mAdContainer.setVisibility(View.VISIBLE);
        updateReadEndAdSize(true);
        readEndAdState = AD_STATE_SHOWN;
    }

    private void hideReadEndAdView() {
        if (readEndAdState == AD_STATE_HIDDEN)
            return;

        mAdContainer.setVisibility(View.GONE);
        updateReadEndAdSize(false);
        readEndAdState = AD_STATE_HIDDEN;
    }

    private void updateReadEndAdSize(boolean isShow) {
        // Hiding collapses the container to height 0. A shown ad whose size query returns null
        // also gets height 0, and a result with no height key reads as 0.
        int ad_width = ViewGroup.LayoutParams.MATCH_PARENT;
        int ad_height = 0;
        if (isShow && adView2 != null) {
            Bundle args = new Bundle();
            String adPosition = "READEND";
            args.putString("transact_command", "get_ad_size");
            args.putString("position_id", adPosition);
            Bundle result = adView2.transact(args, null);
            if (result != null) {
                ad_width = result.getInt("command_param_ad_width", ViewGroup.LayoutParams.MATCH_PARENT);
                ad_height = result.getInt("command_param_ad_height");
            }
        }
        setAdViewSize(ad_width, ad_height);
    }

    private void setAdViewSize(int ad_width, int ad_height) {
        // Only a change in height triggers new layout params; a call with the same height and a
        // different width leaves the params as they are.
        if (lastSizeCode != ad_height) {
            lastSizeCode = ad_height;
            ViewGroup.LayoutParams params = mAdContainer.getLayoutParams();
            params.width = ad_width;
            params.height = ad_height;
            mAdContainer.setLayoutParams(params);
        }
    }

    private void refreshReadEndAd() {
        refreshReadEndAdVisibility();
        // The ad loads only when it is visible and the book is not ad-free.
        if (readEndAdState == AD_STATE_SHOWN) { 
            if(adView2 != null && !isAdFree()){
                adView2.loadAd();
            }
        }  

    }

    private void applyAdTheme(final String theme) {
        // configChanger is checked before posting and read again when the Runnable runs.
        if (configChanger ==  null)
            return;
        getHandler().post(new Runnable() {
            public void run() {
                AdUtil.onThemeChangeAd(adView, theme, configChanger.getRenderConfig());
                AdUtil.onThemeChangeAd(adView2, theme, configChanger.getRenderConfig());
                refreshReadEndAd();
            }
        });

    }

    /**
     * Fetches the book's recent discussion count, at most once every 12 hours.
     */
    private void requestCircleInfo() {
        // The key is per book id. 43200000 ms is 12 hours, so a book fetched at time T is not
        // fetched again before T + 12 h.
        final long lastTime = SPHelper.getInstance().getLong("circle_update_time" + book.getBookItem().mBookID,
                0);
        final long now = System.currentTimeMillis();
        if (now - lastTime > 43200000L) {
            HttpChannel c = new HttpChannel();
            c.setOnHttpEventListener(new HttpEventListener2() {

                @Override
                public void onHttpEvent(HttpEvent event, int eventType, Object obj) {
                    // Only event type 5 with a non-null payload is handled. The timestamp is
                    // written before parsing, so a malformed body still suppresses the next
                    // request for 12 hours; failed requests leave it unchanged and are retried on
                    // the next call.
                    if (eventType != 0 && eventType == 5 && obj != null) {
                        SPHelper.getInstance().setLong(
                                "circle_update_time" + book.getBookItem().mBookID, now);
                        String value = (String) obj;
                        try {
                            JSONObject json = new JSONObject(value);
                            int recentCount = json.optInt("recentCount");
                            SPHelper.getInstance().setInt(
                                    "circle_recent_count" + book.getBookItem().mBookID,
                                    recentCount);
                            // The chapter-end reply text is stored only for SerialEpubBook, under
                            // one key shared by all books. It is cleared to null when the array is
                            // missing or empty, or its first item is null.
                            if (book != null && book instanceof SerialEpubBook) {
                                JSONArray arr = json.optJSONArray("chapterDiscussion");
                                if (arr != null && arr.length() > 0) {
                                    JSONObject itemJson = (JSONObject) arr.get(0);
                                    if (itemJson != null) {
                                        String replyText = itemJson.optString("text");
                                        SPHelper.getInstance().setString(
                                                "circle_read_chap_end_text", replyText);
                                    }else{
                                        SPHelper.getInstance().setString(
                                                "circle_read_chap_end_text", null);
                                    }
                                }else{
                                    SPHelper.getInstance().setString(
                                            "circle_read_chap_end_text", null);
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                }

            });
            c.requestUrl(URL.appendURLParam(URL.URL_CIRCLE_RECENT_COUNT + "&bid=" + book.getBookItem().mBookID));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any Throwable while building the book view or highlighter finishes the activity.
        try {
            initBookView();
            initHighLighter();
            openBookIfReady();
        } catch (Throwable e) {
            getActivity().finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isFinishing()) return;
        isPaused = false;
        // Paired with onPause, which adds the uptime elapsed since this point to readDuration.
        mStartTime = SystemClock.uptimeMillis();
        scheduleProgressSave();

        syncReadStatus();

        initDictPlugin();
        
        // When checkSdcardBook returns true, none of the remaining resume work runs.
        if (checkSdcardBook()) {
            return;
        }

        if (OnlineBookManager.getInstance().hasPendingChange()) {
            isFinishedFlag = false;
            // If the book cannot stay open after an online change, its item is reset and the
            // fragment finishes before the pending change is cleared.
            if (!OnlineBookManager.getInstance().canKeepOpen()) {
                ReadBook.resetBookItem(book.getBookItem());
                finish();
                OnlineBookManager.getInstance().clearPendingChange();
                return;
            }
        }

        if (FeeChecker.getInstance().isNeedReload()) {
            book.reloadBook();
            FeeChecker.getInstance().setNeedReload(false);
        }
        // Handles a purchase that completed while the fragment was paused. chapterFeePending
        // chooses between reopening the chapter and finishing the book order, and it is reset at
        // the end of this branch.
        if (FeeChecker.getInstance().isOrderFinished()) {
            isAutoScroll = true;
            if (FeeChecker.getInstance().isAutoOrder() && book.getBookItem() != null) {
                // 增加下载完成后自动订阅后续章节属性
                book.getBookItem().mAutoOrder = 1;
            }
            boolean isGoDown = FeeChecker.getInstance().isDownloadBook();
            String downloadFile = FeeChecker.getInstance().getDownloadFile();
            if (chapterFeePending) {
                FeeChecker.getInstance().finishChapterOrder();
                DebugLogger.getInstance().start();
                DebugLogger.getInstance().log("chapFee,onResume,bookId=" + book.getBookItem().mBookID + ",chapter=-9527");
                openChapter(book.getBookItem().mBookID, -9527);
            } else {
                // 下载书籍状态更新
                if (isGoDown && !(book.getBookItem().mResourceType == 1 && !book.getBookItem().mFile.equals(downloadFile))) {
                    book.getBookItem().mDownStatus = 3;
                    book.getBookItem().mDownUrl = FeeChecker.getInstance().getDownloadUrl();
                }
                FeeChecker.getInstance().finishBookOrder();
            }
            // After a book download, a resource-type-1 book whose file differs from the downloaded
            // one only refreshes its pages. Otherwise the fragment finishes, unless a chapter
            // order was pending.
            if (isGoDown) {
                if (book.getBookItem().mResourceType == 1 && !book.getBookItem().mFile.equals(downloadFile)) {
                    if (bookPageHelper != null) {
                        bookPageHelper.refresh();
                    }
                } else if (!chapterFeePending) {
                    finish();
                    return;
                }
            }
            chapterFeePending = false;
        } else if (DownloadManager.getInstance().hasPendingFinish()) {
            isFinishedFlag = false;
            DownloadManager.getInstance().setPendingFinish(false);
            finish();
            return;
        }
        if (ChapterFeeManager.getInstance().isNeedRefresh()) {
            isAutoScroll = true;            
            ChapterFeeManager.getInstance().setNeedRefresh(false);
        }

        refreshEyeProtect();
        updateSystemBar();
        registerTimeBatteryReceiver();
        startRestTimers();
        bookView.setEnabled(true);

        ExperienceOpenBookManager.getInstance().openBook(book.getBookItem());
        closeNavigationBarIfNoMenu();

        txtActivity.setBrightnessToConfig();

        if (bookPageHelper != null)
            bookPageHelper.refresh();

        if (bookPageHelper != null && bookPageHelper.pageView != null) {
            bookPageHelper.pageView.setEnabled(true);
        }

        // Auto scroll resumes only while window 900000001 is not showing.
        if (layoutCore != null && mControl != null && !mControl.isShowing(900000001)) {
            layoutCore.onResumeAutoScroll();
        }

        // The version check guards the whole nested if below. State 1 is applied only when the
        // book view is shifted vertically and no message 910038 is queued.
        if (Build.VERSION.SDK_INT >= 14)

            if (mReadPageHelper != null && !getHandler().hasMessages(910038)) {
                if (bookView != null && bookView.getTranslationY() != 0) {
                    mReadPageHelper.changeState(1);
                }
            }

        // The read task starts only while TTS is not running. Unlike getBookIdString, only an
        // empty id is replaced here; "0" is kept.
        if (ttsController == null || !ttsController.isRunning()) {
            String bookId = TextUtils.isEmpty(this.bookId) ? String.valueOf(book.getBookItem().mBookID) : this.bookId;
            readTask.setBookId(bookId).setBookType(this.bookType).setBookSrc(book.getBookItem().mBookSrc);
            readTask.start();
        }
        // DRM is resumed once, and the flag and resumeIndex are reset so later resumes skip it.
        if (drmTimeStampOk) {
            resumeDrm();
            drmTimeStampOk = false;
            resumeIndex = -1;
        }
        loadUpdateNotifySetting();
        
        if (ideaDialog != null && ideaDialog.isShowing()) {
            ideaDialog.onResume();
        }

        if (readMenuBar != null && readMenuBar.isShown()) {
            readMenuBar.refreshChapUI();
        }
        
         if (adView2 != null) {
             AdUtil.setLifecycle(adView2, "lifecycle_on_resume");
         }
        refreshReadEndAdVisibility();
    }

    private void loadReadDataIfNeeded(final boolean forReadOnline, final int chapIndex){
        // Only EPUB books with a pending order are handled. The pending flag is cleared before the
        // request, so a repeated call does not order twice.
        if (isEpubBook() && ChapterFeeManager.getInstance().hasPendingOrder()) {
            this.isAutoScroll = true;
            ChapterFeeManager.getInstance().clearPendingOrder();
            APP.showProgressDialog(getActivity(), AppConstants.LOADING_TIP, new ChapterFeeManager.ProgressListener());

            BookshelfDictManager.getInstance().requestOrder(new OrderResultListener(){
                @Override
                public void onResult(OrderResult orderResult, boolean success, Object o) {
                    APP.hideProgressDialog();

                    // On success: a book that is not yet opened reloads its content, online
                    // reading reopens the chapter through DRM, and otherwise the chapter is
                    // reported as downloaded and the fee page is reloaded. On failure, auto scroll
                    // stops and the layout core is told the download failed.
                    if (success) {
                        if (!bookOpened2) {
                            reloadContent();
                        } else if (forReadOnline && book != null && book.getBookItem() != null) {
                            DebugLogger.getInstance().start();
                            DebugLogger.getInstance().log("chapFee,tryStartSerializedEpubOrderTask,bookId=" + book.getBookItem().mBookID + ",chapter=" + chapIndex);
                            openChapterWithDrm(book.getBookItem().mBookID, chapIndex, true);
                        } else {
                            BookBrowserFragment.this.mOrderSource = "tryStartSerializedEpubOrderTask";
                            BookBrowserFragment.this.onChapterDownloaded(getBookIdNumber(), chapIndex, false);
                            reloadFeePage(-1);
                        }
                    } else {
                        layoutCore.onStopAutoScroll();
                        layoutCore.notifyDownLoadChapFinish(false);
                    }
                }
            });
        }
    }

    private void refreshEyeProtect() {

        AbsWindow absWindow = mControl.getMenuWindows();
        if (absWindow != null) {
            // Only WindowMenu_Bar has an eye-protection image to refresh.
            if (absWindow instanceof WindowMenu_Bar) {
                ((WindowMenu_Bar) absWindow).refreshEyeProtectImage();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
        // For example, resuming at uptime 10,000 ms and pausing at 70,000 ms adds 60,000 ms.
        readDuration += SystemClock.uptimeMillis() - mStartTime;
        cancelProgressSave();

        releaseSpeech();
        if (layoutCore != null) {
            layoutCore.onSuspendAutoScroll();
            layoutCore.exitHighlight();
        }

        if (mControl != null) {
            mControl.dissmiss(900000003);
        }

        if (book != null) {
            // Clears any partial page offset so the page is not left mid-turn.
            book.setPageOffset(0.0F, 0.0F);
        }

        unregisterTimeBatteryReceiver();
        stopRestTimers();
        if (ExperienceOpenBookManager.getInstance().isExperiencing()) {
            ExperienceOpenBookManager.getInstance().closeBook(Account.getInstance().getUserName(), book.getBookItem(),mIsExperience);
        }

        if (ttsController != null && ttsController.isInStatus(TTSStatus.Play)) {
            BEvent.event("bkmu1304");
        }

        readTask.pause();
        if (ideaDialog != null && ideaDialog.isShowing()) {
            ideaDialog.onPause();
        }

        if (adView2 != null) {
            AdUtil.setLifecycle(adView2, "lifecycle_on_pause");
        }

        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // onPause only pauses the read task; stopping happens here with argument false.
        readTask.stop(false);
    }

    private void syncReadStatus() {
        if (book == null) {
            return;
        }
        BookItem item = book.getBookItem();
        if (item == null) {
            return;
        }

        // The item's auto-order flag changes only when a saved setting exists for this book;
        // otherwise it keeps its current value.
        if (ReadStatusManager.getInstance().hasAutoOrderSetting(item.mBookID)) {
            item.mAutoOrder = ReadStatusManager.getInstance().isAutoOrder(item.mBookID) ? 1 : 0;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();        
        BookCityWindowHelper.getInstance().setListener((BookCityWindowListener)null);
        ReadStatusManager.getInstance().clear();
        GlobalObserver.getInstance().unRegisterEpubFontSwitchObserver(this);

        if (highLighter != null) {
            highLighter.recycle();
        }
        if (ttsController != null) {
            // TTS is stopped first without recording. It is released and destroyed after the
            // layout core is closed, and only then is its listener cleared.
            ttsController.stop(BID.TTSStopBy.notRecord, true);
        }
        if (layoutCore != null) {
            layoutCore.close();
        }
        if (mControl != null) {
            mControl.clear();
        }
        releaseLifecycle();
        txtActivity.setBrightnessToSystem();

        if (ttsController != null) {
            ttsController.release();
            ttsController.destroy();
            ttsController.setTtsListener((TtsListener) null);
        }
        if (ideaManager != null) {
            ideaManager.unregister(currentIdeaId);
        }
        ideaManager = null;
        ideaCallback = null;
        // 将book容器中的值置空
        if (book != null) {
            book.setFragmentRef((WeakReference)null);
        }
        // An exception from unregistering is ignored so the remaining teardown still runs.
        try {
            ActionManager.unregisterBroadcastReceiver(ideaReceiver);
        } catch (Exception ignore) {
        }

        FeeChecker.getInstance().release();
        if (adView2 != null) {
            adView2.onDestroy();
        }

        if (adView != null) {
            adView.onDestroy();
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any key press restarts the screen-on timer.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            txtActivity.restScreenOn();
        }
        // Back while window 900000000 is showing in immersive mode dismisses that window first and
        // finishes 100 ms later.
        if (event.getAction() == KeyEvent.ACTION_DOWN && mControl.isShowing(900000000) && isImmersive2() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            mControl.dissmiss(900000000);
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 100);
            return true;
        }
        // While the guide window is showing it consumes every key: back dismisses it, and volume
        // keys during TTS and all other keys are swallowed.
        if (guideWindow != null && guideWindow.isShowing()) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                guideWindow.dismiss();
                return true;
            } else if (ttsController.isRunning() && (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)) {
                return true;
            } else if (guideWindow != null && guideWindow.isShowing()) {
                return true;
            }
        }

        if (mControl.dispathKey(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In this voice play state no key is handled here, not even back.
		if (VoiceMediaManager.getInstance().getPlayState() == 3) {
			return false;
		}
		// The order is priority order. Overlays (gallery, image viewer), then the key handler,
		// then the menu handler (only while it is showing), then the book city view each get the
		// first chance to consume the key.
		if (galleryManager != null && galleryManager.onKeyDown(keyCode, event)) {
			return true;
		}
		if (imageViewer != null && imageViewer.onKeyDown(keyCode, event)) {
			return true;
		}
		if (bookPresenterHelper != null && bookPresenterHelper.onKeyDown(keyCode, event)) {
			return true;
		}
		if (lifecycleHelper != null && lifecycleHelper.isShowing() && lifecycleHelper.onKeyDown(keyCode, event)) {
			return true;
		}
		// Back steps through the web view history before the city window itself is closed.
		if (cityWebView != null && cityWebView.canGoBack()) {
			cityWebView.goBack();
			return true;
		} else if (cityWindow !=null && cityWindow.isShown()){
			BookCityWindowHelper.getInstance().close(KeyEvent.KEYCODE_BACK, cityWindow);
			return true;
		}
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && downloadView != null && downloadView.isShowing()) {
			// 如果买页 popupWindow 在显示，那么直接隐藏 popupWindow 即可，不执行接下来的 finish() 逻辑
			downloadView.dismiss();
			return true;
		} else {
			if (keyListener != null) {
				// A key consumed by the reader listener also schedules the audio check.
				boolean flag = keyListener.onKey(null, keyCode, event);
				if (flag == true) {
					schedulePostCheckAudio();
					return flag;
				}
			}
			// Search opens the search window only when no other window is showing. The key is
			// still passed to super afterwards.
			if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH && !mControl.hasShowWindow()) {
				showSearchWindow();
			}
			return super.onKeyDown(keyCode, event);
		}

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if(bookPresenterHelper != null && bookPresenterHelper.onKeyUp(keyCode, event)){
			return true;
		}

		if (keyListener != null) {
			boolean flag = keyListener.onKey(null, keyCode, event);
			if (flag == true) {
				return flag;
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The Y of ACTION_DOWN is kept in brightness, and any touch keeps the screen awake.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			brightness = event.getY();
			txtActivity.restScreenOn();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (mControl == null || !mControl.hasShowMenu()) {
				schedulePostCheckAudio();
			}
		}

		// Lifting the finger while message 8000 is still pending cancels it and resets the
		// highlight.
		if (event.getAction() == MotionEvent.ACTION_UP
			&& getHandler() != null
			&& getHandler().hasMessages(8000)) {
			getHandler().removeMessages(8000);
			resetHighlight();
		}

		// The highlight view only observes the event here. The event always continues to super.
		if (highLightView != null){
			if (highLightView.isShowing()){
				highLightView.onTouchEvent(event);
			}
		}

		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 4096:
			// 0 is Activity.RESULT_CANCELED and -1 is Activity.RESULT_OK.
			if (0 == resultCode) {
				layoutCore.onStopAutoScroll();
				if (mNeedReadPreview && mCanReadPreview) {
					getHandler().sendEmptyMessage(627);
					mNeedReadPreview = false;
				}
				ttsController.stop(BID.TTSStopBy.fee, true);
				if (mControl.isShowing(900000004)) {
					mControl.dissmiss(900000004);
				}
				// When auto-play is pending, this path returns early. That skips the shared reset
				// below (mCanReadPreview stays as it is), the 8449 ad report and
				// updateSystemBar().
				if (autoPlayNext) {
					autoPlayNext = false;
					playNextIndex = -1;
					// An EPUB whose content has already opened stays open. Any other book is
					// closed.
					if (!isEpubBook() || !bookOpened2) {
						finish();
					}
					return;
				}
				if (!bookOpened2) {
					finish();
				}

			} else if (-1 == resultCode) {
				if (data != null && data.getBooleanExtra("downloadWholeBook", false)) {
					requestChapPackDownload();
				}
				if (autoPlayNext && !isEpubBook()) {
					PluginRely.mRefreshBookDetail = true;
				}
				// Runs before autoPlayNext and playNextIndex are reset below, so the pending order
				// still sees them.
				loadReadDataIfNeeded(autoPlayNext, playNextIndex);
				if (data != null && data.getBooleanExtra("from_login", false)) {
					loadFeeInfo();
				}
				if (feeInfo != null) {
					IdeaManager.getInstance().loadIdeas(getBookId3(), getIdeaPresenter());
				}
			}
			autoPlayNext = false;
			playNextIndex = -1;
			mCanReadPreview = true;
			break;
		case 28672:
			if (-1 == resultCode) {
				if (ideaDialog != null && ideaDialog.isShowing() && ideaDialog.needRefresh) {
					ideaDialog.refresh();
				}
			}
			break;
		case 17:
		case 18:
			applyReadConfig();
			closeNavigationBarIfNoMenu();
			initTouchListener();
			isDebugMode = true;
			bookView.requestRender();
			bookView.requestLayout();
			break;
		// Unlike 17/18, this also re-applies the custom theme and syncs its selection into the
		// font window (900000001).
		case 9:
			applyReadConfig();
			initTouchListener();
			isDebugMode = true;
			bookView.requestRender();
			if (themeWindow != null) {
				themeWindow.resetCurrentTheme();
				WindowReadFont readFont = (WindowReadFont) mControl.getWindow(900000001);
				if (readFont != null) {
					readFont.changeThemeSelected(themeWindow.getCustomSummary());
				}
			}
			break;

		case 8465:
			finish();
			break;
		case 36866:
			if (-1 == resultCode) {
				toggleUpdateNotify();
			}
			break;

		// With auto-play pending, OK continues through message 413. Any other result cancels
		// auto-play and returns early like the fee path.
		case 8451:
			layoutCore.onStopAutoScroll();
			if (autoPlayNext) {
				if (-1 == resultCode) {
					getHandler().sendEmptyMessage(413);
				} else {
					autoPlayNext = false;
					playNextIndex = -1;
					if (!isEpubBook() || !bookOpened2) {
						finish();
					}
				}
				return;
			}
			break;

		case 8457:
			// Missing JSON keys become 0 or "" through optInt/optString. Unparsable gift data is
			// silently dropped.
			if (-1 == resultCode && data != null && data.getStringExtra("gift") != null) {
				try {
					String jsonStr = data.getStringExtra("gift");
					JSONObject obj = new JSONObject(jsonStr);
					GiftManager.GiftInfo gift = new GiftManager.GiftInfo();
					gift.giftId = obj.optInt("gift_id");
					gift.image = obj.optString("image");
					gift.userName = obj.optString("user_name");
					gift.userNick = obj.optString("user_nick");
					gift.commentStyle = obj.optInt("comment_style");
					gift.defaultComment = obj.optString("default_comment");
					gift.giftName = obj.optString("gift_name");
					gift.arc = obj.optInt("arc");
					showGift(gift);
				} catch (Exception e) {
				}
			}
			break;

		default:
			break;
		}

		// Checked for every request code. Only the result code decides whether the ad report is
		// sent.
		if (resultCode == 8449) {
			Map<String, String> str = DeviceInfor.getBaseParams(getActivity());
			str.put("p1", Account.getInstance().getAuthToken());
			str.put("user", Account.getInstance().getUserName());
			str.put("type", String.valueOf(1));
			str.put("adid", adUrl);
			str.put("posid", book.getBookItem().mBookID + "_pos_" + book.getAdPosIndex());
			AdManager.getInstance().report(getActivity(), 4, str);
		}
		updateSystemBar();
	}

	/**
	 * 判断是否应该弹窗提示加入书架（不调用，不改变任何状态）
	 *
	 * @return true 需要弹出，false 不需要弹出
	 */
	private boolean needsShelfPrompt() {
		// Side-effect free copy of finish()'s shelf decision. Unlike finish(), it does not consult
		// mNoShelfPrompt or isShelfPromptSuppressed().
		BookItem shelfItem = this.book != null && this.book.getBookItem() != null ? DBAdapter.getInstance().queryBookIDWithoutPath(this.book.getBookItem().mBookID, this.book.getBookItem().mFile) : null;
		boolean finished = isFinishedFlag && this.book != null && this.book.needAddToShelf();
		if (finished && !isAutoScroll && shelfItem == null) {
			BookItem item = this.book == null ? null : this.book.getBookItem();
			// Without a book item, the instance hash stands in as the streaming-cache key.
			String id = item == null ? "" + hashCode() : item.mFile;
			boolean preferStreaming = Ebk3Manager.getInstance().contains(id);
			if (Ebk3Session.getInstance().isActive()) {
				return false;
			}
			return !preferStreaming && !ConfigMgr.getInstance().mBakDBBookOpening;
		}
		return false;
	}

	@Override
	public void finish() {
		try {
			// 如果还在听书时，就强制暂停
			if (ttsController != null) {
				// TTS is paused even when finish() returns early below.
				ttsController.forcePause();
			}

			// Nothing is torn down if neither the core nor this fragment ever opened the book; the
			// screen still closes.
			if (layoutCore != null && !layoutCore.isBookOpened() && !bookOpened) {
				getActivity().finish();
				return;
			}
			if (showChapCacheExitDialog() == true) {
				return;
			}
			OnlineBookManager.getInstance().cancel();

			BookItem bookItem = null;
			boolean finished = isFinishedFlag && book != null && book.needAddToShelf();
			BookItem book = this.book == null ? null : this.book.getBookItem();
			String id = book == null ? "" + hashCode() : book.mFile;
			boolean preferStreaming = Ebk3Manager.getInstance().contains(id);
			// For a finished book, an active streaming session is just deactivated. Otherwise an
			// existing shelf record is deleted. With no record, the add-to-shelf dialog is shown
			// and it closes the book itself, so finish() returns here.
			if (finished && !isAutoScroll) {
				if (Ebk3Session.getInstance().isActive()) {
					Ebk3Session.getInstance().setActive(false);
				} else if (!preferStreaming) {
					bookItem = book == null ? null : DBAdapter.getInstance().queryBookIDWithoutPath(book.mBookID, book.mFile);
					if (bookItem != null) {
						DBAdapter.getInstance().deleteBookById(bookItem.mID);
					} else {
						if (!ConfigMgr.getInstance().mBakDBBookOpening && !mNoShelfPrompt && !isShelfPromptSuppressed()) {
							showAddToShelfDialog();
							return;
						}
					}
				}
			}
			if (BookBrowserPresenter.orderCache != null) {
				BookBrowserPresenter.orderCache.clear();
			}
			closeBook2();
		} catch (Exception e) {
			APP.clearBookStatus();
			getActivity().finish();
		}
	}

	private void closeBook2() {
		APP.clearBookStatus();
		try {
			// 关闭并保存书
			ArrayMap<String, String> map = new ArrayMap<String, String>();
			String bid = String.valueOf(book.getBookItem().mBookID);
			// For resource type 1, the resource id is reported as bid and the book id as cid.
			// Otherwise cid is the current chapter index.
			if (book.getBookItem().mResourceType == 1) {
				map.put("bid", String.valueOf(book.getBookItem().mResourceId));
				map.put("cid", bid);
			} else {
				map.put("bid", bid);
				map.put("cid", String.valueOf(core.getPositionChapIndex(layoutCore.getPosition())));
			}
			BEvent.event("bk01", map);
			if (ExperienceOpenBookManager.getInstance().isExperience()) {
				ExperienceOpenBookManager.getInstance().closeBook(Account.getInstance().getUserName(), book.getBookItem(),
						mIsExperience);
			}
			isAutoScroll = false;
			isFinishedFlag = false;
			URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
			if (book != null) {
				book.setCurPosition(0.0F, 0.0F);
				// Opening is cancelled before EPUB chapters and cache are released. The
				// highlighter is recycled before the core is closed.
				layoutCore.cancelOpen();
				if (book instanceof EpubBook) {
					EpubBook epub = (EpubBook) book;
					epub.releaseChapters();
					epub.closeCache();
				}
			}
			if (highLighter != null) {
				highLighter.recycle();
			}
			if (layoutCore != null) {
				layoutCore.close();
			}

			// Result 4 is only sent for a normal close. A failed open has already set its own
			// result in setOpenFailResult().
			if (!mNoCloseResult && !mOpenFailed) {
				Intent intent = new Intent();
				boolean isOverStatus = isBookUnavailable();
				intent.putExtra("isOverStatus", isOverStatus);
				setResult(4, intent);
				getActivity().setResult(4, intent);
				mNoCloseResult = false;
			}

			BookItem item = book.getBookItem();

			// 标注书籍状态
			EbkStatusHelper.getInstance().markStatus(item.mID, DeviceInfor.mBrand + DeviceInfor.mModelNumber);

			Ebk3Manager.getInstance().remove(item.mFile);
			if (downloadView != null) {
				downloadView.release();
			}

			// 通知书架刷新
			if (APP.mBookShelfHandler != null) {

				ShelfAnimTarget animTarget = new ShelfAnimTarget();
				animTarget.resourceType = item.mResourceType;
				animTarget.file = item.mFile;
				animTarget.coverPath = item.mCoverPath;
				animTarget.type = item.mType;
				animTarget.name = item.mName;
				animTarget.bookId = String.valueOf(item.mBookID);
				animTarget.isFolder = DBAdapter.isFolderTypeBookShelf(item.mClass);

				Message shelfMsg = Message.obtain();
				// Message 1111115 carries a ShelfAnimTarget so the shelf can refresh and animate
				// the returning book.
				shelfMsg.what = 1111115;
				shelfMsg.obj = animTarget;
				APP.mBookShelfHandler.sendMessage(shelfMsg);
			}

		} catch (Exception ex) {
			LOG.I("LOG", "===iReader Browser exitReader sava book===");
		}

		// This teardown runs even if saving above threw.
		ReadTrace.end();

		EpubKeyHelper.release(getBookIdString());
		IdeaCache.release();
		getActivity().finish();
		Util.overridePendingTransition(getActivity(), 0, R.anim.anim_book_read_out);
	}

	private void closeBookWithResult(int resultCode) {
		failOpenWithMessage(resultCode, null);
	}

	private void failOpenWithMessage(int resultCode, String desc) {
		setOpenFailResult(resultCode, desc, "");
	}

	private void setOpenFailResult(int resultCode, String desc, String msg) {
		// 0 when mNoCloseResult is set, otherwise 4. mOpenFailed later stops closeBook2() from
		// overwriting this result.
		int result = mNoCloseResult ? 0 : 4;
		Intent intent = new Intent();
		intent.putExtra("OpenFailCode", resultCode);
		intent.putExtra("OpenFailMessage", desc);
		setResult(result, intent);
		mOpenErrorInfo.code = resultCode;
		mOpenErrorInfo.message = desc;
		mOpenFailed = true;
		showOpenErrorToast(msg);
	}

	private void showOpenErrorToast(String msg) {
		// Code 0 means no error. Nothing is shown or reported.
		if (mOpenErrorInfo == null || mOpenErrorInfo.code == 0) {
			return;
		}
		int code = mOpenErrorInfo.code;
		String message = mOpenErrorInfo.message;
		switch (code) {
		case 20704:
			// For 20704, the message from the open error is kept when present. Code 20706 keeps it
			// unchanged, and an empty one gives no toast.
			if (TextUtils.isEmpty(message)) {
				message = getString(R.string.tip_openbook_fail_drm_expired);
			}
			break;
		case 20706:
			break;
		case 20707:
			message = getString(R.string.tip_openbook_fail_drm_usr_invalid);
			break;
		case 2:
		case 3:
			message = getString(R.string.tip_openbook_fail);
			break;
		case 4:
			message = getString(R.string.tip_openbook_fail_nosupport);
			break;
		case 6:
			message = getString(R.string.tip_openbook_fail_drm_net_invalid);
			break;
		case 7:
			message = getString(R.string.tip_openbook_fail_drm_no_timestamp);
			break;
		case 8:
			message = getString(R.string.tip_openbook_fail_drm_invalid);
			break;
		case 10:
			message = getString(R.string.tip_net_error);
			break;
		case 1:
		case 9:
			message = getString(R.string.tip_openbook_fail);

			// 上报打开失败的错误事件
			if (!isFinishOnCancel && OpenLogFilter.accept(bookPath)) {
				ArrayMap<String, String> arrayMap = new ArrayMap<String, String>();
				arrayMap.put("book_id", getBookId3());
				arrayMap.put("bookPath", bookPath);
				String errorMsgExtra = "";
				ZLError error;
				if (isEpubBook()) {
					error = layoutCore.getLastError();
					arrayMap.put("serialized_epub_mark", String.valueOf(1));
					// Reported chapter ids are 1-based. Example: index 0 is sent as "1".
					arrayMap.put("chapter_id",
							String.valueOf(core.getPositionChapIndex(layoutCore.getPosition()) + 1));
					errorMsgExtra = "getLastError=";
				} else {
					error = layoutCore.getOpenError();
				}
				if (error!=null&&error.code > 0){
					// Error 408 marks the book for re-download instead of being reported.
					if (error.code == 408) {
						APP.setReDownloadBookItem(book.getBookItem());
					} else {
						arrayMap.put("scene_reason_code", String.valueOf(error.code));

						String errorMsg = error.toString();
						if(isEpubBook()) {
							errorMsg = errorMsgExtra + errorMsg + " ; getOpenError=" + (layoutCore.getOpenError() == null ? "" : layoutCore.getOpenError().toString());
						}
						arrayMap.put("error_msg", (msg == null ? "" : msg) + errorMsg);
						// Code 1 maps to scene reason "6" and code 9 to "7". After the book has
						// opened, the entry goes to the open log. Before that, it waits as an
						// open-book report.
						arrayMap.put("scene_reason", code == 1 ? "6" : "7");
						arrayMap.put("isOpenBook",bookOpened2?"0":"1");
						if (bookOpened2){
							OpenLogCollector.getInstance().add(arrayMap);
						} else {
							ReportAdapter.onWaitCommitReport(ReportField.OPEN_BOOK, arrayMap);
						}
					}
				}
			}

			break;
		default:
			// An EPUB that already opened failed on a chapter, not on the whole book.
			if (isEpubBook() && bookOpened2) {
				message = getString(R.string.chapter_accept_fail);
			} else {
				message = getString(R.string.tip_openbook_fail);
			}
			break;
		}


		// The open_error event is sent for every non-zero code, whether or not a toast follows.
		ArrayMap<String, String> map = new ArrayMap<>();
		map.put("reason", String.valueOf(code));
		map.put("bookid", bookId);
		map.put("bookname", bookPath);
		BEvent.event("open_error", map);

		if (!TextUtils.isEmpty(message)) {
			APP.showToast(message);
		}
	}

	private void showAddToShelfDialog() {
		String content = APP.getString(R.string.wether_add_shelf);
		APP.showDialog(APP.getString(R.string.add_to_bookshelf), content, new IDefaultFooterListener() {
			@Override
			public void onEvent(int what, Object arg) {
				// Event 1 adds to the shelf and closes only for an EPUB that has not opened yet.
				// Otherwise it is ignored and the dialog result leaves the book open.
				if (what == 1 && (!isEpubBook() || bookOpened2)) {
					return;
				}
				if (what != 1) {
					switch (what) {
					// 11 (确定) records the confirm click, then adds to the shelf and closes, as 13
					// does. Any other event (12, 取消) just closes.
					case 11:
						ArrayMap<String, String> map = new ArrayMap<String, String>();
						map.put("page_type", "reading");
						map.put("page_key", String.valueOf(book.getBookItem().mBookID));
						map.put("cli_res_type", "confirm");
						map.put("block_type","window");
						map.put("block_name", "加入书架弹窗");
						BEvent.clickEvent(map,true,null);
						GDTActionHelper.reportAddToWishlist();
						break;
					case 13:
						break;
					default:
						closeBook2();
						return;
					}
				}
				BookItem item = book == null ? null : book.getBookItem();
				ReadBook.addToShelf(item);
				if (item != null) {
					BehaviorTagManager.getInstance().onBookAdded(item.mBookID);
					BookTagManager.getInstance().onBookAdded(item.mBookID);
				}
				closeBook2();
			}
		}, null);
		// Refreshes the page 200 ms after the dialog is shown.
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mReadPageHelper != null) {
					mReadPageHelper.refresh();
				}
			}
		}, 200L);
	}

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 111:
                try {
                    // Epub books are judged only by whether the downloaded file exists. Before the
                    // book has opened, a missing file ends the reader; after that, only this
                    // chapter load fails.
                    if (isEpubBook()) {
                        String path2 = (String) msg.obj;
                        if (!StringUtils.isEmpty(path2) && FILE.isExist(path2)) {
                            layoutCore.notifyDownLoadChapFinish(true);
                        } else if (!bookOpened2) {
                            setOpenFailResult(9, null, "on case MSG.MSG_ONLINE_CHAP_DOWNLOAD_FINISH::");
                            finish();
                        } else {
                            layoutCore.onStopAutoScroll();
                            layoutCore.notifyDownLoadChapFinish(false);
                        }
                    } else {
                        int idx = PATH.getChapIDByChapPathName((String) msg.obj);
                        // A finish for any chapter other than the one awaited is ignored. The
                        // break also skips reloadFeePage and hideProgressDialog, so the progress
                        // dialog stays up for the awaited chapter.
                        if (idx != loadingChapId) {
                            break;
                        }
                        loadingChapId = -1;
                        String path = PATH.getChapPathName(book.getBookItem().mBookID, idx);
                        LOG.E("LOG", "append chap:" + path);
                        ZLError errorInfo = new ZLError();
                        boolean retValue = layoutCore.appendChap(path, book.getBookItem().mType, errorInfo);
                        layoutCore.notifyDownLoadChapFinish(retValue);
                        // A failed append is reported only for a valid book path, and never for
                        // error code 205. When a ".error" copy of the chapter exists, its path is
                        // reported instead.
                        if (OpenPathValidator.isValid(bookPath) && !retValue && errorInfo.code != 205) {
                            ArrayMap<String, String> aMap = new ArrayMap<>();
                            aMap.put("book_id", getBookIdString());
                            aMap.put("bookPath", bookPath);
                            aMap.put("chapPath", FILE.isExist(path + ".error") ? path + ".error" : path);
                            aMap.put("scene_reason_code", String.valueOf(errorInfo.code));
                            aMap.put("error_msg", "on case MSG.MSG_ONLINE_CHAP_DOWNLOAD_FINISH::" + errorInfo.toString());
                            aMap.put("scene_reason", String.valueOf(4));
                            Reporter.report(ReportField.OPEN_BOOK, aMap);
                        }
                    }
                    // Runs after both the epub and non-epub branches; an exception in either one
                    // skips it, but hideProgressDialog below still runs.
                    reloadFeePage(-1);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                hideProgressDialog();
                break;
            case 112:
                // Only the chapter being waited for gets the toast and clears loadingChapId. The
                // engine is told the load failed in either case.
                if (PATH.getChapIDByChapPathName((String) msg.obj) == loadingChapId) {
                    hideProgressDialog();
                    APP.showToast(getResources().getString(R.string.chapter_accept_fail));
                    loadingChapId = -1;
                } else {
                    APP.sendEmptyMessage(118);
                }
                layoutCore.notifyDownLoadChapFinish(false);
                break;
            case 113:
                showCatalogWindow(true);
                hideProgressDialog();
                break;
            case 114:
                hideProgressDialog();
                APP.showToast(APP.getString(R.string.refresh_tip_error));
                break;
            case 117:
            case 118:
                break;
            case 119:
                hideProgressDialog();
                APP.showToast(APP.getString(R.string.pack_accept_fail));
                break;
            case 121: {
                DOWNLOAD_INFO downloadInfo = (DOWNLOAD_INFO) msg.getData().getSerializable("downloadInfo");
                // Progress text is shown only while a chapter download is tracked, and only for
                // this book's chapter file larger than 150000 in status 1 or 4.
                if (downloadChapId > 0) {
                    String checkPath = mBookId + "/c-" + downloadChapId + ".zycp";
                    if (downloadInfo != null && !TextUtils.isEmpty(downloadInfo.filePathName)
                            && downloadInfo.filePathName.endsWith(checkPath)
                            && downloadInfo.fileTotalSize > 150000
                            && (downloadInfo.downloadStatus == 1 || downloadInfo.downloadStatus == 4)) {
                        // The size floor keeps the divisor at 1500 or more, so it is never zero.
                        // For example, 60000 of 300000 gives 60000 / 3000 = 20%.
                        APP.showProgressDialog("\u6b63\u5728\u8bfb\u53d6\u56fe\u4e66 "
                                + downloadInfo.downloadSize / (downloadInfo.fileTotalSize / 100) + "% ");
                    }
                }
                if (downloadView != null && downloadInfo != null) {
                    downloadView.onProgress(downloadInfo.filePathName);
                }
                break;
            }
            case 122:
                if (downloadView != null) {
                    downloadView.onFinish();
                }
                break;
            case 123:
                APP.showToast(FILE.getNameNoPostfix((String) msg.obj)
                        + getResources().getString(R.string.download_complete));
                break;
            case 124:
                if (downloadView != null) {
                    downloadView.onProgress((String) msg.obj);
                }
                break;
            case 361:
                ChapterDownloadManager.getInstance().startDownload(msg.arg1, msg.arg2, 1);
                break;
            case 362: {
                // With no network the chapter is not requested at all, and loadingChapId keeps its
                // old value.
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.chapter_accept_fail);
                    return true;
                }
                int itemId = book.getBookItem().mBookID;
                int chapterIdx = (Integer) msg.obj;
                PATH.getChapPathName(itemId, chapterIdx);
                // Set before the download starts, so the finish (111) and fail (112) handlers can
                // match this chapter.
                loadingChapId = chapterIdx;
                ChapterDownloadManager.getInstance().initBook(itemId, 1);
                // Any task already queued for this chapter path is removed before the download is
                // started again.
                ChapterDownloadManager.getInstance().removeTask(PATH.getChapPathName(itemId, chapterIdx));
                String downloadUrl = ChapterDownloadManager.getInstance().startDownload(itemId, chapterIdx, 0);
                // downloadUrl is handed to the dialog with ChapterDownloadCancelListener, which
                // casts it to String and removes that task on cancel.
                showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new ChapterDownloadCancelListener(),
                        downloadUrl);
                break;
            }
            case 363:
                break;
            case 405:
            case 406:
                hideProgressDialog();
                // A closed chapter-fee dialog keeps an already opened epub on screen; every other
                // case leaves the reader.
                if (!isEpubBook() || !bookOpened2) {
                    finish();
                }
                break;
            case 410:
                book.reloadBook();
                break;
            case 411:
                layoutCore.reloadChapterPatchItem(false);
                refreshBook();
                break;
            case 450:
                break;
            case 451: {
                Intent intent = new Intent();
                intent.setClass(getActivity(), Activity_RestMinder.class);
                if (book != null && book.getBookItem() != null) {
                    intent.putExtra("bname", book.getBookItem().mName);
                    intent.putExtra("bid", book.getBookItem().mBookID);
                }
                startActivity(intent);
                // Clears any pending reminder before rescheduling, so only one reminder is ever
                // queued.
                getHandler().removeMessages(451);
                long restMindTime = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
                if (restMindTime > 0L) {
                    // restMindTime is in minutes
                    getHandler().sendEmptyMessageDelayed(451, restMindTime * 60000L);
                }
                break;
            }
            case 2000:
                if (msg.obj == null) {
                    return true;
                }
                showHighlightPopup((TwoPointF) msg.obj, false, false);
                break;
            case 2001:
                if (msg.arg1 == HighLighter.SelectMode.line.ordinal()) {
                    // -36352 is the colour used when no highlight colour has been saved.
                    int colorInt = SPHelper.getInstance().getInt("HighlightColor", -36352);
                    try {
                        book.addHighlight((String) null, colorInt);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    BEvent.event("ps_highlight_line");
                    TaskMgr.getInstance().addFeatureTask(16);
                }
                refreshBook();
                break;
            case 7007:
                if (view != null && msg.obj != null && msg.obj instanceof TwoPointF) {
                    view.setPoints((TwoPointF) msg.obj, msg.arg1);
                }
                break;
            case 7008:
                if (view != null) {
                    view.invalidate();
                }
                break;
            case 7009:
                if (msg.arg1 == 1) {
                    addHighLightView();
                } else {
                    removeHighLightView();
                }
                break;
            case 8000:
                // While auto-read runs, a tap in the middle opens the auto-read window instead of the menu.
                if (layoutCore.mIsAutoScrolling) {
                    showAutoScrollWindow();
                    break;
                }
                openMenu();
                break;
            case 8001:
                mControl.dissmiss(900000000);
                break;
            case 10101:
                APP.showToast((String) msg.obj);
                break;
            case 10102:
                APP.showToast((String) msg.obj);
                break;
            case 90001:
                bookOpened2 = false;
                break;
            case 90002:
                onBookOpenSuccess(msg.arg1);
                break;
            case 90003:
                onBookOpenSuccess(msg.arg1);
                break;
            case 90004:
                try {
                    reloadContent();
                } catch (Throwable e1) {
                    e1.printStackTrace();
                }
                break;
            case 90005:
                onBookOpenSuccess(msg.arg1);
                break;
            case 90006:
                showOldGuide("guideOld19");
                break;
            case 90007:
                onPageTurn(false);
                break;
            case 90008:
                onPageTurn(true);
                break;
            case 90009:
                // Before the book has opened, more than two chapter download requests end the open
                // attempt instead of starting another download.
                if (!bookOpened2 && needDownChapCount > 2) {
                    setOpenFailResult(9, null, "on case MSG.MSG_JNI_NEED_DOWN_CHAP::");
                    finish();
                    break;
                }
                downloadChapterByTurn(msg.arg1, msg.arg2);
                break;
            case 90010:
                mPresenter.refreshChapterFee(String.valueOf(msg.arg1), msg.arg2);
                break;
            case 90012:
            case 90013:
                onPageChanged(msg.arg1);
                break;
            case 90014:
                onChapterNavigated(false);
                break;
            case 90016:
                if (!isEpubBook()) {
                    if (readMenuBar != null && readMenuBar.isShown()) {
                        readMenuBar.refreshChapUI();
                    }
                }
                break;
            case 90017:
                keepScreenOn();
                break;
            case 90018:
                quitAutoRead();
                break;
            case 90019:
                turnPage(true);
                break;
            case 90020:
                turnPage(false);
                break;
            case 90022:
                stopAutoScroll();
                break;
            case 90023:
                changeScrollSpeed(msg.arg1);
                break;
            case 90024: {
                // Passes a 1-based chapter number: the engine's x index if one was sent, otherwise
                // the current index, plus one.
                int chapter = (msg.obj != null ? ((JNIMessageInts) msg.obj).x : layoutCore.getChapIndexCur()) + 1;
                showIdeaWindow(this.rect, false, msg.arg1, chapter, msg.arg2);
                break;
            }
            case 90025:
                onShowLinkPopup((JNIMessageStrs) msg.obj, this.rect);
                break;
            case 90026:
                onLinkClick((JNIMessageStrs) msg.obj);
                break;
            case 90028:
                onShowTextPopup((JNIMessageStrs) msg.obj, this.rect);
                break;
            case 90029:
                onShowRemark((JNIMessageStrs) msg.obj, this.rect);
                break;
            case 90030:
                onImageClick((JNIMessageStrs) msg.obj, msg.arg1, this.rect, false);
                break;
            case 90031:
                onImageClick((JNIMessageStrs) msg.obj, msg.arg1, this.rect, true);
                break;
            case 90032:
                onLinkClick((JNIMessageStrs) msg.obj);
                break;
            case 90034:
                onDividePageChange(msg.arg1);
                break;
            case 90035:
                onDividePageEnd();
                break;
            case 90036: {
                JNIMessageInts ints = (JNIMessageInts) msg.obj;
                showHighlightAt(msg.arg1, ints.x, msg.arg2, this.rect);
                break;
            }
            case 90037:
                LOG.I("GZGZ_Fee", "MSG_JNI_NAVIGACION_SUCCESS");
                try {
                    if (navigationCallback != null) {
                        navigationCallback.onNavigationSuccess();
                    }
                    // Read progress is not updated while the menu is open.
                    if (!mControl.hasShowMenu()) {
                        updateReadProgress();
                    }
                    layoutCore.onRefreshPage(msg.arg1 == 1);
                    if (readMenuBar != null && readMenuBar.isShown()) {
                        // The reset button is enabled only while the current position differs from
                        // the reset position.
                        readMenuBar.setResetButtonStatus(!book.getCurrentPosition().equals(book.getResetPosition()));
                    }
                } catch (Throwable e1) {
                    e1.printStackTrace();
                }
                break;
            case 90038:
                ttsController.onChapterLoadFailed();
                break;
            case 90039:
            case 90040:
                break;
            case 90041:
                // The timeout is cleared on the TTS window before it is dismissed.
                ttsController.stop(BID.TTSStopBy.notRecord, false);
                if (mControl.isShowing(900000004)) {
                    AbsWindow window = mControl.getWindow(900000004);
                    if (window != null && window instanceof WindowReadTTS) {
                        ((WindowReadTTS) window).setTTSTimeout(0);
                    }
                    mControl.dissmiss(900000004);
                }
                break;
            case 90042:
                ttsController.stop(BID.TTSStopBy.back, true);
                break;
            case 90043:
                ttsController.resume();
                break;
            case 90044:
                ttsController.replay();
                break;
            case 90045:
                // The pause runs with notifications turned off, and they are turned back on
                // straight after.
                ttsController.setNotifyEnabled(false);
                ttsController.pause();
                ttsController.setNotifyEnabled(true);
                break;
            case 90046:
                ttsController.next();
                break;
            case 90047:
                ttsController.setWaiting(true);
                break;
            case 90048:
                sendTtsMessage((JNIMessageStrs) msg.obj, msg.arg1, msg.arg2);
                break;
            case 90049:
                if (guideHelper != null && guideHelper.isShowing()) {
                    guideHelper.dismiss();
                }
                // If the TTS window is open, dismissing it is all this does; onTtsStop runs only
                // when the window is not showing.
                if (mControl.isShowing(900000004)) {
                    mControl.dissmiss(900000004);
                    break;
                }
                ttsController.stop(BID.TTSStopBy.notRecord, true);
                break;
            case 90050:
                ttsController.refreshState();
                break;
            case 90052:
                if (galleryManager != null) {
                    galleryManager.show(this.rect, 2, msg.arg2, msg.arg1, true);
                }
                break;
            case 90053:
                if (galleryManager != null) {
                    galleryManager.show(this.rect, 1, msg.arg2, msg.arg1, false);
                }
                break;
            case 90054:
                if (galleryManager != null) {
                    galleryManager.show(this.rect, 2, msg.arg2, msg.arg1, false);
                }
                break;
            case 90055:
                if (galleryManager != null) {
                    galleryManager.show(this.rect, 1, msg.arg2, msg.arg1, true);
                }
                break;
            case 90056: {
                // Epub chapter indexes are sent 0-based and passed on 1-based; other books have no
                // chapter here and get -9527.
                int invalidChapter = -9527;
                DebugLogger.getInstance().clear();
                DebugLogger.getInstance().log("chapFee,MSG_JNI_NEED_DOWN_DRM_TOKEN,bookId=" + msg.arg1
                        + ",chapter=" + (isEpubBook() ? msg.arg2 + 1 : -9527));
                openChapter(msg.arg1, isEpubBook() ? msg.arg2 + 1 : invalidChapter);
                break;
            }
            case 90057:
                hideProgressDialog();
                downloadDrmTimeStamp();
                break;
            case 90058: {
                int invalidChapter = -9527;
                DebugLogger.getInstance().clear();
                DebugLogger.getInstance().log("chapFee,MSG_JNI_DRM_TOKEN_EXPIRE,bookId=" + msg.arg1
                        + ",chapter=" + (isEpubBook() ? msg.arg2 + 1 : -9527));
                // Same conversion as 90056, but the chapter is opened forced because the token has
                // expired.
                openChapterForced(msg.arg1, isEpubBook() ? msg.arg2 + 1 : invalidChapter);
                break;
            }
            case 90059:
            case 90060:
                break;
            case 90062: {
                JNIMessageStrs strs = (JNIMessageStrs) msg.obj;
                if (strs != null) {
                    // A later value for the same key replaces the earlier one.
                    bookMetaMap.put(strs.str1, strs.str2);
                }
                break;
            }
            case 90064:
                onShowRemarkDirect((JNIMessageStrs) msg.obj, this.rect);
                break;
            case 90065:
                onLinkClick((JNIMessageStrs) msg.obj);
                break;
            case 90066: {
                ConfigMgr instance = ConfigMgr.getInstance();
                instance.load();
                RenderConfig config = instance.getReadConfig().buildRenderConfig();
                // The int expression is divided before it becomes a float. For example, a
                // 1080-wide view and a 300-wide panel give left 390 and right 690.
                float left = (viewWidth <= 0
                        ? DeviceInfor.DisplayWidth()
                        : viewWidth - APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width)) / 2;
                float right = APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width) + left;
                // Without a measured height, the status bar height is subtracted from the display
                // height only when the system bar is shown.
                float bottom = viewHeight <= 0
                        ? DeviceInfor.DisplayHeight()
                        - (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar ? Util.getStatusBarHeight() : 0)
                        : viewHeight;
                // The panel is as tall as the info bar and sits on the bottom edge.
                float top = bottom - config.getInfoBarHeight();
                showIdeaWindow(new Rect((int) left, (int) top, (int) right, (int) bottom), false,
                        layoutCore.getChapIndexCur() + 1, 0, 0);
                break;
            }
            case 90067: {
                final int resId = msg.arg1;
                int publishId = msg.arg2;
                String fileURL = URL.URL_EPUB_PUB_RES_DOWNLOAD + "&bookId=" + resId;
                // The file is first written under version 0 and renamed to its real version after
                // the download.
                final String filePath = PATH.getSerializedEpubResPathName(resId, 0);
                DownloadRequest downloadRequest = new DownloadRequest(resId, fileURL, filePath);
                ResourceDownloader.getInstance().download(downloadRequest, new TaskListener() {
                    @Override
                    public void onFinish(Task task, boolean taskFinish, Object data) {
                        APP.hideProgressDialog();
                        String toFileName = "";
                        String _msgLog = "";
                        boolean renamed;
                        if (taskFinish) {
                            // Before the book opens, a missing file whose key is already cached is
                            // enough to retry the open.
                            if (!BookBrowserFragment.this.bookOpened2 && !FILE.isExist(filePath)
                                    && EpubKeyHelper.isPubResCached(resId)) {
                                BookBrowserFragment.this.reloadContent();
                                return;
                            }
                            int _version = core.getSerialEpubPubResVersion(filePath);
                            toFileName = PATH.getSerializedEpubResPathName(resId, _version);
                            _msgLog = BookBrowserFragment.this.buildRenameLog(filePath, toFileName, true);
                            renamed = FILE.rename(filePath, toFileName);
                            // A failed rename still counts as success when the versioned file
                            // already exists.
                            if (!renamed) {
                                renamed = FILE.isExist(toFileName);
                            }
                            if (renamed) {
                                if (!BookBrowserFragment.this.bookOpened2) {
                                    BookBrowserFragment.this.reloadContent();
                                } else {
                                    BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(true);
                                }
                            }
                        } else {
                            // A failed download always ends up in the failure branch below.
                            renamed = taskFinish;
                        }
                        if (!renamed) {
                            // Before the book has opened, a failure ends the reader, and the
                            // report says why. After that, only the pending chapter load fails.
                            if (!BookBrowserFragment.this.bookOpened2) {
                                StringBuilder builder = new StringBuilder();
                                builder.append("on case MSG.MSG_JNI_NEED_DOWN_PUBLIC_RES -- taskFinish=");
                                builder.append(taskFinish);
                                if (!taskFinish) {
                                    builder.append(" ; data=");
                                    builder.append(data == null ? "null" : data.toString());
                                } else {
                                    builder.append(" \uff1b ");
                                    // For a finished but failed rename, the report adds a write
                                    // test and logs of the rename before and after.
                                    builder.append(Util.testWriteFile());
                                    builder.append(" \uff1b ");
                                    builder.append(_msgLog);
                                    builder.append(" \uff1b ");
                                    builder.append(BookBrowserFragment.this.buildRenameLog(filePath, toFileName, false));
                                }
                                builder.append("::");
                                BookBrowserFragment.this.setOpenFailResult(9, null, builder.toString());
                                BookBrowserFragment.this.finish();
                            } else {
                                BookBrowserFragment.this.layoutCore.onStopAutoScroll();
                                BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(false);
                            }
                        }
                    }
                });
                break;
            }
            case 90069:
                if (ttsController != null) {
                    ttsController.stop(BID.TTSStopBy.notRecord, true);
                    if (book.getCurrentChapIndex() != msg.arg1) {
                        layoutCore.onGotoChap(msg.arg1);
                    }
                }
                break;
            case 90070:
                stopAutoScroll();
                if (book.getCurrentChapIndex() != msg.arg1) {
                    layoutCore.onNextPage(0, 0);
                }
                break;
            case 90071:
                if (msg.obj != null && book != null && !book.isLocalBook()) {
                    ReadOrder chapOrder = (ReadOrder) msg.obj;
                    if (chapOrder != null && chapOrder.downloadInfo != null
                            && chapOrder.downloadInfo.bookId == book.getBookItem().mBookID) {
                        // The cache key is the book id followed directly by the chapter id as
                        // text, e.g. book 12 chapter 345 gives "12345".
                        String key = String.valueOf(chapOrder.downloadInfo.bookId) + chapOrder.downloadInfo.chapterId;
                        ReadOrder orderCached = BookBrowserPresenter.orderCache.get(key);
                        if (orderCached != null) {
                            BookBrowserPresenter.orderCache.remove(orderCached);
                            // An earlier preview is carried into the new order unless it is empty
                            // or the error marker; the auto-buy switch is carried over when both
                            // orders have fee info.
                            if (!TextUtils.isEmpty(orderCached.mPreReadValue)
                                    && !"fee_preview_load_error".equals(orderCached.mPreReadValue)) {
                                chapOrder.mPreReadValue = orderCached.mPreReadValue;
                            }
                            if (chapOrder.mFeePreInfo != null && orderCached.mFeePreInfo != null) {
                                chapOrder.mFeePreInfo.mAutoBuySwitch = orderCached.mFeePreInfo.mAutoBuySwitch;
                            }
                        }
                        BookBrowserPresenter.orderCache.put(String.valueOf(chapOrder.downloadInfo.bookId)
                                + chapOrder.downloadInfo.chapterId, chapOrder);
                        if (chapOrder.downloadInfo != null && chapOrder.chargingInfo != null
                                && chapOrder.chargingInfo.price > 0.0F) {
                            // feeUnit 0 marks the first priced order; that one reloads with -2
                            // instead of a chapter id.
                            boolean firstToml = mPresenter.feeType == 0;
                            mPresenter.feeType = chapOrder.downloadInfo.feeUnit;
                            // A preview is fetched only when the order has none and a preview URL
                            // is given; without a URL the preview is hidden.
                            if (TextUtils.isEmpty(chapOrder.mPreReadValue)) {
                                if (TextUtils.isEmpty(chapOrder.downloadInfo.chapterPreReadUrl)) {
                                    mPresenter.showPreRead = false;
                                } else {
                                    mPresenter.showPreRead = true;
                                    LOG.I("GZGZ_Fee", "loadChapPreRead:" + chapOrder.downloadInfo.chapterId);
                                    mPresenter.loadChapterPreRead(String.valueOf(chapOrder.downloadInfo.bookId),
                                            chapOrder);
                                }
                            } else {
                                mPresenter.showPreRead = true;
                            }
                            if (firstToml) {
                                reloadFeePage(-2);
                            } else {
                                reloadFeePage(chapOrder.downloadInfo.chapterId);
                            }
                        }
                    }
                }
                break;
            case 90072:
                if (book != null && !book.isLocalBook()) {
                    int bookId = msg.arg1;
                    if (bookId != book.getBookItem().mBookID) {
                        break;
                    }
                    int chapId = msg.arg2;
                    String key = String.valueOf(bookId) + chapId;
                    ReadOrder chapOrder = BookBrowserPresenter.orderCache.get(key);
                    // The error marker is stored so the fee page stops waiting for a preview;
                    // 90071 never copies this marker into a new order.
                    if (chapOrder == null) {
                        ReadOrder failedOrder = new ReadOrder();
                        failedOrder.mPreReadValue = "fee_preview_load_error";
                        BookBrowserPresenter.orderCache.put(key, failedOrder);
                        reloadFeePage(chapId);
                    } else if (TextUtils.isEmpty(chapOrder.mPreReadValue)) {
                        chapOrder.mPreReadValue = "fee_preview_load_error";
                        reloadFeePage(chapId);
                    }
                }
                if (readMenuBar != null && readMenuBar.isShown()) {
                    readMenuBar.refreshChapUI();
                }
                break;
            case 90073:
                try {
                    // Exceptions, such as msg.obj not holding an Integer, are ignored.
                    if (msg.obj != null && book != null && !book.isLocalBook()) {
                        reloadFeePage(((Integer) msg.obj).intValue());
                    }
                } catch (Exception e) {
                }
                break;
            case 920001:
                // A pending batch order suppresses the chapter-finish notice, and the flag is
                // cleared after the fee page reloads.
                if (!isBatchOrderPending && msg.arg1 == 1) {
                    layoutCore.notifyDownLoadChapFinish(true);
                }
                reloadFeePage(-1);
                isBatchOrderPending = false;
                break;
            case 920002:
                if (needReloadOnOpen) {
                    APP.showToast(APP.getString(R.string.refresh_tip_error));
                    finish();
                }
                break;
            case 920003:
                // The loading dialog is skipped while a batch order is pending.
                if (!isBatchOrderPending) {
                    APP.showProgressDialog(AppConstants.TIP_LOADING, new ChapterFeeManager.CancelHandler());
                }
                // fall through
            case 920004:
                if (!bookOpened2) {
                    finish();
                    break;
                }
                if (readMenuBar != null && readMenuBar.isShown()) {
                    readMenuBar.refreshChapUI();
                }
                break;
            case 920005:
                if (!bookOpened2) {
                    String detail;
                    if (msg.obj == null) {
                        detail = "";
                    } else {
                        detail = String.valueOf(msg.obj);
                    }
                    // The failure detail is cut to its first 3000 characters.
                    setOpenFailResult(9, null, "on case MSG.MSG_SERIALIZED_EPUB_CHAPFEE_FEETASK_FAIL::"
                            + (detail.length() > 3000 ? detail.substring(0, 3000) : detail));
                    finish();
                } else {
                    layoutCore.onStopAutoScroll();
                    layoutCore.notifyDownLoadChapFinish(false);
                }
                if (readMenuBar != null && readMenuBar.isShown()) {
                    readMenuBar.refreshChapUI();
                }
                break;
            case 920017:
                showDeleteContentDialog();
                break;
            case 920018:
                refreshReadEndAdVisibility();
                break;
            case -119:
                APP.hideProgressDialog();
                APP.showToast(getResources().getString(R.string.chapter_page_load_error));
                // While a chapter is being played on from an order, the error clears that state,
                // and the reader closes unless an epub is already open.
                if (autoPlayNext) {
                    autoPlayNext = false;
                    tokenChapIndex = -1;
                    if (!isEpubBook() || !bookOpened2) {
                        finish();
                    }
                    return true;
                }
                break;
            case -114:
                book.getBookItem().mBookOverStatus = (Integer) msg.obj;
                layoutCore.setCatalogStatus(((Integer) msg.obj).intValue() == 1);
                break;
            case 141:
                if (addSerialEpubCatalog()) {
                    if (msg.obj != null && msg.obj instanceof Boolean && (Boolean) msg.obj) {
                        layoutCore.setCatalogUpdated();
                    }
                }
                break;
            case 250:
                hideProgressDialog();
                APP.showToast(getResources().getString(R.string.chapter_accept_fail));
                loadingChapId = -1;
                break;
            case 300:
                layoutCore.onRefreshPage(false);
                break;
            case 309:
                if (highLighter != null && book != null) {
                    highLighter.setBookMarks(book.getBookMarks());
                }
                break;
            case 413: {
                // Returns without any work once the activity is finishing, or when there is no
                // book item.
                if (isFinishing()) {
                    return true;
                }
                if (book != null && book.getBookItem() != null) {
                    // Both flags are set before the request, so a later -119 error can undo this
                    // state.
                    autoPlayNext = true;
                    orderRequested = true;
                    final int bookID = book.getBookItem().mBookID;
                    if (isEpubBook()) {
                        // Epub books need a 1-based token chapter; with index 0 or below nothing
                        // is requested.
                        if (tokenChapIndex < 1) {
                            return true;
                        }
                        APP.showProgressDialog(APP.getString(R.string.loading_order),
                                new ChapterFeeManager.CancelHandler() {
                                    @Override
                                    public void onCancel(Object p) {
                                        super.onCancel(p);
                                        // Cancelling before the book has opened closes the reader.
                                        if (!BookBrowserFragment.this.bookOpened2) {
                                            BookBrowserFragment.this.finish();
                                        }
                                    }
                                }, null);
                        DebugLogger.getInstance().log("chapFee,MSG_BOOKOPEN_REQUEST_TOKEN_LOGIN,bookId=" + bookID
                                + ",chapter=" + tokenChapIndex);
                        ChapterFeeManager.getInstance().requestToken(bookID, tokenChapIndex, new TaskListener() {
                            @Override
                            public void onFinish(Task task, boolean taskFinish, Object data) {
                                APP.hideProgressDialog();
                                // The content is reloaded after the token request whether it
                                // succeeded or not, but only if the book has not opened yet.
                                if (!BookBrowserFragment.this.bookOpened2) {
                                    BookBrowserFragment.this.reloadContent();
                                }
                            }
                        }, false);
                        break;
                    }
                    String fee_url = "iReaderEpub://book?bookid=" + bookID;
                    buyHelper.buy(getActivity(), book, fee_url);
                    break;
                }
                return true;
            }
            case 454:
                AdManager.reset();
                initAds();
                break;
            case 456:
                if (!adInitialized) {
                    AdInitializer.init();
                    adInitialized = true;
                }
                break;
            case 600:
                BookCityWindowManager.getInstance().dismiss(cityWindowCallback);
                // The pending fee request is cancelled when nothing is playing and the reader is
                // stopped or its view is disabled. Otherwise TTS is paused and the fee screen
                // opens.
                if (!ttsController.isPlaying() && (isStoped() || !bookView.isEnabled())) {
                    FeeManager.getInstance().cancelPending();
                } else {
                    if (ttsController.isPlaying()) {
                        ttsController.setNotifyEnabled(false);
                        ttsController.pause();
                        ttsController.setNotifyEnabled(true);
                    }
                    Intent intent = new Intent(getActivity(), ActivityFee.class);
                    intent.putExtra("start_from", 1);
                    intent.putExtra("FullScreen", false);
                    startActivityForResult(intent, 4096);
                    // The book view stays disabled while the fee screen (request 4096) is open;
                    // the download view is disabled too when present.
                    bookView.setEnabled(false);
                    if (downloadView != null && downloadView.rootView != null) {
                        downloadView.rootView.setEnabled(false);
                    }
                    Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
                }
                APP.hideProgressDialog();
                break;
            case 607:
                this.isAutoScroll = true;
                break;
            case 627:
                // Nothing happens without a fee URL or with no network.
                if (TextUtils.isEmpty(feeUrl)) {
                    return true;
                }
                if (Device.getNetType() == -1) {
                    return true;
                }
                if (!isStoped() && bookView.isEnabled()) {
                    Intent intent = new Intent(getActivity(), ActivityReFee.class);
                    intent.putExtra("url", feeUrl);
                    startActivityForResult(intent, 4097);
                    bookView.setEnabled(false);
                    Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
                } else {
                    FeeManager.getInstance().cancelPending();
                }
                APP.hideProgressDialog();
                break;
            case 1000:
                break;
            case 1141: {
                // The dialog is hidden first only for an open book; when a reload is needed it is
                // hidden just before reloading.
                if (bookOpened2) {
                    hideProgressDialog();
                }
                if (isFinishing()) {
                    return true;
                }
                if (needReloadOnOpen) {
                    hideProgressDialog();
                    reloadContent();
                } else if (bookOpened2) {
                    if (addSerialEpubCatalog()) {
                        // A completed book is stored as status 1, and the engine's catalog status
                        // follows it.
                        int bookOver = ((CatalogBook) book).isCompleted() ? 1 : 0;
                        if (book.getBookItem() != null) {
                            book.getBookItem().mBookOverStatus = bookOver;
                        }
                        layoutCore.setCatalogStatus(bookOver != 0);
                        layoutCore.setCatalogUpdated();
                    }
                    initNetData();
                }
                // The layout listener runs for every outcome except finishing, with 0 as the size
                // when rootView is null.
                if (configListener != null) {
                    configListener.onLayoutChanged(mControl, book, layoutCore, configChanger.getRenderConfig(),
                            rootView != null ? rootView.getWidth() : 0,
                            rootView != null ? rootView.getHeight() : 0, lastSizeCode);
                }
                break;
            }
            case 2003:
                mControl.dissmiss(900000003);
                break;
            case 2006:
                if (isFinishing()) {
                    return true;
                }
                if (layoutCore == null) {
                    return true;
                }
                // Items are cleared before the highlights are reloaded, so old highlights do not
                // stay next to the new ones.
                layoutCore.clearHighlightItems();
                book.reloadHighlights();
                // The chapter UI is refreshed only after the engine reports the book as opened.
                if (mControl != null && layoutCore.isBookOpened()) {
                    refreshBook();
                }
                if (ideaManager != null) {
                    ideaManager.refresh();
                }
                initNetData();
                break;
            case 90100:
                showTtsWindow(1);
                break;
            case 200003:
                if (ttsController != null) {
                    ttsController.refreshState();
                }
                break;
            case 910034:
                // The flag is saved even when a different guide is showing; only guide type 19 is
                // dismissed.
                SPHelperTemp.getInstance().setBoolean("guideOld19", true);
                if (guideHelper != null && guideHelper.getGuideType() == 19) {
                    guideHelper.dismiss();
                }
                break;
            case 920008:
                closeNavigationBarIfNoMenu();
                break;
            default:
                return super.handleMessage(msg);
        }
        return true;
    }

    // coalesces page refreshes requested within 200 ms into one
    private void postRefreshPage() {
        if (isRefreshPending) {
            return;
        }
        isRefreshPending = true;
        // Removing before posting keeps at most one copy of the runnable queued.
        getHandler().removeCallbacks(refreshPageRunnable);
        getHandler().postDelayed(refreshPageRunnable, 200L);
    }

    /**
     * Patch info is applied at once, but the core reload runs later on the application handler and
     * is skipped if the fragment is detached by then. Any exception from the reload is swallowed,
     * so the current page stays as it was.
     */
    public void reloadChapterPatch() {
        applyPatchInfo(book.getPatchInfo());
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                try {
                    layoutCore.reloadChapterPatchItem(false);
                    refreshBook();
                } catch (Exception e) {
                }

            }
        });
    }

    public void refreshBook() {
        bookView.requestLayout();
        postRefreshPage();
    }

    /**
     * Loads the saved read config and pushes every layout, font, margin and padding setting into
     * layoutCore. It runs when the core is first created, on every surface size change and on the
     * next frame after sConfigChanged, so it must stay repeatable. It also replaces configChanger
     * each time.
     */
    private void applyReadConfig() {
        ConfigMgr configMgr = ConfigMgr.getInstance();
        configMgr.load();
        Config_Read configRead = Config_Read.current();
        RenderConfig renderConfig = configRead.buildRenderConfig();

        // dispatch
        int touchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
        // The minimum drag distance is 1.5 times the touch slop; a slop of 16 px gives 24 px.
        core.setMinMoveDistance((int) (1.5 * touchSlop));

        // layout
        layoutCore.setConfigEffectMode(configRead.mBookEffectMode);
        layoutCore.setConfigEnableFlag(configRead.getEnableFlag());
        layoutCore.setConfigBg(renderConfig.getBgColor(), renderConfig.getBgImgPath(), renderConfig.isUseBgImgPath());
        layoutCore.setConfigFontColor(renderConfig.getFontColor());
        // Inner line spacing is half the outer spacing; a spacing of 1.0 gives 0.5 inside.
        layoutCore.setConfigLineSpaceInnerPer(configRead.mRead_Style.mLineSpace * 0.5f);
        layoutCore.setConfigLineSpacePer(configRead.mRead_Style.mLineSpace);
        layoutCore.setConfigSectSpaceInnerPer(configRead.mRead_Style.mSectSpace);
        layoutCore.setConfigSectSpacePer(configRead.mRead_Style.mSectSpace);

        layoutCore.setConfigScrollMode(configRead.mAutoScrollMode);
        layoutCore.setConfigScrollSpeed(configRead.mAutoScrollSpeed);

        // font
        layoutCore.setConfigFontFamily(configRead.mFontFamily);
        // When the English family holds the fixed literal compared here, the main text family is
        // used for English text as well.
        layoutCore.setConfigFontEnFamily("\u8ddf\u968f\u4e2d\u6587".equals(configRead.mFontEnFamily) ? configRead.mFontFamily : configRead.mFontEnFamily);
        layoutCore.setConfigDefFontSize(renderConfig.getDefFontSize());
        layoutCore.setConfigFontSize(renderConfig.getFontSize());

        // infobar font
        layoutCore.setConfigInfobarFontSize(renderConfig.getInfobarFontSize());

        // image
        layoutCore.setConfigActiveImageBorder(3f);

        // margin
        layoutCore.setConfigMargin(renderConfig.getMarginLeft(), renderConfig.getMarginTop(), renderConfig.getMarginRight(),
                renderConfig.getMarginBottom());

        int paddingLeft = renderConfig.getPaddingLeft();
        int paddingTop = renderConfig.getPaddingTop();
        int paddingRight = renderConfig.getPaddingRight();
        int paddingBottom = renderConfig.getPaddingBottom();

        int topSpace, bottomSpace, leftRightSpace;
        FragmentActivity activity = getActivity();
        boolean showNav = false;
        boolean isPortrait = true;
        if (activity != null && activity instanceof ActivityBase) {
            showNav = ((ActivityBase) activity).phoneHasNav();
            isPortrait = APP.isScreenPortrait;
        }
        // On notch screens, top padding is replaced only when neither the top infobar nor the
        // status bar is shown and the book is valid, and only in portrait or in the non-bottom
        // window of multi-window mode.
        topSpace = ((NotchUtil.isNotchScreen && (!configRead.mEnableShowTopInfobar && !configRead.mEnableShowSysBar && !isBookInvalid() && (isPortrait || (APP.isInMultiWindowMode && !APP.isInMultiWindowBottom))))) ? 1 : 0;
        bottomSpace = NotchUtil.isNotchScreen && !configRead.mEnableShowBottomInfobar && !showNav && !isBookInvalid() && isPortrait ? 1 : 0;

        leftRightSpace = NotchUtil.isNotchScreen && !showNav && !isPortrait ? 1 : 0;
        // In landscape on notch screens, left padding is at least 1.2 times the left inset; an
        // inset of 80 px gives at least 96 px.
        paddingLeft = NotchUtil.isNotchScreen && !isPortrait ? (int) Math.max(paddingLeft, insetPadding[0] * 1.2) : paddingLeft;
        paddingTop = topSpace > 0 ? NotchUtil.notchHeight : paddingTop;
        // In landscape without a nav bar, right padding is at least two thirds of the notch
        // height; a notch of 90 px gives 60 px.
        paddingRight = leftRightSpace > 0 ? Math.max((NotchUtil.notchHeight * 2) / 3, paddingRight) : paddingRight;
        paddingBottom = bottomSpace > 0 ? NotchUtil.notchHeight : paddingBottom;
        layoutCore.setConfigPadding(
                paddingLeft,
                paddingTop,
                paddingRight,
                paddingBottom
        );

        layoutCore.setConfigMiddleRidge(Util.dipToPixel(APP.getAppContext(), configRead.mMiddleRidgeWidth));
        layoutCore.setConfigLowMemory(DeviceInfor.isLowMemory(getActivity()));
        // On notch screens in portrait without a nav bar, for phones matched by the Util model
        // check, the infobar gets a second height that is paddingPx (6 dp) larger.
        if (NotchUtil.isNotchScreen && Util.isVivoPhone() && isPortrait && !showNav) {
            layoutCore.setConfigInfobarH(renderConfig.getInfoBarHeight(), renderConfig.getInfoBarHeight() + paddingPx);
        } else {
            layoutCore.setConfigInfobarH(renderConfig.getInfoBarHeight());
        }

        // A per-book vertical layout setting overrides the global one.
        if (book != null && book.hasVerticalLayoutSetting()) {
            isVerticalLayout = book.isVerticalLayout();
        } else {
            isVerticalLayout = configRead.mIsVLayout;
        }
        layoutCore.setConfigIsVerticalLayout(isVerticalLayout);

        if (highLighter != null) {
            highLighter.setIsVertical(isVerticalLayout);
            highLighter.setCurrentWidth(surfaceWidth, surfaceHeight);
        }

        // A new ConfigChanger is built on every call, and the theme listener is attached again so
        // the ad theme follows later theme changes.
        configChanger = new ConfigChanger(layoutCore);
        applyAdTheme(configRead.mRead_Theme.mName);
        configChanger.setOnThemeChangeListener(new ConfigChanger.ThemeChangeListener() {
            @Override
            public void onThemeChanged(String themeName) {
                applyAdTheme(themeName);
            }
        });

        //设置心得弹窗位置
        float left;
        float top;
        float right;
        float bottom;
        // With a surface, the popup is centred: a width of 1080 and a popup of 360 give left 360
        // and right 720. Without a surface, left is half the display width.
        left = (surfaceWidth <= 0 ? DeviceInfor.DisplayWidth(getActivity())
                : surfaceWidth - APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width)) / 2;
        right = left + APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width);
        // Bottom is the surface height, or the display height minus the status bar when the system
        // bar is shown. Top is one infobar height above it.
        bottom = surfaceHeight <= 0 ? DeviceInfor.DisplayHeight(getActivity()) - (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar ? Util.getStatusBarHeight() : 0) : surfaceHeight;
        top = bottom - renderConfig.getInfoBarHeight();
        layoutCore.setInformationIdeaRectParam(new RectF(left, top, right, bottom));
        // Full serial progress is enabled only when the custom progress mode is 0.
        layoutCore.setEnableSerialFullProgress(ConfigMgr.getInstance().getReadConfig().mCustomReadProgressMode != 0 ? false : true);
    }

    /**
     * The background is forced to fill the screen except in portrait with a height/width ratio
     * below 1.89. For example, 2160/1080 = 2.0 forces it, while 1920/1080 ≈ 1.78 does not.
     */
    private void updateForcedFullscreen() {
        float screenRatio = surfaceHeight * 1.0f / surfaceWidth;
        if (txtActivity.isScreenPortrait() && !(screenRatio >= 1.89f)) {
            layoutCore.setForceFullscreenBgContainLayout(false);
        } else {
            layoutCore.setForceFullscreenBgContainLayout(true);
        }
    }

    /**
     * layoutCore is created only once; later calls reuse it and its config. book and ttsController
     * must already be set.
     */
    private void initBookView() {
        bookView = (BookView) rootView.findViewById(R.id.bookview);
        if (layoutCore == null) {
            layoutCore = new LayoutCore(bookView);
            layoutCore.setEventCallback(this);
            layoutCore.setTokenLoader(this);
            applyReadConfig();
        }
        layoutCore.setFineBook(book.isFineBook());

        ttsController.setLayoutCore(layoutCore);
        if (searcher == null) {
            searcher = new Searcher(layoutCore);
            initSearchListener();
        }

        if (book.isFineBook()) {
            // epub
            layoutCore.setIsMainTextUseSystemFont(ConfigMgr.getInstance().getReadConfig().mEnableEpubChangeFont);
        } else {
            layoutCore.setIsMainTextUseSystemFont(true);
        }

        // Clears any plain surface callback, so only the listener below reacts, dismissing
        // highlights on size changes.
        bookView.setSurfaceCallback((SurfaceHolder.Callback) null);
        bookView.setSurfaceListener(new BookView.SurfaceListener() {

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                dismissHighlight(false);
            }

            @Override
            public void surfaceCreated() {

            }

            @Override
            public void surfaceDestroyed() {

            }
        });

        // The renderer is installed only once per view. Its callbacks run on the GL thread.
        if (!bookView.isRendererSet()) {
            bookView.setBookRenderer(new GLSurfaceView.Renderer() {

                @Override
                public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                    layoutCore.onSurfaceCreate();
                }

                @Override
                public void onSurfaceChanged(GL10 gl, int width, int height) {
                    // Config is reapplied only when the size really changes. sConfigChanged is
                    // cleared because the config has just been applied.
                    if (surfaceWidth != width || surfaceHeight != height) {
                        surfaceWidth = width;
                        surfaceHeight = height;
                        applyReadConfig();
                        updateForcedFullscreen();
                        layoutCore.onSurfaceChange(width, height);
                        sConfigChanged = false;
                        bookOpened = true;
                    }
                }

                @Override
                public void onDrawFrame(GL10 gl) {
                    // Pending config changes are applied on the GL thread before drawing, so
                    // layout and drawing never run on different threads.
                    if (layoutCore != null && sConfigChanged) {
                        applyReadConfig();
                        layoutCore.onSurfaceChange(surfaceWidth, surfaceHeight);
                        sConfigChanged = false;
                    }
                    layoutCore.onSurfaceDrawFrame();
                    bookView.onFrameDrawn();
                }
            });
        }
    }

    /**
     * Reuses any existing HighLighter and binds it to the current core, idea manager and
     * bookmarks.
     */
    private void initHighLighter() {
        if (highLighter == null) {
            highLighter = new HighLighter(getHandler());
        }
        highLighter.setIsVertical(isVerticalLayout);
        highLighter.setIdeaManager(ideaManager);
        highLighter.setCore(layoutCore);
        layoutCore.setCoreDrawCallback(highLighter);
        highLighter.setBookMarks(book.getBookMarks());
        highLighter.setInsertAdListener(this);
    }

    /**
     * The gesture detector is always created, but the touch listener is attached only when both
     * book and bookView exist.
     */
    private void initTouchListener() {
        gestureDetector = new GestureDetectorHelper(new GestureListener());
        if (book == null || bookView == null) {
            return;
        }

        bookView.setLongClickable(true);
        bookView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ttsController.onScreenTouched();
                int action = event.getAction() & MotionEvent.ACTION_MASK;
                int pointerCount = event.getPointerCount();
                // Multi-pointer events go to the image viewer zoom first, then the gallery zoom,
                // then the core's two-finger press.
                if (pointerCount > 1) {
                    // imageviewer zoom
                    if (imageViewer != null && (imageViewer.isZoomed() || imageViewer.isScaling())) {
                        // The saved pointer-down event is replayed once so the zoom target sees
                        // the start of the gesture, then it is recycled.
                        if (mLastTouchEvent != null) {
                            imageViewer.onTouch(v, mLastTouchEvent);
                            mLastTouchEvent.recycle();
                            mLastTouchEvent = null;
                        }
                        boolean consume = imageViewer.onTouch(v, event);
                        if (action == MotionEvent.ACTION_CANCEL
                                || action == MotionEvent.ACTION_DOWN
                                || action == MotionEvent.ACTION_UP
                                || action == MotionEvent.ACTION_POINTER_UP) {
                            imageViewer.setScaling(false);
                        }
                        return consume;
                    }
                    // gallery zoom
                    if (galleryManager != null && galleryManager.getZoomView() != null) {
                        if (lastMotionEvent != null) {
                            galleryManager.getZoomView().onTouchEvent(lastMotionEvent);
                            lastMotionEvent.recycle();
                            lastMotionEvent = null;
                        }
                        return galleryManager.getZoomView().onTouchEvent(event);
                    }
                    if (action == MotionEvent.ACTION_POINTER_DOWN && pointerCount == 2) {
                        if (layoutCore.onTwoFingerPress((int) event.getX(0), (int) event.getY(0), (int) event.getX(1),
                                (int) event.getY(1))) {
                            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                                // Cancels the single-finger gesture already running in the
                                // detector, before the event is copied as POINTER_DOWN for later
                                // replay.
                                event.setAction(MotionEvent.ACTION_CANCEL);
                                gestureDetector.onTouchEvent(event);
                            }
                            // Two copies are kept because the image viewer and the gallery each
                            // replay and recycle their own.
                            mLastTouchEvent = MotionEvent.obtain(event);
                            mLastTouchEvent.setAction(MotionEvent.ACTION_POINTER_DOWN);
                            lastMotionEvent = MotionEvent.obtain(event);
                            lastMotionEvent.setAction(MotionEvent.ACTION_POINTER_DOWN);
                            return true;
                        }
                    }
                }
                if (pointerCount == 1) {
                    // gallery
                    if (galleryManager != null && ((event.getAction() != MotionEvent.ACTION_DOWN && galleryTouching)
                            || galleryManager.isInGallery(event))) {
                        if (mMoveEvent != null) {
                            galleryManager.handleTouch(mMoveEvent);
                            mMoveEvent.recycle();
                            mMoveEvent = null;
                        }
                        boolean consume = galleryManager.handleTouch(event);
                        if (consume) {
                            galleryTouching = event.getAction() != MotionEvent.ACTION_CANCEL
                                    && event.getAction() != MotionEvent.ACTION_UP
                                    && event.getAction() != MotionEvent.ACTION_OUTSIDE;
                            return consume;
                        }
                    } else {
                        galleryTouching = false;
                    }
                    // Every down is saved so it can be replayed to the gallery if a later event of
                    // the gesture lands there.
                    if (action == MotionEvent.ACTION_DOWN && pointerCount == 1) {
                        mMoveEvent = MotionEvent.obtain(event);
                        mMoveEvent.setAction(MotionEvent.ACTION_DOWN);
                    }
                }
                // In immersive mode, touches not consumed above are left unhandled.
                if (isImmersiveActive()) {
                    return false;
                } else {
                    return gestureDetector.onTouchEvent(event);
                }
            }
        });
    }

    private void initKeyListener() {
        keyListener = new ReadKeyListener();
    }

    /**
     * Registers only once; further calls do nothing while a receiver is set. Registration errors
     * are only logged.
     */
    private void registerTimeBatteryReceiver() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // Arrives once a minute. Each tick updates the clock and adds 1 to the book's
                    // read time.
                    if (Intent.ACTION_TIME_TICK.equals(action)) {
                        time.setToNow();
                        // Before the core exists, the value goes to the static core setter
                        // instead.
                        if (layoutCore == null) {
                            core.setInformationTimeStatic(time.format("%H:%M"));
                        } else {
                            layoutCore.setInformationTimeParam(time.format("%H:%M"));
                        }
                        if (book != null) {
                            BookItem bookItem = book.getBookItem();
                            if (bookItem != null) {
                                ReadTimeCounter.getInstance().addReadTime(bookItem.mName, bookItem.mFile, bookItem.mBookID, 1);
                            }
                        }
                        if (configListener != null) {
                            configListener.onTimeTick();
                        }
                    } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                        // Power is level divided by scale, so 45 of 100 gives 0.45. If the extras
                        // are missing, the defaults 0 and 100 give 0.
                        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                        if (layoutCore == null) {
                            core.setInformationPowerStatic((float) level / (float) scale);
                        } else {
                            layoutCore.setInformationPowerParam((float) level / (float) scale);
                        }
                    }
                }
            };
            IntentFilter ift = new IntentFilter();
            ift.addAction(Intent.ACTION_TIME_TICK);
            ift.addAction(Intent.ACTION_BATTERY_CHANGED);
            try {
                this.getActivity().registerReceiver(receiver, ift);
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
    }

    /**
     * receiver is cleared even if unregistering fails, so the next register call creates a new
     * receiver.
     */
    private void unregisterTimeBatteryReceiver() {
        try {
            this.getActivity().unregisterReceiver(receiver);
        } catch (Throwable th) {
            th.printStackTrace();
        } finally {
            receiver = null;
        }
    }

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

    /**
     * Returns at once when no book is open or a guide is showing. Otherwise this acts as a toggle:
     * an open menu is only closed, and a closed one is rebuilt as a new ReadMenu_Bar after a short
     * delay.
     */
    public void openMenu() {
        if (layoutCore == null || !layoutCore.isBookOpened()) {
            return;
        }
        if (guideHelper != null && guideHelper.isShowing()) {
            return;
        }

        //延迟引导
        nightShadowLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (book == null || book.getBookItem() == null || book.getBookItem().mBookID == 0) {
                    return;
                }
                if (!layoutCore.isCurtPageSupportWriteIdea()) {
                    return;
                }
                if (!GuideHelper.needShow("guide_idea_menu_bottom", 1001)) {
                    return;
                }
                if (guideHelper == null) {
                    guideHelper = new GuideView();
                }
                guideHelper.show(getActivity(), nightShadowLayout, "guide_idea_menu_bottom");
            }
        }, 200);


        releaseSpeech();
        if (mControl.canCloseMenu()) {
            mControl.dissmiss(900000000);
            return;
        }
        // When the menu cannot open, the only way on is when window 900000004 is showing. That
        // window is dismissed and the menu opens in its place.
        if (!mControl.canOpenMenu()) {
            if (!mControl.isShowing(900000004)) {
                return;
            }

            mControl.dissmiss(900000004);
        }

        SystemBarUtil.openNavigationBar(getActivity());
        // Immersive mode is read before the post, so the delayed runnable uses the value from the
        // moment of the tap. The delay is 100 ms when immersive and 0 otherwise.
        final boolean immersive = isImmersive2();
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The same close and open checks run again inside the runnable, because the menu
                // state can change during the delay.
                if (mControl.canCloseMenu()) {
                    mControl.dissmiss(900000000);
                    return;
                }
                if (!mControl.canOpenMenu()) {

                    if (!mControl.isShowing(900000004)) {
                        return;
                    }
                    mControl.dissmiss(900000004);
                }

                int maxPage, minPage, currPage;
                maxPage = 0;
                minPage = 0;
                currPage = 0;
                boolean isPackOrder = false;

                if (book instanceof EpubBook) {
                    isPackOrder = ((EpubBook) book).isPackOrder();
                }

                // The old bar's max, min and current progress carry over to the new bar. With no
                // old bar, all three stay 0.
                if (readMenuBar != null) {
                    maxPage = readMenuBar.mMaxValue;
                    minPage = readMenuBar.mMinValue;
                    currPage = readMenuBar.mCurProgress;
                }

                // A new bar is built on every open. book and its book item must be non-null at
                // this point, because this code reads mBookID directly.
                readMenuBar = new ReadMenu_Bar(getActivity(), book.getBookItem().mBookID, layoutCore.isCurtPageSupportWriteIdea(), isPackOrder);
                readMenuBar.setBookVip(isAdFree());
                readMenuBar.setProgress(maxPage, minPage, currPage);
                readMenuBar.isImmersive = immersive;
                readMenuBar.setAddBkVisible(!addedToShelf && book.needAddToShelf());
                readMenuBar.setRelationTingVisible(isAudioBarReady());
                // Night mode is taken from the theme name, so any theme whose name starts with
                // "theme_bg_yejian" counts as night.
                isNightTheme = ConfigMgr.getInstance().getReadConfig().mUseTheme
                        .startsWith("theme_bg_yejian");
                readMenuBar.setNightCheck(isNightTheme);
                readMenuBar.setListenerBright(new ListenerBright() {
                    @Override
                    public void onChangeBright(float bright) {
                    }

                    @Override
                    public void onSwitchNight(boolean isNight) {
                        configChanger.enableNightMode(isNight, book.isEpub());
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("tg", isNight ? "1" : "0");
                        BEvent.event("bkmu0701", map);
                    }

                    @Override
                    public void onSwitchSys(boolean isSys) {
                        configChanger.enableAutoBrightness(isSys);
                        // The branch follows the stored auto-brightness flag, not the isSys
                        // argument, and sends the same event with "1" or "0".
                        if (ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness) {
                            txtActivity.setBrightnessToSystem();
                            ArrayMap<String, String> map = new ArrayMap<>();
                            map.put("tg", "1");
                            BEvent.event("bkmu0703", map);
                        } else {
                            txtActivity.setBrightnessToConfig();
                            ArrayMap<String, String> map = new ArrayMap<>();
                            map.put("tg", "0");
                            BEvent.event("bkmu0703", map);
                        }
                    }

                });
                readMenuBar.setMenuOpenCloseListener(new ReadMenu_Bar.MenuOpenCloseListener() {
                    @Override
                    public void menuOpen(int id) {
                        // The pending flag is cleared on the first open callback, whatever the
                        // window id.
                        if (menuOpenPending) {
                            menuOpenPending = false;
                        }
                    }

                    @Override
                    public void menuClose(int id) {
                    }
                });
                setupReadMenu(readMenuBar);
                LOG.I("LOG", "----- mEnableShowSysBar:" + ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar);
                // When the reader hides the system bars, they are shown while the menu is open and
                // hidden again in onClosed. The bar padding is the fixed menu head height, or the
                // status bar height in multi-window mode.
                if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                    SystemBarUtil.setSystemBarEnabled(tintManager, true);
                    txtActivity.showSystemStatusBar();
                    // 以下是多窗口模式
                    if (!APP.isInMultiWindowMode) {
                        readMenuBar.setBarPadding(IMenu.MENU_HEAD_HEI);
                    } else {
                        readMenuBar.setBarPadding(getStatusBarHeight(getActivity()));
                    }
                }
                readMenuBar.setMenus(IMenu.initReadMenu());
                // The page text is captured when the menu opens. The idea panel uses this copy,
                // not the page that is current when the button is clicked.
                final String pageContent = layoutCore.getPageContent();
                readMenuBar.setIdeaOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (layoutCore.isHtmlFeePageCur()) {
                            APP.showToast(R.string.book_pre_read_idea);
                            return;
                        }
                        // The bundle marks the idea as tied to a book only when the book id is
                        // positive.
                        final Bundle b =
                                ActionPanel.createBundle(pageContent, "", ConfigMgr.getInstance()
                                        .getReadConfig().mEnableSendIdeaOnlyForself, book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0);
                        saveIdeaBundle(b);
                        ideaDialog = new ActionPanel(getActivity(), new ActionPanel.IdeaEditListener() {

                            @Override
                            public void onIdeaEdit(String ideaContent, String embededIdeaContent, boolean isPrivate) {
                                // The panel window is dismissed and the content stored before the
                                // empty check. An empty edit therefore still updates the stored
                                // content, but it adds no idea.
                                BookBrowserFragment.this.mControl.dissmiss(900000002);
                                setIdeaContent(ideaContent, embededIdeaContent, isPrivate);
                                if (TextUtils.isEmpty(ideaContent)) {
                                    return;
                                }
                                addIdea(ideaContent, embededIdeaContent, isPrivate);
                            }

                        }, b);
                        ideaDialog.show();
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("way", "0");
                        BEvent.event("bkmu_idea", map);
                        if (mControl.canCloseMenu()) {
                            mControl.dissmiss(900000000);
                        }
                    }
                });

                readMenuBar.setListenerWindowStatus(new ListenerWindowStatus() {
                    @Override
                    public void onClosed(int id) {
                        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                            SystemBarUtil.setSystemBarEnabled(tintManager, false);
                            txtActivity.hideSystemStatusBar();
                        }
                        // The navigation bar is left alone if window 900000001 is showing, or if
                        // the activity is gone or finishing.
                        if (mControl.isShowing(900000001) || getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        SystemBarUtil.closeNavigationBar(getActivity());
                    }

                    @Override
                    public void onOpened(int id) {
                    }
                });

                readMenuBar.setListenerMenuBar(new ListenerMenuBar() {
                    @Override
                    public void onMenuBar(int resId, int id, int index, int listId) {
                        switch (id) {
                            case 6:
                                mControl.dissmiss(resId);
                                BookListDetailHelper.openBookDetail(getBookId3());
                                break;
                            case 18: {
                                addedToShelf = true;
                                GDTActionHelper.onAddBookshelf();
                                APP.showToast(APP.getString(R.string.toast_add_bookshelf_success));
                                ArrayMap<String, String> map = new ArrayMap<>();
                                map.put("page_type", "reading");
                                map.put("page_key", String.valueOf(book.getBookItem().mBookID));
                                map.put("cli_res_type", "fn_join_bookshelf");
                                PluginRely.clickEvent(map, true, null);
                            }
                            break;
                            case 1:
                                BEvent.event("bkmu01");
                                mControl.dissmiss(resId);
                                // The menu is dismissed first, and the fragment finishes 100 ms
                                // later.
                                getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        BookBrowserFragment.this.finish();
                                    }
                                }, 100);
                                break;
                            case 2:
                                BEvent.event("bkmu02");
                                showSearchWindow();
                                break;
                            case 3:
                                if (layoutCore.isHtmlFeePageCur()) {
                                    APP.showToast(R.string.book_pre_read_book_mark);
                                    return;
                                }
                                BEvent.event("bkmu03");
                                TaskMgr.getInstance().addFeatureTask(7);
                                // A bookmark at the current position is added only if none exists
                                // there. An existing mark and a failed add show the same failure
                                // toast.
                                if (book.hasBookMark(null, 0, 0)) {
                                    APP.showToast(getResources().getString(
                                            R.string.toast_read_add_mark_fail));
                                } else if (book.addBookMark(null, 0, 0)) {
                                    if (highLighter != null) {
                                        highLighter.setBookMarks(book.getBookMarks());
                                    }
                                    // The page is redrawn unless the effect mode is 3 in
                                    // single-page layout.
                                    if (layoutCore.getcurrentEffectMode() != 3 || layoutCore.isTwoPage()) {
                                        layoutCore.onRefreshPage(false);
                                    }
                                } else {
                                    APP.showToast(getResources().getString(
                                            R.string.toast_read_add_mark_fail));
                                }
                                SystemBarUtil.closeNavigationBar(getActivity());
                                break;
                            case 4: {
                                // "more": its list's entries come back here by their ids
                                final ListenerMenuBar menuBar = this;
                                ZYMenuPopWindow more = new ZYMenuPopWindow(getActivity(), Util.dipToPixel2(getActivity(), 140), -2);
                                more.setMenuItems(IMenu.initReadMoreMenu(book.hasBookMark(null, 0, 0)));
                                more.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
                                        menuBar.onMenuBar(resId, (int) itemId, position, listId);
                                    }
                                });
                                more.show(readMenuBar, Gravity.RIGHT | Gravity.TOP, 0, listId);
                            }
                            break;
                            case 8:
                                if (book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0) {
                                    // Opening the circle page resets that book's recent count,
                                    // stored under "circle_recent_count" plus the book id. This is
                                    // done only for a positive id.
                                    SPHelper.getInstance().setInt("circle_recent_count" + book.getBookItem().mBookID, 0);
                                }
                                openBbsPage();
                                break;
                            case 9:
                                // The menu closes before the TTS check, so a toast for a book
                                // without TTS appears with the menu already gone.
                                if (PrivilegeManager.getInstance().isPrivilegeAvailable(false)) {
                                    mControl.dissmiss(resId);
                                } else {
                                    readMenuBar.closeWithoutAnimation();
                                }
                                if (book == null || !book.canTts()) {
                                    APP.showToast(R.string.book_forbiden_tts);
                                    return;
                                }
                                // TTS starts, or the read type dialog shows, only when
                                // isOrientationLockable is true. The statistics call runs in every
                                // case, and any Throwable it raises is ignored.
                                boolean isOrientation = isOrientationLockable();
                                if (isOrientation) {
                                    if (relation != null) {
                                        showReadTypeDialog();
                                    } else {
                                        startTts();
                                    }
                                }
                                try {
                                    BehaviorHelper.onTtsClick(book.getBookItem().mName, bookId, isOrientation);
                                } catch (Throwable e) {
                                    // statistics only; failures are ignored
                                }
                                break;
                            case 10:
                                BEvent.event("check_issues");
                                dismissWindow(resId);
                                break;
                            case 11:
                                SystemBarUtil.closeNavigationBar(getActivity());
                                break;
                            case 12:
                                ArrayMap<String, String> params = new ArrayMap<>();
                                params.put("pos", String.valueOf(BID.MenuPosition.bookview_top_menu.ordinal()));
                                params.put("bid", String.valueOf(book.getBookItem().mBookID));
                                // The chapter index is sent 1-based: chapter index 0 is sent as
                                // "1".
                                params.put("cid", String.valueOf((layoutCore.getChapIndexCur() + 1)));
                                params.put("type", "book");
                                BEvent.event("bkReward", params);
                                String url = URL.URL_BOOK_REWARD + book.getBookItem().mBookID + "&pk=client_reReward&type=book";
                                EntranceRouter.openUrl(getActivity(), url, false, false);
                                break;
                            case 14: {
                                SPHelper.getInstance().setIdeaSwitch(false);
                                ideaManager.refresh();

                                ArrayMap<String, String> map = new ArrayMap<>();
                                map.put("tg", "0");
                                BEvent.event("bkmu_hide", map);
                            }
                            break;
                            case 15: {
                                SPHelper.getInstance().setIdeaSwitch(true);
                                // Ideas are loaded starting at currentIdeaId + 1. With the initial
                                // id of -1, that is 0.
                                ideaManager.loadIdeas(currentIdeaId + 1, ideaCallback);
                                ideaManager.refresh();

                                ArrayMap<String, String> map = new ArrayMap<>();
                                map.put("tg", "1");
                                BEvent.event("bkmu_hide", map);
                            }
                            break;
                            case 16:
                                BEvent.event("bkmu03");
                                TaskMgr.getInstance().addFeatureTask(7);

                                ArrayList<BookMark> removeList = new ArrayList<BookMark>();
                                // Bookmarks on the current page are collected first and deleted
                                // after the loop, so the highlighter's list is not changed while
                                // it is being iterated.
                                for (BookMark bookmark : highLighter.getBookMarks()) {
                                    // 当前页包含书签
                                    if (layoutCore.isPositionInCurPage(bookmark.mPositon)) {
                                        removeList.add(bookmark);
                                    }
                                }

                                if (removeList.size() > 0) {
                                    // On a successful delete, the highlighter list is trimmed in
                                    // place and the removed marks are cached. On failure, the list
                                    // is reloaded from the book so both sides match again.
                                    if (book.deleteBookMarks(removeList)) {
                                        highLighter.getBookMarks().removeAll(removeList);
                                        syncBookMarks(removeList);
                                    } else {
                                        highLighter.setBookMarks(book.getBookMarks());
                                    }
                                    if (layoutCore.getcurrentEffectMode() != 3 || layoutCore.isTwoPage()) {
                                        layoutCore.onRefreshPage(false);
                                    }

                                }
                                SystemBarUtil.closeNavigationBar(getActivity());
                                break;
                            case 21:
                                // Toggling update notices needs a login first. Then push must be
                                // enabled, unless the push tip was ignored before.
                                if (!PluginRely.isLoginSuccess()) {
                                    PluginRely.login(getActivity());
                                    return;
                                }
                                if (!PushHelper.isPushEnabled() && !pushTipIgnored) {
                                    showPushPermissionDialog();
                                    return;
                                }
                                toggleUpdateNotify();
                                break;
                            case 22:
                                openReportPage();
                                break;
                            case 23:
                                mControl.dissmiss(resId);
                                mPresenter.shareApp();
                                break;
                            case 24:
                                mControl.dissmiss(resId);
                                // Without the privilege, the privilege page opens. Otherwise
                                // chapters are downloaded.
                                if (!PrivilegeManager.getInstance().isPrivilegeAvailable(false)) {
                                    PrivilegeManager.getInstance().openPrivilegePage(0, false);
                                } else {
                                    downloadChapters();
                                }
                                break;
                            case 38:
                                mControl.dissmiss(resId);
                                openSendGiftPage();
                                break;
                            case 39:
                                mControl.dissmiss(resId);
                                if (audioBean != null) {
                                    openAudioClubPage(audioBean);
                                }
                                break;

                            default:
                                break;
                        }
                    }
                });

                readMenuBar.setIWindowMenu(new IWindowMenu() {
                    @Override
                    public void onClickItem(MenuItem menu, View v) {
                        if (menu == null) {
                            return;
                        }

                        switch (menu.mId) {
                            case 1:
                                BEvent.event("bkmu12");
                                showProgressWindow();
                                break;
                            case 3: {
                                if (book != null && book.getBookItem() != null) {
                                    BehaviorHelper.onButtonClick("reading", book.getBookItem().mName, bookId,
                                            "light", "亮度", "button_bar", "底部按钮栏", null);
                                }
                                showBrightnessWindow();
                            }
                            break;
                            case 5:
                                SystemBarUtil.closeNavigationBar(getActivity());
                                getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        BEvent.event("bkmu_catalog");
                                        showCatalogWindow(false);
                                    }
                                }, 200);
                                break;
                            case 6:
                                openReaderSetting();
                                break;
                            case 7:
                                showFontWindow();
                                break;
                            case 9:
                                switchScreenDirection();
                                break;
                            case 14:
                                toggleNightMode();
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onLongClickItem(MenuItem item, View v) {

                    }
                });
                readMenuBar.setIRedPointListener(new WindowMenu_Bar.IRedPointListener() {
                    @Override
                    public void onViewShow(int menuId, View redDot) {
                        switch (menuId) {
                            // 红点：在线听
                            case 9: {
                                String downloadPath = FileDownloadConfig.getDownloadFullPath("plugin_tts");
                                FileDownload task = FileDownloadManager.getInstance().getTask(downloadPath);
                                float local = SPHelperTemp.getInstance().getFloat("tts_plug_version", 0);
                                PluginItem torbedorPlugin = new PluginItem("plugin_tts");
                                double newest = PluginUtil.getPluginNewestVersion("plugin_tts");
                                // The TTS red dot needs all three: a download task for the plugin,
                                // a stored version below the newest, and the plugin item reporting
                                // an update to that newest version.
                                if (task != null && local < newest && torbedorPlugin.hasUpdate(newest)) {
                                    redDot.setVisibility(View.VISIBLE);
                                } else {
                                    redDot.setVisibility(View.GONE);
                                }
                            }
                            break;
                            // 红点：摘记
                            case 4:
                                // The notes red dot shows only while this book's counter is above
                                // zero.
                                if (RedPointCounter.getCount(getBookIdNumber()) > 0) {
                                    redDot.setVisibility(View.VISIBLE);
                                } else {
                                    redDot.setVisibility(View.GONE);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });

                readMenuBar.setAudioShowClickListener(new PlayTrendsView.AudioShowListener() {
                    @Override
                    public void onShow() {
                        // The audio exposure event is sent at most once per fragment instance.
                        // Clicks are logged every time.
                        if (!audioExposed) {
                            ArrayMap<String, String> params = new ArrayMap<>();
                            params.put("page_type", "reading");
                            params.put("page_key", getBookId3());
                            params.put("cli_res_type", "expose");
                            params.put("block_type", "fn_play");
                            BEvent.showEvent(params, true, null);
                            audioExposed = true;
                        }
                    }

                    @Override
                    public void onClick() {
                        ArrayMap<String, String> params = new ArrayMap<>();
                        params.put("page_type", "reading");
                        params.put("page_key", getBookId3());
                        params.put("cli_res_type", "fn_play");
                        BEvent.clickEvent(params, true, null);
                    }
                });

                // The menu is shown under id 900000000, the same id that is dismissed wherever the
                // menu is closed.
                mControl.show(900000000, readMenuBar);
                readMenuBar.isMagazine(book.getBookItem().mResourceType == 1);

                // The pack order entry is shown for book types 10 and 24.
                if (book.getBookItem().mType == 10 ||
                        book.getBookItem().mType == 24) {
                    readMenuBar.VISIBLEPackOrder();
                }

                // The cache entry is hidden when getBookId2 returns false.
                if (!getBookId2()) {
                    readMenuBar.setCacheGone();
                }
                //延迟引导
                nightShadowLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (book == null || book.getBookItem() == null || book.getBookItem().mBookID == 0) {
                            return;
                        }
                        // The gift guide is skipped if its flag is already set, if the book is not
                        // pack order, or if a bar exists but its gift is not shown.
                        if (SPHelperTemp.getInstance().getBoolean("guide_send_gift", false)) {
                            return;
                        }
                        boolean isPackOrder = false;
                        if (book instanceof EpubBook) {
                            isPackOrder = ((EpubBook) book).isPackOrder();
                        }
                        if (!isPackOrder) {
                            return;
                        }
                        if (readMenuBar != null && !readMenuBar.isGiftShown()) {
                            return;
                        }
                        if (guideHelper == null) {
                            guideHelper = new GuideView();
                        }
                        guideHelper.show(getActivity(), nightShadowLayout, "guide_send_gift");
                    }
                }, 200);
            }
        }, immersive ? 100 : 0);

    }

    public int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the resource is missing, so the height falls back to 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public void showPushPermissionDialog() {
        AlertDialogController controller = new AlertDialogController();
        String message = getString(R.string.warn_push_permission);
        controller.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int what, Object msg) {
                // Code 12 only logs the cancel click. It returns before the activity check, so the
                // click is recorded even when the fragment has no activity.
                if (what == 12) {
                    if (null != book && null != book.getBookItem()) {

                        ArrayMap<String, String> arg = new ArrayMap<>();
                        arg.put("page_type", "reading");
                        arg.put("page_name", book.getBookItem().mName);
                        arg.put("page_key", String.valueOf(book.getBookItem().mBookID));
                        arg.put("cli_res_type", "cancel");
                        arg.put("block_type", "window");
                        arg.put("block_name", "禁用提示弹窗");
                        arg.put("block_id", "");
                        arg.put("block_pos", "");
                        PluginRely.clickEvent(arg, true, null);
                    }
                    return;
                }

                if (getActivity() == null) {
                    return;
                }

                //跳转到通用设置
                if (what == 11) {
                    // Opens the settings screen for a result. Codes other than 11 and 12 do
                    // nothing.
                    Intent setting = new Intent(getActivity(), ActivityMySetting.class);
                    getActivity().startActivityForResult(setting, 36866);
                    PluginRely.overridePendingTransition();
                    if (null != book && null != book.getBookItem()) {

                        ArrayMap<String, String> arg = new ArrayMap<>();
                        arg.put("page_type", "reading");
                        arg.put("page_name", book.getBookItem().mName);
                        arg.put("page_key", String.valueOf(book.getBookItem().mBookID));
                        arg.put("cli_res_type", "set");
                        arg.put("block_type", "window");
                        arg.put("block_name", "禁用提示弹窗");
                        arg.put("block_id", "");
                        arg.put("block_pos", "");
                        PluginRely.clickEvent(arg, true, null);
                    }
                }
            }
        });
        controller.showDialog(getActivity(), message, "", getString(R.string.op_no), getString(R.string.op_go_to_settings), true, true);
        // The exposure event is logged right after showDialog, and only when the book and its item
        // are present.
        if (null != book && null != book.getBookItem()) {

            ArrayMap<String, String> arg = new ArrayMap<>();
            arg.put("page_type", "reading");
            arg.put("page_name", book.getBookItem().mName);
            arg.put("page_key", String.valueOf(book.getBookItem().mBookID));
            arg.put("cli_res_type", "expose");
            arg.put("block_type", "window");
            arg.put("block_name", "禁用提示弹窗");
            arg.put("block_id", "");
            arg.put("block_pos", "");
            PluginRely.showEvent(arg, true, null);
        }
    }

    /**
     * 打开或者关闭书籍更新通知
     */
    public void toggleUpdateNotify() {
        // Without a book id nothing is requested and no toast is shown.
        if (StringUtils.isEmptyNull(bookId))
            return;

        // The set parameter asks for the opposite of the current state: 0 when notifications are
        // on, 1 when they are off. The new state is taken from the server's reply, not flipped
        // locally.
        String url = URL.URL_CHANGE_UPDATE_NOTIFY + "&bookId=" + bookId + "&set=" + (mUpdateNotifyOn ? 0 : 1);
        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {
            @Override
            public void onHttpEvent(int what, Object ret, Object... params) {
                // A null ret becomes the text "null", which fails JSON parsing and ends in the
                // failure toast.
                String response = String.valueOf(ret);
                switch (what) {
                    case 0:
                        // Toasts are posted to the application handler rather than shown directly
                        // from the HTTP callback.
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                APP.showToast(R.string.open_book_drm_no_net);
                            }
                        });
                        break;
                    case 5:
                        if (response != null) {
                            try {
                                JSONObject object = new JSONObject(response);
                                if (object.optInt("code") == 0) {
                                    JSONObject objBody = object.optJSONObject("body");
                                    if (objBody != null) {
                                        // optBoolean gives false when "state" is missing. When
                                        // body is absent, the success toast still shows and is
                                        // based on the unchanged state.
                                        mUpdateNotifyOn = objBody.optBoolean("state");
                                        SerialNotifyHelper.setUpdateNotify(bookId, mUpdateNotifyOn);
                                        if (null != book && null != book.getBookItem()) {
                                            logUpdateNotifyEvent(bookId, book.getBookItem().mName, mUpdateNotifyOn);
                                        }
                                    }
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            APP.showToast(mUpdateNotifyOn ? R.string.toast_update_notify_on : R.string.toast_update_notify_off);
                                        }
                                    });
                                } else {
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            APP.showToast(R.string.toast_update_notify_failed);
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        APP.showToast(R.string.toast_update_notify_failed);
                                    }
                                });
                            }
                        }
                        break;
                }
            }
        };
        PluginRely.getUrlString(false, PluginRely.appendURLParam(url), listener, null);
    }

    /**
     * Logs the new state as "open" or "close" under the update_notice click type.
     */
    public static void logUpdateNotifyEvent(String bookId, String bookName, boolean openUpdateNotice) {
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_name = bookName;
        data.page_key = bookId;
        data.cli_res_type = "update_notice";
        ArrayMap extMap = new ArrayMap<>();
        extMap.put("type", openUpdateNotice ? "open" : "close");
        data.ext = extMap;
        Util.clickEvent(data);
    }

    public void fetchUpdateNotify() {
        // When Device.getNetType() returns -1, the state comes from the locally stored list
        // instead of the server.
        if (Device.getNetType() == -1) {
            loadUpdateNotifySetting();
            return;
        }
        String url = URL.URL_GET_UPDATE_NOTIFY + "&bookId=" + bookId;
        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {
            @Override
            public void onHttpEvent(int what, Object ret, Object... params) {
                String response = String.valueOf(ret);
                // Only callback code 5 is read. Any other code, or a reply whose code is not 0,
                // leaves mUpdateNotifyOn unchanged and shows nothing.
                if (what == 5) {
                    if (response != null) {
                        try {
                            JSONObject object = new JSONObject(response);
                            if (object.optInt("code") == 0) {
                                JSONObject objBody = object.optJSONObject("body");
                                if (objBody != null) {
                                    mUpdateNotifyOn = objBody.optBoolean("state");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        PluginRely.getUrlString(false, PluginRely.appendURLParam(url), listener, null);
    }

    private void loadUpdateNotifySetting() {
        String serialNotify = SPHelperTemp.getInstance().getString("serialNotify", "");
        if (StringUtils.isEmptyNull(serialNotify)) {
            mUpdateNotifyOn = false;
            return;
        }

        String[] ids = serialNotify.split(",");
        // split drops trailing empty strings, so a value made only of commas, such as ",,", yields
        // an empty array and counts as off.
        if (ids.length == 0) {
            mUpdateNotifyOn = false;
            return;
        }

        String userId = Account.getInstance().getUserName();
        // Without a user name or book id the method returns before any assignment, so
        // mUpdateNotifyOn keeps the value it already had.
        if (StringUtils.isEmptyNull(userId) || StringUtils.isEmptyNull(bookId))
            return;

        // The stored list holds the decimal text of String.hashCode() of bookId followed by the
        // user name, so a match needs that same order. For example, "ab".hashCode() is 97*31+98 =
        // 3105 and is stored as "3105"; a negative hash keeps its leading minus sign.
        int flag = (bookId + userId).hashCode();
        for (String item : ids) {
            if (item.equals(String.valueOf(flag))) {
                mUpdateNotifyOn = true;
                return;
            }
        }
        mUpdateNotifyOn = false;
    }

    /**
     * At most one dialog is shown at a time. It is built once and reused while set; a selection
     * dismisses it and clears the field, so the next call builds a fresh one.
     */
    private void showReadTypeDialog() {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        if (dialog == null) {
            ReadTypeDialogView dialogView = new ReadTypeDialogView(getActivity(), new ReadTypeDialogView.ReadTypeListener() {
                @Override
                public void onTypeSelected(int type) {
                    switch (type) {
                        case 1:
                            startTts();

                            // Building the event throws if book or its item is null. Any throwable
                            // is swallowed so the selection still reaches the counter update and
                            // the dismissal.
                            try {
                                ArrayMap<String, String> extMap = new ArrayMap<>();
                                extMap.put("page_type", "reading");
                                extMap.put("page_name", book.getBookItem().mName);
                                extMap.put("page_key", bookId);
                                extMap.put("cli_res_type", "tts");
                                extMap.put("cli_res_name", "语音朗读");
                                extMap.put("block_type", "window");
                                extMap.put("block_name", "阅读方式弹窗");
                                BEvent.clickEvent(extMap, true, null);
                            } catch (Throwable e) {

                            }
                            break;
                        case 2:
                            // The chapter number passed on is one-based, so page chapter index 0
                            // is sent as 1. TTS is stopped only when access is granted.
                            if (ListenPermission.instance().checkAccess(relation, 1, layoutCore.getPageMaxChapterIndex() + 1)) {
                                ttsController.stopTts(BID.TTSStopBy.notRecord, true);
                            }

                            try {
                                ArrayMap<String, String> extMap = new ArrayMap<>();
                                extMap.put("page_type", "reading");
                                extMap.put("page_name", book.getBookItem().mName);
                                extMap.put("page_key", bookId);
                                extMap.put("cli_res_type", "treader");
                                extMap.put("cli_res_name", "真人朗读");
                                extMap.put("block_type", "window");
                                extMap.put("block_name", "阅读方式弹窗");
                                BEvent.clickEvent(extMap, true, null);
                            } catch (Throwable e) {

                            }
                            break;
                        default:
                            break;
                    }

                    // The per-book counter grows on every selection, including types other than 1
                    // and 2.
                    int times = SettingsDb.getInstance().getInt("bookRelation" + bookId, 0);
                    SettingsDb.getInstance().setInt("bookRelation" + bookId, times + 1);

                    dialog.dismiss();
                    dialog = null;
                }
            });
            dialog = ZYDialog.newDialog(getActivity()).setRootView(dialogView).setGravity(Gravity.CENTER).create();
        }

        dialog.show();

        try {
            ArrayMap<String, String> extMap = new ArrayMap<>();
            extMap.put("page_type", "reading");
            extMap.put("page_name", book.getBookItem().mName);
            extMap.put("page_key", bookId);
            extMap.put("cli_res_type", "expose");
            extMap.put("block_type", "window");
            extMap.put("block_name", "阅读方式弹窗");
            BEvent.showEvent(extMap, true, null);
        } catch(Throwable e) {

        }
    }

    private void addIdea(String text, String abstractText, boolean isAbstract) {
        PercentIdeaBean bean = new PercentIdeaBean();
        bean.bookId = book.getBookItem().mID;
        bean.percent = layoutCore.getPageMaxPercentInChapter();
        // Stored chapter ids are one-based, so index 0 becomes 1. The fallback chapter name below
        // does the same and formats index 4 as 5.
        bean.chapterId = layoutCore.getPageMaxChapterIndex() + 1;
        bean.positionS = layoutCore.getPageMinPosition();
        bean.positionE = layoutCore.getPageMaxPosition();
        bean.style = System.currentTimeMillis();
        bean.chapterName = TextUtils.isEmpty(layoutCore.getChapterNameCur()) ?
                String.format(APP.getString(R.string.idea_from_chapter), (layoutCore.getChapIndexCur() + 1))
                : layoutCore.getChapterNameCur();
        bean.remark = text;
        bean.noteType = isAbstract ? 1 : 2;
        // The random UUID keeps two ideas saved at the same percent distinct.
        bean.unique = bean.percent + "_" + UUID.randomUUID().toString();
        bean.summary = abstractText;

        // Order: save through the manager, insert into the local store, notify listeners, and then
        // refresh the info bar.
        ideaManager.saveIdea(bean, false, null);
        IdeaStore.getInstance().insert(bean);
        ideaManager.notifyIdeaAdded(bean);

        layoutCore.onRefreshInfobar();
        showIdeaGuide(isAbstract);
    }

    /**
     * 提交本书书签对应的同步记录；类型为3、4的书不处理
     */
    private void syncBookMarks(ArrayList<BookMark> marks) {
        if (book.getBookItem().mType != 3 && book.getBookItem().mType != 4) {
            String bookKey = MarkKeys.getBookKey(book.getBookItem());
            if (StringUtils.isEmpty(bookKey)) {
                return;
            }
            ArrayList<String> markKeys = new ArrayList<>();
            // A null list counts as empty, so a sync record with no mark keys is still submitted
            // for the book.
            int count = marks == null ? 0 : marks.size();
            for (int index = 0; index < count; index++) {
                markKeys.add(MarkKeys.getMarkKey(bookKey, marks.get(index).mPositon));
            }
            MarkSyncManager.getInstance().submit(1, bookKey, markKeys);
            return;
        }
    }

    private void toggleNightMode() {
        runWithBitmapFade(new Runnable() {
            @Override
            public void run() {
                // The flag flips first so the highlighter, config and menu bar all receive the new
                // mode. The click event reads the mode back from ConfigMgr after enableNightMode
                // has run.
                mNightMode = !mNightMode;
                if (highLighter != null) {
                    highLighter.setNightMode(mNightMode);
                }
                configChanger.enableNightMode(mNightMode, book.nightModeOption());
                if (readMenuBar != null) {
                    readMenuBar.refreshWhenNightChanged();
                }
                txtActivity.setBrightnessToConfig();
                ArrayMap<String, String> eventMap = new ArrayMap<>();
                eventMap.put("tg", mNightMode ? "1" : "0");
                BEvent.event("bkmu0701", eventMap);
                Map<String, String> clickMap = new ArrayMap<>();
                clickMap.put("bar", "mutil");
                clickMap.put("page_type", "reading");
                clickMap.put("cli_res_type", "switch_day_and_night");
                clickMap.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
                clickMap.put("book_type", bookType);
                BEvent.clickEvent(clickMap, true, null);
                refreshBook();
            }
        });
    }

    /**
     * Wires the read-type panel: page-turn effect buttons, the
     * TTS/AUTO/SCREEN/PROTECT_EYES/FULL_SCREEN_FLIP/SETTING toggles, and the long press on eye
     * protection.
     */
    private void setupReadTypeMenu(final WindowReadFont windowReadFont) {
        final WindowReadType readType = windowReadFont.getWindowReadType();
        readType.isImmersive = isImmersive2();
        readType.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        });
        readType.setOnReadTypeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The effect id comes from the button tag. Type 3 is the scroll effect; every
                // other type maps to the normal Read mode below.
                int type = (Integer) (v.getTag());

                boolean isDouble = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
                Configuration configuration = getResources()
                        .getConfiguration();
                // A null configuration counts as portrait, so the two-page guard below never
                // blocks in that case.
                boolean isLandscape = configuration == null ? false
                        : configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
                // In landscape with two-page layout, only type 1 is accepted. Any other effect is
                // refused before the scroll checks run.
                if ((type != 1) && isLandscape && isDouble) {
                    APP.showToast(APP.getString(R.string.hs_two_page_not_scroll_page));
                    return;
                } else if (type == 3) {
                    BehaviorHelper.onScrollModeClick(
                            book.getBookItem().mName,
                            bookId, PrivilegeManager.getInstance().isPrivilegeAvailable(false),
                            v.isSelected());
                    if (book.isVerticalLayout()) {
                        APP.showToast(APP.getString(R.string.vertical_layout_not_import_Flipreading));
                        return;
                    }

                    if (layoutCore.isHtmlFeePageCur()) {
                        APP.showToast(APP.getString(R.string.book_pre_read_scroll_page));
                        return;
                    }
                    if (book.isScrollDisabled()) {
                        APP.showToast(APP.getString(R.string.book_not_scroll_page));
                        return;
                    }
                    // If the orientation cannot be locked, the panel just closes and the effect
                    // stays unchanged.
                    if (!isOrientationLockable()) {
                        windowReadFont.closeWithoutAnimation();
                        return;
                    }
                }
                // Selection and analytics come first. The effect and read mode are set before the
                // layout core reloads, so the reload sees both.
                readType.setPageItemSelector(v);
                ArrayMap<String, String> maps = new ArrayMap<>();
                maps.put("set", String.valueOf(type));
                BEvent.event("mu050804", maps);

                configChanger.turnBookEffectTo(type);
                if (type == 3) {
                    configChanger.readModeTo(Config_Read.ReadMode.Scroll);
                } else {
                    configChanger.readModeTo(Config_Read.ReadMode.Read);
                }
                layoutCore.setConfigEffectMode(type);
                layoutCore.reloadTurnEffect();

                // Ideas and the audio layout depend on the new effect, so they are refreshed last.
                ideaManager.refresh();
                refreshAudioLayout(false);
            }
        });

        readType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String tag = (String) v.getTag();
                if ("TTS".equals(tag)) {
                    startTts();
                } else if ("AUTO".equals(tag)) {
                    BehaviorHelper.onAutoScrollClick(book.getBookItem().mName,
                            bookId, PrivilegeManager.getInstance().isPrivilegeAvailable(false));

                    if (layoutCore.isHtmlFeePageCur()) {
                        APP.showToast(R.string.book_pre_read_auto_scroll);
                        return;
                    }

                    // The panel closes before the checks, so it is gone even when auto scroll is
                    // refused. The fee-page case above returns earlier and leaves it open.
                    windowReadFont.closeWithoutAnimation();
                    if (layoutCore.isTwoPage()) {
                        APP.showToast(APP.getString(R.string.double_flip_not_import_autoreading));
                    } else if (book.isVerticalLayout()) {
                        APP.showToast(APP.getString(R.string.vertical_layout_not_import_autoreading));
                    } else if (isOrientationLockable()) {
                        // The feature task is only recorded when auto scroll is really attempted.
                        TaskMgr.getInstance().addFeatureTask(11);
                        showAutoScrollTip();
                        layoutCore.onTryStartAutoScroll();
                    }
                } else if ("SCREEN".equals(tag)) {
                    windowReadFont.closeWithoutAnimation();
                    switchScreenDirection();
                } else if ("PROTECT_EYES".equals(tag)) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    // The event logs the value being switched to: "1" when eye protection is about
                    // to turn on.
                    map.put("tg", !(ConfigMgr.getInstance().getReadConfig().mProtectEyes) ? "1"
                            : "0");
                    BEvent.event("ep_cartoon", map);
                    Util.changeProtectEyesMIUILocal(!ConfigMgr.getInstance().getReadConfig().mProtectEyes);
                    // The icon follows the config as it stands after the toggle call, not the
                    // value computed for the event.
                    if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                        readType.setEyeProctectBg(R.drawable.menu_eyes_icon2);
                        Util.setContentDesc(v, "eye_protect/on");
                    } else {
                        readType.setEyeProctectBg(R.drawable.menu_eyes_icon1);
                        Util.setContentDesc(v, "eye_protect/off");
                    }
                } else if ("FULL_SCREEN_FLIP".equals(tag)) { 
                	// The new value is computed once, so the icon, the content description, the
                	// event and the stored config all agree.
                	final boolean value = !ConfigMgr.getInstance().getReadConfig().mEnableFullScreenNextPage;
                	if (value) {
                		readType.setFullScreenNextPage(R.drawable.menu_fullscreen_flip_y);
                		Util.setContentDesc(v, "full_screen_paging/on");
                    } else {
                    	readType.setFullScreenNextPage(R.drawable.menu_fullscreen_flip);
                    	Util.setContentDesc(v, "full_screen_paging/off");
                    }
                    
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", value ? "1" : "0");
                    BEvent.event("mu050813", map);
                    
                    // The config is changed last, after the UI already shows the new state.
                    configChanger.enableFullScreenNextPage(value);
                } 
                else if ("SETTING".equals(tag)) {
                    BEvent.event("moreSetup");
                    windowReadFont.close();
                    openReaderSetting();
                }
            }

        });
        readType.setOnViewLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final String tag = (String) v.getTag();
                // Returning true consumes the long press only for eye protection. Other buttons
                // fall through to their normal click.
                if ("PROTECT_EYES".equals(tag)) {
                    mControl.dissmiss(windowReadFont.getId());
                    BEvent.event("mu050801");
                    Intent proctectEyesIntent = new Intent(getActivity(),
                            ActivitySettingProtectEyes.class);
                    getActivity().startActivity(proctectEyesIntent);
                    Util.overridePendingTransition(getActivity(), R.anim.push_left_in,
                            R.anim.push_left_out);
                    return true;
                }
                return false;
            }
        });

    }

    private void setupScreenMenu(WindowReadType readType) {
        final boolean isHor = txtActivity.isScreenPortrait();
        // The icon uses its vip variant while the privilege is available. The label text depends only
        // on isHor.
        readType.setAdjustScreenStatus(isHor, PrivilegeManager.getInstance().isPrivilegeAvailable(false) ? R.drawable.menu_screen_icon_h_vip : R.drawable.menu_screen_icon_h,
                APP.getString(isHor ? R.string.dialog_menu_read_screen_H : R.string.dialog_menu_read_screen_V));
        readType.setPageItemSelector(ConfigMgr.getInstance().getReadConfig().mBookEffectMode);
    }

    /**
     * Checks run in order: fee page, book TTS permission, plugin too old, plugin update. TTS only
     * starts if none of them returns first.
     */
    private void startTts() {
        if (layoutCore.isHtmlFeePageCur()) {
            APP.showToast(R.string.book_pre_read_tts);
            return;
        }

        // With no book loaded, the permission check is skipped rather than failing.
        if ((book != null) && !book.isTtsEnabled()) {
            APP.showToast(R.string.book_forbiden_tts);
            return;
        }

        /*
         * 检查插件
         */
        String ttsPluginKey = "plugin_tts";
        String ttsPlugPath = FileDownloadConfig.getDownloadFullPath(ttsPluginKey);
        FileDownload task = FileDownloadManager
                .getInstance().getTask(ttsPlugPath);
        float ttsPlugVersion = SPHelperTemp.getInstance().getFloat("tts_plug_version", 0);
        PluginRely ttsPlugRely = new PluginRely(ttsPluginKey);
        if (ttsPlugRely.isInstall(0, false)) {
            // An installed plugin older than 2.0 is never started; the controller is told it is
            // too old instead.
            if (ttsPlugRely.getCurrVersion() < 2.0) {
                ttsController.onPluginTooOld();
                return;
            }
        }

        double newVersion = PluginUtil.getPluginNewestVersion(ttsPluginKey);
        // The update prompt needs an existing download task, a newer published version than the
        // last one prompted, and the plugin to report that update. Storing newVersion means each
        // version prompts only once. The stored default of 0 means the first published version
        // above 0 can prompt.
        if ((task != null) && (ttsPlugVersion < newVersion)
                && ttsPlugRely.hasUpdate(newVersion)) {
            SPHelperTemp.getInstance().seFloat("tts_plug_version", (float) newVersion);
            ttsController.onPluginUpdate();
            return;
        }

        ttsController.start();
    }

    /**
     * 初始化底部栏
     */
    private void setupReadMenu(final ReadMenu_Bar readMenu) {
        // 进度调整
        boolean isShowByPage = ConfigMgr.getInstance().getReadConfig().mEnableShowPositionByPage;
        readMenu.initWindowReadProgress(layoutCore, isShowByPage, 0,
                layoutCore.isTwoPage() ? 2 : 1);
        // The position is captured once when the bar is set up. Every seek or chapter jump records
        // it as the reset point, so "Reset" returns to where the menu was opened.
        final String position = layoutCore.getPosition();

        readMenu.setListenerChangeSeek(new ListenerChangeSeek() {

            @Override
            public void onChangeSeek(View view, float progress) {
                book.setResetPosition(position);

                if (isShowByPage) {
                    book.jumpToPage((int) progress);
                } else {
                    // In percent mode the seek value is scaled down by 10000: a progress of 2500
                    // is passed as 0.25.
                    book.jumpToPercent(progress / 10000);
                }
                schedulePostCheckAudio();
                BEvent.event("bkmu1002");
            }
        });
        readMenu.setListenerSeekBtnClick(new ListenerSeekBtnClick() {

            @Override
            public void onClick(int max, int increment, boolean isForceRefresh, boolean isFirst) {
                book.setResetPosition(position);

                // Books of type 10 check isForceRefresh before isFirst and use openNextChapter.
                // Other types check isFirst first and use nextChapter(0, 0).
                if (book.getBookItem().mType != 10) {
                    if (isFirst) {
                        book.prevChapter(0, 0);
                    } else if (isForceRefresh) {
                        book.nextChapter(0, 0);
                    } else {
                        if (isShowByPage) {
                            // The target page is max plus the signed increment: max 12 with
                            // increment -1 jumps to page 11.
                            book.jumpToPage(max + increment);
                        } else {
                            // In chapter mode an increment of 0 moves nowhere.
                            if (increment > 0) {
                                book.nextChapter(0, 0);
                            } else if (increment < 0) {
                                book.prevChapter(0, 0);
                            }
                        }
                    }
                } else {
                    if (isForceRefresh) {
                        book.openNextChapter();
                        return;
                    } else if (isFirst) {
                        book.prevChapter(0, 0);
                        return;
                    } else {
                        if (isShowByPage) {
                            book.jumpToPage(max + increment);
                        } else {
                            if (increment > 0) {
                                book.nextChapter(0, 0);
                            } else if (increment < 0) {
                                book.prevChapter(0, 0);
                            }
                        }
                    }
                }
            }
        });
        readMenu.setPreNextClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadVipInfo();
                String tag = (String) v.getTag();
                // Tags are compared case-insensitively. loadVipInfo runs before every Reset, Pre
                // or Next click.
                if (tag.equalsIgnoreCase("Reset")) {
                    String pointPos = book.getResetPosition();
                    // Reset does nothing until some seek or chapter jump has stored a reset
                    // position.
                    if (pointPos != null) {
                        book.jumpToPosition(pointPos);
                        schedulePostCheckAudio();
                    }
                    updateIdeaEntrance(readMenu);
                } else if (tag.equalsIgnoreCase("Pre")) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", String.valueOf(0));
                    map.put("cid", String.valueOf(book.getBookItem().mBookID));
                    BEvent.event("bkmu1001", map);
                    book.setResetPosition(position);
                    if (book.hasPrevChapter()) {
                        book.openPrevChapter();
                        schedulePostCheckAudio();
                    } else {
                        APP.showToast(R.string.read_pre_Chap_frist);
                    }
                    updateIdeaEntrance(readMenu);
                } else if (tag.equalsIgnoreCase("Next")) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", String.valueOf(1));
                    map.put("cid", String.valueOf(book.getBookItem().mBookID));
                    BEvent.event("bkmu1001", map);
                    book.setResetPosition(position);
                    // The fee source is set before opening the next chapter, so any fee check it
                    // triggers is credited to this menu button.
                    FeeChecker.getInstance().setSource("CLI_bkmu1001", "ReadMenu");

                    if (book.hasNextChapter()) {
                        book.openNextChapter();
                    } else {
                        APP.showToast(R.string.read_next_Chap_last);
                    }
                    updateIdeaEntrance(readMenu);
                }
            }
        });

        // The divide-page callback exists only when progress is shown by page. Otherwise it is
        // cleared, so a later setup in percent mode drops the earlier one.
        if (isShowByPage) {
            dividePageCallback = new JNIDividePageCallback() {

                @Override
                public void onStart() {
                }

                @Override
                public void onEnd() {
                    // Finishing page division and a successful navigation both send 99, the same
                    // status.
                    readMenu.onChangeDivideStatus(99);
                }

                @Override
                public void onChange(int pageCount) {
                    readMenu.onChangeDivideStatus(pageCount);
                }
            };
        } else {
            dividePageCallback = null;
        }
        navigationCallback = new JNINavigationCallback() {
            @Override
            public void onNavigationSuccess() {
                readMenu.onChangeDivideStatus(99);
            }
        };
    }

    private void updateIdeaEntrance(ReadMenu_Bar readMenu) {
        final boolean isFanYe = layoutCore.isCurtPageSupportWriteIdea();
        // INVISIBLE keeps the entrance's space in the layout when the current page does not allow
        // ideas.
        readMenu.setIdeaEntranceVisibility(isFanYe ? View.VISIBLE : View.INVISIBLE);
        // The guide is only considered for a book with a positive id.
        if (isFanYe && book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0) {
            nightShadowLayout.post(new Runnable() {
                @Override
                public void run() {
                    // The page can change before the posted task runs, so support is checked
                    // again.
                    if (!layoutCore.isCurtPageSupportWriteIdea()) return;
                    if (!GuideHelper.canShow("guide_idea_menu_bottom", 1001)) {
                        return;
                    }
                    // One GuideView is created lazily and then reused.
                    if (guideHelper == null) {
                        guideHelper = new GuideView();
                    }
                    guideHelper.show(getActivity(), nightShadowLayout, "guide_idea_menu_bottom");
                }
            });
        }
    }

    /**
     * Shows nothing unless the config has at least one layout, one theme and one style, because
     * the window is built from all three lists.
     */
    private void showFontWindow() {
        if (ConfigMgr.getInstance().getLayouts().size() == 0) {
            return;
        }

        if (ConfigMgr.getInstance().getThemes().size() == 0) {
            return;
        }

        if (ConfigMgr.getInstance().getStyles().size() == 0) {
            return;
        }
        // 0 means no simplified/traditional switch, 1 means a partial switch and 2 means a full
        // switch.
        int supportedLanguages = 0;
        //判断是否支持繁简转换
        if (book.isLanguageSwitchSupported()) {
            if (book.isFullLanguageSwitchSupported()) {
                supportedLanguages = 2;
            } else {
                supportedLanguages = 1;
            }
        }
        final WindowReadFont fontWindow = new WindowReadFont(getActivity(), book, layoutCore.getLanguageMode(),
                supportedLanguages);
        fontWindow.setBookVip(isAdFree());
        activeWindow = fontWindow;
        String fontName = configChanger.getRenderConfig().getFontFamily();
        boolean isValid = false;
        if (fontName != null && !fontName.equals("")) {
            isValid = true;
        }
        {
            fontWindow.isImmersive = isImmersive2();
        }

        fontWindow.setListener(configChanger.getRenderConfig().getFontSize(),
                new ListenerFont() {

                    @Override
                    public void tryLoadFont() {

                        // Closes the window shown under the same id at the end of this method. The
                        // font plugin starts 300 ms later, once the window is gone.
                        mControl.dissmiss(900000001);
                        getHandler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                BEvent.event("more_fonts", 2);
                                Plugin.startFont(getActivity(), null, 18);
                            }
                        }, 300);
                    }

                    @Override
                    public void onChangeFontSize(int size) {
                        configChanger.sizeTo(size);
                        ArrayMap<String, String> map = new ArrayMap<String, String>();
                        map.put("val", String.valueOf(size));
                        BEvent.event("bkmu0501", map);
                    }

                    @Override
                    public void onChangeFont(String fontName) {
                        configChanger.fontFamilyTo(fontName, 0);
                        BEvent.event("bkmu0502", fontName);
                    }

                    @Override
                    public boolean changeLanguage(boolean simpleToTraditional) {

                        // Returns false when the book forbids the switch, and then nothing is
                        // changed or reported.
                        if (book != null && !book.canChangeLanguage()) {
                            APP.showToast(R.string.book_forbiden_fjc);
                            return false;
                        }
                        ArrayMap<String, String> map = new ArrayMap<String, String>();
                        map.put("bid", String.valueOf(book.getBookItem().mBookID));
                        // "tg" is "0" for simplified to traditional and "1" for the reverse.
                        map.put("tg", simpleToTraditional ? "0" : "1");
                        BEvent.event("bkmu060302", map);
                        configChanger.changeLauguage(simpleToTraditional);
                        // Search state is reset after the switch, so later searches run on the
                        // converted text.
                        if (searcher != null) {
                            searcher.reset();
                        }
                        return true;
                    }

                    @Override
                    public void gotoSettings() {
                        mControl.dissmiss(fontWindow.getId());
                        openReaderSetting();
                    }

                    @Override
                    public boolean changeHVLayout(boolean vLayout) {
                        // Only books with layout type 0 may switch between horizontal and vertical
                        // layout.
                        if (book != null && book.getLayoutType() != 0) {
                            APP.showToast(R.string.book_forbiden_layout_type_change);
                            return false;
                        }
                        ArrayMap<String, String> map = new ArrayMap<String, String>();
                        map.put("tg", vLayout ? "0" : "1");
                        BEvent.event("verTyp", map);
                        configChanger.changeHVLayout(vLayout);
                        // Keeps the highlighter's direction in step with the new layout.
                        isVerticalLayout = vLayout;
                        if (highLighter != null) {
                            highLighter.setIsVertical(isVerticalLayout);
                        }

                        // The turn effect is re-applied and ideas refreshed only when the effect
                        // mode is 3.
                        if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3) {
                            layoutCore.setConfigEffectMode(ConfigMgr
                                    .getInstance().getReadConfig().mBookEffectMode);
                            layoutCore.reloadTurnEffect();
                            ideaManager.refresh();
                        }
                        if (searcher != null) {
                            searcher.reset();
                        }
                        return true;
                    }

                });

        fontWindow.setUserSet(ConfigMgr.getInstance().getReadConfig().mUseTheme,
                ConfigMgr.getInstance().getReadConfig().mUseLayout,
                ConfigMgr.getInstance().getReadConfig().mUseStyle);
        fontWindow.setSummaryMap(ConfigMgr.getInstance().getThemes(),
                ConfigMgr.getInstance().getStyles(),
                ConfigMgr.getInstance().getLayouts());

        fontWindow.setListenerStyleItem(new StyleListener() {
            @Override
            public void onStyleItemSelected(final StyleItem styleItem, int type) {
                // A null item is ignored. In the switch below, type 1 picks a theme and type 2
                // picks a style together with its layout.
                if (styleItem == null) return;
                switch (type) {
                    case 1:
                        // The theme change runs under a snapshot cross-fade, so the old page fades
                        // out over the newly themed one.
                        runWithBitmapFade(new Runnable() {
                            @Override
                            public void run() {
                                if (styleItem.id.equalsIgnoreCase("theme_user")) {
                                    showBackgroundThemeWindow();
                                    EventMapData data = new EventMapData();
                                    data.page_type = "reading";
                                    data.page_name = "书籍阅读页";
                                    data.page_key = getBookId3();
                                    data.cli_res_type = "background";
                                    Util.clickEvent(data);
                                } else {
                                    configChanger.themeTo(styleItem.id);
                                    // A theme id starting with "theme_bg_yejian" turns the global
                                    // night flag on. Any other theme turns it off and is recorded
                                    // as the day reading style.
                                    if (styleItem.id.startsWith("theme_bg_yejian")) {
                                        ConfigMgr.getInstance().getReadConfig().changeReadNight(styleItem.id);
                                        ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
                                    } else {
                                        ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
                                        ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
                                    }
                                    ArrayMap<String, String> map = new ArrayMap<String, String>();
                                    map.put("val", styleItem.id);
                                    BEvent.event("bkmu0601", map);
                                }
                                // Runs after both branches, including the custom-background one.
                                reloadFeePage(-2);
                            }
                        });
                        break;
                    case 2:
                        if (styleItem.id.equalsIgnoreCase("theme_user")) {
                            showCustomDistanceWindow(styleItem);
                            EventMapData data = new EventMapData();
                            data.page_type = "reading";
                            data.page_name = "书籍阅读页";
                            data.page_key = getBookId3();
                            data.cli_res_type = "distance";
                            Util.clickEvent(data);
                        } else {
                            configChanger.styleTo(styleItem.id);
                            // Each style has a matching layout, which is applied right after the
                            // style.
                            StyleItem item = fontWindow.getStyle2Layout(styleItem.id);
                            configChanger.layoutTo(item.id, 0, isFullscreen, isBookInvalid());
                            ideaManager.refresh();
                            ArrayMap<String, String> map = new ArrayMap<String, String>();
                            map.put("val", styleItem.id);
                            BEvent.event("bkmu0604", map);
                        }
                        break;
                }
            }
        });

        // The font window also acts as the brightness window, so brightness listeners and slider
        // setup are attached to it as well.
        showBrightWindow(fontWindow);

        fontWindow.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {


            }

            @Override
            public void onClosed(int id) {
                // Reports at most one brightness event per opening, and only if the slider moved.
                // The flag is cleared so the next opening starts fresh.
                if (isBrightnessChanged) {
                    isBrightnessChanged = false;
                    Map<String, String> map = new ArrayMap<String, String>();
                    map.put("bar", "mutil");
                    map.put("page_type", "reading");
                    map.put("cli_res_type", "change_brightness");
                    map.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
                    map.put("book_type", bookType);
                    BEvent.clickEvent(map, true, null);
                }
                SystemBarUtil.closeNavigationBar(getActivity());
                if (guideHelper != null) {
                    if (guideHelper.getGuideId() == 19) {
                        guideHelper.dismiss();
                    }
                }
                // Cleared only here, so activeWindow refers to the font window while it is open.
                activeWindow = null;
            }
        });

        // This id must match the one dismissed in tryLoadFont.
        mControl.show(900000001, fontWindow);

        setupScreenMenu(fontWindow.getWindowReadType());
        setupReadTypeMenu(fontWindow);
        showOldGuide("guideOld19");
    }

    /**
     * Lays snapshots of the current background and text over bookView, runs the change underneath
     * them and then fades the snapshots out. If either bitmap is null, the runnable runs at once
     * with no fade. The runnable may be null.
     */
    private void runWithBitmapFade(final Runnable runnable) {
        final Bitmap bgBitmap = layoutCore.getBgBitmap();
        final Bitmap fontBitmap = layoutCore.getFontBitmap();
        if (bgBitmap == null || fontBitmap == null) {
            if (runnable != null) runnable.run();
            return;
        }
        final ImageView bgView = new ImageView(getActivity());
        final ImageView fontView = new ImageView(getActivity());

        bgView.setScaleType(ImageView.ScaleType.FIT_XY);
        fontView.setScaleType(ImageView.ScaleType.FIT_XY);

        bgView.setImageBitmap(bgBitmap);
        fontView.setImageBitmap(fontBitmap);

        int index = nightShadowLayout.indexOfChild(bookView);
        // Inserted directly above bookView. The text layer is only as tall as its bitmap.
        nightShadowLayout.addView(bgView, index + 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        nightShadowLayout.addView(fontView, index + 2, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, fontBitmap.getHeight()));

        // The change runs 100 ms after the overlays are added. The overlays then fade from alpha 1
        // to 0 over 250 ms; at an animated value of 0.4 both are at alpha 0.6.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (runnable != null) runnable.run();
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        bgView.setAlpha(1f - (float) animation.getAnimatedValue());
                        fontView.setAlpha(1f - (float) animation.getAnimatedValue());
                    }
                });
                valueAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The overlays are removed on a later handler turn, after the animation
                        // end callback has returned.
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                BookSHUtil.removeView(bgView);
                                BookSHUtil.removeView(fontView);
                            }
                        });
                    }
                });
                valueAnimator.setDuration(250);
                valueAnimator.start();
            }
        }, 100);
    }

    /**
     * Sets up the brightness part of a window: night-mode sync, auto-brightness switch, slider and
     * eye-protection toggle.
     */
    private void showBrightWindow(final WindowReadBright brightWindow) {
        {
            brightWindow.isImmersive = isImmersive2();
        }

        brightWindow.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {

            }

            @Override
            public void onClosed(int id) {
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        });

        /**
         * 根据日间，夜间模式，取对应的自动亮度开关和亮度值
         */
        int mode;
        // Brightness is stored as a fraction and shown in whole percent, truncated. For example,
        // 0.456 becomes 45.
        float level;
        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            mode = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight ? 1
                    : 0;
            level = ConfigMgr.getInstance().getReadConfig().mBrightnessForNight;
            level *= 100;
            level = (int) level;
        } else {
            mode = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness ? 1 : 0;
            level = ConfigMgr.getInstance().getReadConfig().mBrightness;
            level *= 100;
            level = (int) level;
        }

        /**
         * 初始化亮度窗口
         */
        brightWindow.init(100, 10, (int) level, 1, mode == 1);
        // Each opening syncs the global night flag from the current theme id. When not in night
        // mode, it also records the theme as the day reading style.
        boolean isNightMode = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");
        ConfigMgr.getInstance().getGeneralConfig().changeNight(isNightMode);
        if (!ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
        }

        brightWindow.setListenerBright(new ListenerBright() {
            @Override
            public void onSwitchSys(boolean onOff) {

                /**
                 * 保存自动亮度开关
                 */
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    configChanger.enableNeightAutoBrightness(onOff);
                } else {
                    configChanger.enableAutoBrightness(onOff);
                }
                /**
                 * 系统亮度设置
                 */
                if (onOff) {
                    // With auto on, the system brightness is used; with it off, the brightness
                    // from the config is used.
                    txtActivity.setBrightnessToSystem();
                    ArrayMap<String, String> map = new ArrayMap<String, String>();
                    map.put("tg", "1");
                    BEvent.event("bkmu0703", map);
                } else {
                    txtActivity.setBrightnessToConfig();
                    ArrayMap<String, String> map = new ArrayMap<String, String>();
                    map.put("tg", "0");
                    BEvent.event("bkmu0703", map);
                }
            }

            @Override
            public void onSwitchNight(boolean night) {
                /**
                 * 切换夜间模式
                 */
                configChanger.enableNightMode(night, book.getNightModeArg());
                ArrayMap<String, String> map = new ArrayMap<String, String>();
                map.put("tg", night ? "1" : "0");
                BEvent.event("bkmu0701", map);
            }

            @Override
            public void onChangeBright(float value) {
                // Converts the slider value back to a fraction, so 45 becomes 0.45. Moving the
                // slider turns auto brightness off for the current mode, and the switch is updated
                // to match.
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    configChanger.neightBrightnessTo(value / 100);
                    configChanger.enableNeightAutoBrightness(false);
                    brightWindow.onChangeSysSwitch(ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight);
                } else {
                    configChanger.brightnessTo(value / 100);
                    configChanger.enableAutoBrightness(false);
                    brightWindow.onChangeSysSwitch(ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness);
                }
                brightWindow.setEnableSysBright(false);
                isBrightnessChanged = true;
                ArrayMap<String, String> map = new ArrayMap<String, String>();
                map.put("val", String.valueOf(value));
                BEvent.event("bkmu0702", map);
                // Applied last, after the config holds the new value and auto brightness is off.
                txtActivity.setBrightnessToConfig();
            }

        });

        brightWindow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ArrayMap<String, String> data = new ArrayMap<>();
                // "tg" records the state being switched to, which is the inverse of the current
                // flag.
                data.put("tg", !ConfigMgr.getInstance().getReadConfig().mProtectEyes ? "1" : "0");
                data.put("pos", "2");
                BEvent.event("mu05080101", data);

                /**
                 * 护眼模式开关
                 */
                Util.changeProtectEyesMIUILocal(!ConfigMgr.getInstance().getReadConfig().mProtectEyes);
                // The flag is read again after the toggle, so the icon and colour show the new
                // state.
                if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                    brightWindow.setEyeProctectBg(R.drawable.menu_eyes_icon2, "#888bb900");
                } else {
                    brightWindow.setEyeProctectBg(R.drawable.menu_eyes_icon1, "#666666");
                }
            }
        });
        brightWindow.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                /**
                 * 打开护眼模式设置页
                 */
                mControl.dissmiss(brightWindow.getId());
                APP.startActivity(new Intent(getActivity(),
                        ActivitySettingProtectEyes.class));
                Util.overridePendingTransition(getActivity(),
                        R.anim.push_left_in,
                        R.anim.push_left_out);
                // Returning false leaves the long press unconsumed by this listener.
                return false;
            }
        });

    }

        private void showAutoScrollWindow() {
                // Scrolling is suspended while the window is open. onClosed resumes it only when
                // the id of the window being closed matches this one.
                layoutCore.onSuspendAutoScroll();
                final WindowAutoScroll autoScroll = new WindowAutoScroll(getActivity().getApplicationContext());

                autoScrollWindow = autoScroll;

                // The window's slider runs opposite to the stored speed. A stored speed s is shown
                // as 101 - s, so a stored 30 opens the slider at 71. changeSpeed applies the same
                // mapping to turn 71 back into 30.
                autoScroll.init(100, 1, 101
                                - ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed);
                autoScroll.setListenerAutoScroll(new ListenerAutoScroll() {
                        @Override
                        public void changeScrollStatus(boolean mIsPlay) {
                                layoutCore.onStopAutoScroll();
                                autoScroll.close();

                                // Logging failures are swallowed, so the stop and close above
                                // never depend on them.
                                try {
                                        BEvent.event("bkmu0802");
                                        ArrayMap<String, String> map = new ArrayMap<String, String>();
                                        map.put("tg", String.valueOf(0));
                                        map.put("val", String.valueOf(ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed));
                                        BEvent.event("bkmu08", map);
                                } catch (Exception e) {
                                }
                        }

                        @Override
                        public void changeSpeed(int speed, int speedChange) {
                                // This undoes the inversion used in init: slider 1 becomes speed
                                // 100 and slider 100 becomes speed 1. The value is written to the
                                // config and to the layout core, so the two stay equal.
                                int realSpeed = 101
                                                - speed;
                                configChanger.autoScrollSpeedTo(realSpeed);
                                layoutCore.setConfigScrollSpeed(realSpeed);

                                String action = speedChange == 1 ? "加速" : "减速";
                                // Only single steps (+1 or -1) are reported, and only when the
                                // book item is known. The action label above is built in every
                                // case.
                                if((speedChange == 1 || speedChange == -1) && book!=null && book.getBookItem() != null) {
                                        BehaviorHelper.reportEvent(
                                                "reading",
                                                book.getBookItem().mName,
                                                book.getBookItem().mBookID + "",
                                                speedChange == 1 ? "add" : "reduce",
                                                action,
                                                "window",
                                                "自动翻页弹窗",
                                                null
                                        );
                                }
                        }
                });
                autoScroll.setListenerWindowStatus(new ListenerWindowStatus() {
                        @Override
                        public void onOpened(int windowId) {

                        }

                        @Override
                        public void onClosed(int windowId) {
                                if (autoScroll.getId() == windowId) {
                                        layoutCore.onResumeAutoScroll();
                                }
                                autoScrollWindow = null;
                        }
                });

                final SharedPreferences sp = APP.getAppContext()
                                .getSharedPreferences("ReadSetting", APP.getPreferenceMode());
                autoScroll.setAutoScrollListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                int scrollMode = 0;
                                // The stored mode flips between 0 and 1. In the log, "2" stands
                                // for mode 0 and "1" for mode 1.
                                if (sp.getInt("AutoScrollMode", 0) == 0) {
                                        scrollMode = 1;
                                } else {
                                        scrollMode = 0;
                                }

                                ArrayMap<String, String> map = new ArrayMap<>();
                                map.put("set", scrollMode == 0 ? "2" : "1");
                                BEvent.event("autoflipMode", map);

                                // The new mode is saved, pushed to the layout core and reloaded
                                // before the label changes and the window is dismissed.
                                configChanger.autoScrollEffectTo(scrollMode);
                                layoutCore.setConfigScrollMode(scrollMode);
                                layoutCore.reloadScrollEffect();
                                autoScroll.setAotoScrollText(scrollMode);
                                mControl.dissmiss(autoScroll.getId());
                        }
                });

                // Auto scroll, progress and brightness all use the same window id 900000001.
                mControl.show(900000001, autoScroll);

                // The label is set after show, from the stored mode, so it matches the preference
                // even before the mode is toggled.
                autoScroll.setAotoScrollText(sp.getInt("AutoScrollMode", 0));
        }

        private void showTtsWindow(int index) {
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("tg", String.valueOf(index));
                BEvent.event("bkmu1302", map);

                // The pause is issued with the pause flag cleared, and the flag is set only
                // afterwards. The window's onClosed resumes playback when this window is the one
                // closing.
                if (ttsController.isStatus(TTSStatus.Play)) {
                        // 正在朗读时先暂停
                        ttsController.setPauseFlag(false);
                        ttsController.pause();
                        ttsController.setPauseFlag(true);
                }
                Config_Read ttsConfig = Config_Read.current();
                // Any nonzero TTS mode is shown as 1 in the check text.
                int ttsModeFlag = ttsConfig.mTTSMode == 0 ? 0 : 1;

                WindowReadTTS mTtsWindow = new WindowReadTTS(getActivity().getApplicationContext());
                searchWindow = mTtsWindow;

                if (hasTingRelation) {
                        mTtsWindow.showRelationTing();
                }

                mTtsWindow.setListener(new ListenerTTSWindow() {

                        @Override
                        public void onStop() {
                                ttsController.stop(BID.TTSStopBy.menu, true);
                                // The close is posted to the handler, not called directly, so it
                                // runs after this listener call has returned.
                                getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                                mTtsWindow.close();
                                        }
                                });
                        }

                        @Override
                        public boolean onChangeMode(int player, String ttsVoice) {
                                // Online mode (1) is refused with no network (net type -1).
                                // Returning false leaves the config and the controller on the old
                                // mode.
                                if (player == 1 && Device.getNetType() == -1) {
                                        APP.showToast(R.string.tts_tip_auto_switch_local);
                                        return false;
                                }
                                configChanger.ttsModeTo(player);
                                ttsController.setMode(player);
                                return true;
                        }

                        @Override
                        public void onShowTimeout() {
                                WindowReadTTSTimeOut timeout = new WindowReadTTSTimeOut(
                                                BookBrowserFragment.this.getActivity());
                                timeout.init(ttsController.getTimeout());
                                timeout.setListener(new ListenerTTSTimeout() {
                                        @Override
                                        public void onChangeTTSTimeout(int position) {
                                                // The resume flag is true only for the resume call
                                                // itself and is cleared right after, the mirror of
                                                // the pause handling in showTtsWindow.
                                                ttsController.setTimeout(position);
                                                ttsController.setResumeFlag(true);
                                                ttsController.resume();
                                                ttsController.setResumeFlag(false);
                                                mTtsWindow.setTTSTimeout(position);
                                        }
                                });
                                mControl.show(900000002, timeout);
                        }

                        @Override
                        public void onChangeSpeed(int speed) {
                                configChanger.ttsSpeedTo(speed);
                                ttsController.setSpeed(speed);
                        }

                        @Override
                        public void onChangeVoice(int GoProBuy, String ttsVoice, String Name) {
                                // Only 0 (local) and 1 (online) update the stored voice and name.
                                // Any other value still changes the controller's voice and is
                                // logged under the online event id.
                                if (GoProBuy == 0) {
                                        // 切换本地音色
                                        configChanger.ttsVoiceLocalTo(ttsVoice);
                                        ConfigMgr.getInstance().getReadConfig().changeTTSVoiceNameLocalTo(
                                                        Name);
                                } else if (GoProBuy == 1) {
                                        // 切换在线音色
                                        configChanger.ttsVoiceOnlineTo(ttsVoice);

                                        ConfigMgr.getInstance().getReadConfig().changeTTSVoiceNameOnlineTo(
                                                        Name);
                                }
                                ttsController.setVoice(ttsVoice);
                                ArrayMap<String, String> map = new ArrayMap<>();
                                map.put("val", Name);
                                BEvent.event(GoProBuy == 0 ? "bkmu13020101" : "bkmu130202", map);
                        }

                        @Override
                        public void onJumpTing() {

                                // TTS stops only when the relation actually opened. The TTS window
                                // is dismissed whether or not it did.
                                if (TingHelper.getInstance().openRelation(relation, 1,
                                                layoutCore.getPageMaxChapterIndex() + 1)) {
                                        ttsController.stop(BID.TTSStopBy.notRecord, true);
                                }
                                mControl.dissmiss(900000004);

                                ArrayMap<String, String> map = new ArrayMap<>();
                                map.put("bid", "" + bookId);
                                BEvent.event("read_to_ting", map);
                        }
                });
                mTtsWindow.setListenerWindowStatus(new ListenerWindowStatus() {
                        @Override
                        public void onOpened(int windowId) {
                        }

                        @Override
                        public void onClosed(int windowId) {
                                if (mTtsWindow.getId() == windowId) {
                                        ttsController.resume();
                                }

                                SystemBarUtil.closeNavigationBar(getActivity());

                                searchWindow = null;
                        }
                });

                mTtsWindow.init(ttsConfig.mTTSSpeed, ttsController.getTimeout(),
                                ttsController.getLocalVoiceList(), ttsController.getOnlineVoiceList(),
                                ttsController.getLocalVoiceNames(), ttsController.getOnlineVoiceNames(),
                                ttsController.getCurrentVoice());
                // init must run before show. The mode check text is applied after the window is
                // shown.
                mControl.show(900000004, mTtsWindow);
                mTtsWindow.setTTSCheckText(ttsModeFlag, ttsConfig.mTTSVoiceL, ttsConfig.mTTSVoiceO);
                // getBookItem() or its name can fail here. Catching Throwable keeps the exposure
                // log from breaking the TTS window, which is already on screen.
                try {
                        ArrayMap<String, String> params = new ArrayMap<>();
                        params.put("page_type", "reading");
                        params.put("page_name", book.getBookItem().mName);
                        params.put("page_key", bookId);
                        params.put("cli_res_type", "expose");
                        params.put("block_type", "window");
                        params.put("block_name", "tts弹窗");
                        BEvent.showEvent(params, true, null);
                } catch (Throwable e) {
                }
        }

        private void showProgressWindow() {
                final boolean showByPage = ConfigMgr.getInstance().getReadConfig().mEnableShowPositionByPage;
                final WindowReadProgress progress = new WindowReadProgress(getActivity().getApplicationContext());
                progress.init(layoutCore, showByPage, 0,
                                layoutCore.isTwoPage() ? 2 : 1);
                // The position is taken once, when the window opens. Every seek, chapter button or
                // Pre/Next tap records this same spot, not wherever an earlier seek in this window
                // has landed.
                final String position = layoutCore.getPosition();

                progress.setListenerChangeSeek(new ListenerSeekChange() {
                        @Override
                        public void onSeekChange(View view, float value) {
                                book.recordPosition(position);
                                if (showByPage) {
                                        book.jumpToPage((int) value);
                                } else {
                                        // In percent mode the slider value is divided by 10000
                                        // before the jump, so a value of 2500 jumps to 0.25 and
                                        // 10000 jumps to 1.0.
                                        book.jumpToPercent(value / 10000);
                                }
                                BEvent.event("bkmu1002", (int) value);
                        }
                });

                progress.setListenerSeekBtnClick(new ListenerSeekBtnClick() {
                        @Override
                        public void onClick(int v, int offset, boolean isLast, boolean isFirst) {
                                book.recordPosition(position);
                                // Type 10 books go to the next section with nextChapter() and
                                // return early. Other types use jumpNextChapter(0, 0) for the last
                                // button. Page and percent stepping are the same for both.
                                if (book.getBookItem().mType != 10) {
                                        if (isFirst) {
                                                book.jumpPrevChapter(0, 0);
                                        } else if (isLast) {
                                                book.jumpNextChapter(0, 0);
                                        } else if (showByPage) {
                                                // 按页跳转
                                                book.jumpToPage(v + offset);
                                        } else {// 按百分比
                                                if (offset > 0) {// 向前一章
                                                        book.jumpNextChapter(0, 0);
                                                } else if (offset < 0) {// 向后一章
                                                        book.jumpPrevChapter(0, 0);
                                                }
                                        }
                                } else {
                                        if (isLast) {
                                                // 下一节
                                                book.nextChapter();
                                                return;
                                        }
                                        if (isFirst) {
                                                book.jumpPrevChapter(0, 0);
                                                return;
                                        }
                                        if (showByPage) {
                                                // 按页跳转
                                                book.jumpToPage(v + offset);
                                        } else {// 按百分比
                                                if (offset > 0) {// 向前一章
                                                        book.jumpNextChapter(0, 0);
                                                } else if (offset < 0) {// 向后一章
                                                        book.jumpPrevChapter(0, 0);
                                                }
                                        }
                                }
                        }
                });

                progress.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                String tag = (String) v.getTag();
                                // Every view routed to this listener must carry a String tag: a
                                // null tag throws here. A tag matching none of the three names
                                // does nothing.
                                if (tag.equalsIgnoreCase("Reset")) {
                                        String chapterName = book.getResetPosition();
                                        if (chapterName != null) {
                                                book.jumpToPosition(chapterName);
                                        }
                                } else if (tag.equalsIgnoreCase("Pre")) {
                                        BEvent.event("bkmu1001", String.valueOf(0));
                                        book.recordPosition(position);
                                        if (!book.hasPrevChapter()) {
                                                APP.showToast(R.string.read_pre_Chap_frist);
                                        } else {
                                                book.prevChapter();
                                        }
                                } else if (tag.equalsIgnoreCase("Next")) {
                                        book.recordPosition(position);
                                        BEvent.event("bkmu1001", String.valueOf(1));
                                        if (!book.hasNextChapter()) {
                                                APP.showToast(R.string.read_next_Chap_last);
                                        } else {
                                                book.nextChapter();
                                        }
                                }
                        }
                });

                // A paging callback exists only in page mode. In percent mode it is cleared, so no
                // paging progress reaches this window.
                if (showByPage) {
                        dividePageCallback = new JNIDividePageCallback() {
                                /**
                                 * 开始分页
                                 */
                                @Override
                                public void onStart() {
                                }

                                /**
                                 * 正在分页
                                 */
                                @Override
                                public void onChange(int index) {
                                        progress.onChangeDivideStatus(index);
                                }

                                /**
                                 * 分页结束
                                 */
                                @Override
                                public void onEnd() {
                                        // 99 is the value that marks paging as finished. A
                                        // successful navigation reports the same value.
                                        progress.onChangeDivideStatus(99);
                                }

                        };
                } else {
                        dividePageCallback = null;
                }

                // The navigation callback is replaced each time this window opens and keeps a
                // reference to the newest progress window.
                navigationCallback = new JNINavigationCallback() {

                        @Override
                        public void onNavigationSuccess() {
                                progress.onChangeDivideStatus(99);
                        }
                };

                mControl.show(900000001, progress);
        }

        private void showBrightnessWindow() {

                WindowReadBrightNew mBrightWindow = new WindowReadBrightNew(getActivity());

                brightnessWindow = mBrightWindow;
                // The eye-protection button is set up as in the font window; the listeners set
                // below replace the others.
                showBrightWindow(mBrightWindow);
                mBrightWindow.isImmersive = isImmersive2();
                mBrightWindow.setListenerWindowStatus(new ListenerWindowStatus() {

                        @Override
                        public void onOpened(int windowId) {
                        }

                        @Override
                        public void onClosed(int windowId) {

                                SystemBarUtil.closeNavigationBar(getActivity());
                                // At most one click event is sent per window session, and only if
                                // the brightness was moved. The flag is reset for the next
                                // session.
                                if (isBrightnessChanged == true) {
                                        isBrightnessChanged = false;
                                        Map<String, String> params = new ArrayMap<String, String>();
                                        params.put("bar", "mutil");
                                        params.put("page_type", "reading");
                                        params.put("cli_res_type", "change_brightness");
                                        params.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
                                        params.put("book_type", bookType);
                                        BEvent.clickEvent(params, true, null);
                                }
                                brightnessWindow = null;
                        }
                });
                // 全局配置
                boolean isAuto;
                int brightness;
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                        isAuto = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
                        // Brightness is stored as a fraction and shown as a whole percent,
                        // truncated: 0.357 opens the slider at 35. onChangeBright divides by 100
                        // again, so 35 is stored as 0.35.
                        brightness = (int) (ConfigMgr.getInstance().getReadConfig().mBrightnessForNight * 100);
                } else {
                        isAuto = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
                        brightness = (int) (ConfigMgr.getInstance().getReadConfig().mBrightness * 100);
                }

                mBrightWindow.init(100, 10, brightness, 1, isAuto, true);
                // Night for the general config is decided by the theme name prefix, separately
                // from isNightMode().
                boolean isNight = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");

                ConfigMgr.getInstance().getGeneralConfig().changeNight(isNight);

                // The read theme is recorded for the general config only while in day mode.
                if (!ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                        ConfigMgr.getInstance()
                                        .getGeneralConfig()
                                        .changeReadStyleRec(
                                                        ConfigMgr.getInstance().getReadConfig().mUseTheme);
                }

                mBrightWindow.setListenerBright(new ListenerBright() {

                        @Override
                        public void onSwitchSys(boolean isCheck) {
                                // 设置面板开关改变
                                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                                        configChanger.enableNeightAutoBrightness(isCheck);
                                } else {
                                        configChanger.enableAutoBrightness(isCheck);
                                }
                                // Turning auto on hands brightness to the system. Turning it off
                                // goes back to the configured value.
                                if (isCheck) {
                                        txtActivity.setBrightnessToSystem();
                                        ArrayMap<String, String> map = new ArrayMap<>();
                                        map.put("tg", "1");
                                        BEvent.event("bkmu0703", map);

                                } else {
                                        txtActivity.setBrightnessToConfig();
                                        ArrayMap<String, String> map = new ArrayMap<>();
                                        map.put("tg", "0");
                                        BEvent.event("bkmu0703", map);

                                }
                        }

                        @Override
                        public void onSwitchNight(boolean isCheck) {
                                // 设置面板夜间模式开关改变
                                configChanger.enableNightMode(isCheck, book.isOrientationLimited());
                                ArrayMap<String, String> map = new ArrayMap<>();
                                map.put("tg", isCheck ? "1" : "0");
                                BEvent.event("bkmu0701", map);
                        }

                        @Override
                        public void onChangeBright(float value) {
                                // 切换亮度
                                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                                        // A manual brightness change turns off auto brightness for
                                        // the current day or night mode only; the switch shows it.
                                        configChanger.neightBrightnessTo(value / 100);
                                        configChanger.enableNeightAutoBrightness(false);
                                        mBrightWindow.onChangeSysSwitch(ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight);
                                } else {
                                        configChanger.brightnessTo(value / 100);
                                        configChanger.enableAutoBrightness(false);
                                        mBrightWindow.onChangeSysSwitch(ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness);
                                }

                                isBrightnessChanged = true;

                                ArrayMap<String, String> map = new ArrayMap<>();
                                map.put("val", String.valueOf(value));
                                BEvent.event("bkmu0702", map);

                                // The new brightness is applied to the activity right away, not
                                // when the window closes.
                                txtActivity.setBrightnessToConfig();
                        }
                });
                mControl.show(900000001, mBrightWindow);
        }

        private void switchScreenDirection() {

                BehaviorHelper.reportScreenRotate(book.getBookItem().mName, bookId, PrivilegeManager.getInstance().isPrivilegeAvailable(false));

                // The rotate report above is sent even when multi-window mode blocks the change.
                // This early return also skips refreshAudioLayout.
                if (APP.isInMultiWindowMode) {
                        APP.showToast(R.string.tip_read_screendir_limit_m);
                        return;
                }
                if (!book.isOrientationLimited()) {
                        if (isOrientationLockable()) {
                                // The current requested orientation is saved to the config as
                                // the other direction: portrait (1) saves landscape (1), landscape
                                // (0) saves portrait (0). The activity then takes the saved one.
                                configChanger.screenDirectionTo(txtActivity.getRequestedOrientation());
                                // 设置当前屏幕方向
                                txtActivity.setRequestedOrientation(ConfigMgr.getInstance().getReadConfig().mScreenDirection == 0
                                        ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        }
                } else {
                        APP.showToast(R.string.tip_read_screendir_limit);
                }

                // This runs on every path that gets past the multi-window check, including when
                // the book's orientation is limited and when locking was refused.
                refreshAudioLayout(true);
        }

        private boolean isOrientationLockable() {
                // The privilege check is treated as the paid state. When it is false, the privilege
                // page opens 300 ms later, even if DRM is ready. Locking goes ahead when either
                // the privilege check or the DRM check passes.
                boolean paySuccess = PrivilegeManager.getInstance().isPrivilegeAvailable(false);

                if (!paySuccess) {
                        getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                        PrivilegeManager.getInstance().openPrivilegePage(0, false);
                                }
                        }, 300);
                }

                return paySuccess || isDrmAuthorized;
        }

        private void openReaderSetting() {
                BEvent.event("bkmu12");

                // 显示设置页，首先更新一下bookView的状态
                bookView.requestRender();

                // The render is requested first, and the settings screen opens 300 ms later with
                // request code 17.
                getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                                fixStatusBarForSdk18();

                                Intent intent = new Intent(getActivity(), ActivityReaderSetting.class);
                                intent.putExtra("setting_type", "default");
                                startActivityForResult(intent, 17);
                                Util.overridePendingTransition(getActivity(), R.anim.push_left_in,
                                                R.anim.push_left_out);
                        }
                }, 300);
        }

    /**
     * The catalog controller is created lazily and torn down in onClosed, so each showing after a
     * close builds a fresh one wired to the current idea manager.
     */
    private void showCatalogWindow(boolean isRefreshIdeas) {
        if (configListener == null) {
            configListener = new AdController(getActivity());
            configListener.setIdeaManager(ideaManager);
        }
        configListener.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onClosed(int dstStatus) {
                // Destroying the controller also clears the chapter listener it registered. EPUB
                // books are keyed by book id, or "0" when there is no book item.
                configListener.destroy();
                configListener = null;
                if (isEpubBook()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append((book == null) || (book.getBookItem() == null) ? "0" : book.getBookItem().mBookID);
                    ChapterFeeManager.getInstance().setListener(sb.toString(), null);
                } else {
                    Ebk3Manager.getInstance().setListener((Ebk3Listener) null);
                }
            }

            @Override
            public void onOpened(int i) {
            }
        });
        configListener.setOnItemActionListener(new OnItemActionListener() {
            @Override
            public void onItemAdded(Object obj, Object adapter, int pos) {
                loadVipInfo();
                mControl.dissmiss(900000001);
                if (adapter instanceof ChapterAdapter) {
                    ChapterItem chapterItem = (ChapterItem) obj;
                    layoutCore.onGotoChap(chapterItem.getId());
                    FeeChecker.getInstance().record("CLI_bkmu0901", "chapList");
                    ArrayMap<String, String> map = new ArrayMap();
                    // Chapter ids are zero-based, but the event reports them one-based: id 0 is
                    // sent as cid "1".
                    map.put("cid", String.valueOf(chapterItem.getId() + 1));
                    BEvent.event("bkmu0901", map);
                } else if (adapter instanceof BookMarkAdapter) {
                    // 定位书签
                    BookMark bookMark = (BookMark) obj;
                    layoutCore.onGotoPosition(bookMark.mPositon);
                    BEvent.event("bkmarkList");
                    refreshAudioLayout(false);
                } else if (adapter instanceof IdeaAdapter) {
                    // 定位笔记
                    if (obj instanceof BookHighLight) {
                        BookHighLight hl = (BookHighLight) obj;
                        layoutCore.onGotoPosition(hl.positionS);
                    } else {
                        PercentIdeaBean idea = (PercentIdeaBean) obj;
                        layoutCore.onGotoPosition(idea.positionE);
                    }
                    BEvent.event("notesList");
                }
            }

            @Override
            public void onItemRemoved(Object obj, Object adapter, int pos) {
                if (adapter instanceof ChapterAdapter) {
                } else if (adapter instanceof BookMarkAdapter) {
                    configListener.handleBookMarkAction(getActivity(), obj);
                } else if (adapter instanceof IdeaAdapter) {
                    configListener.handleIdeaAction(getActivity(), obj, pos);
                }
            }
        });
        configListener.setBookState(getBookName2());
        // Before the root view exists the window is given a size of 0 x 0.
        int w = rootView != null ? rootView.getWidth() : 0;
        int h = rootView != null ? rootView.getHeight() : 0;
        configListener.show(mControl, book, layoutCore, configChanger.getRenderConfig(), w, h, 0);
    }

    /**
     * Rebuilds the native catalog from the book's chapter list. It returns false with the catalog
     * untouched when there is no core, no list or an empty list. It assumes book is not null.
     */
    private boolean addEbkCatalog() {
        if (layoutCore == null) {
            return false;
        }
        List list = book.getChapterList(false);
        if (list != null) {
            int size = list.size();
            if (size <= 0) {
                return false;
            }
            // Clearing must come before addCatalogStart, and every item must be added before
            // addCatalogOver. Null entries and entries that are not EBK3 chapters are skipped.
            layoutCore.clearCatalogList();
            layoutCore.addCatalogStart(book.getCatalogTitle(), book.getCatalogExtra());
            for (int i = 0; i < size; i++) {
                ChapterItem chapterItem = (ChapterItem) list.get(i);
                if (chapterItem == null) {
                    continue;
                }
                if (chapterItem instanceof EBK3ChapterItem) {
                    EBK3ChapterItem ebk3Item = (EBK3ChapterItem) chapterItem;
                    layoutCore.addCatalogItem(ebk3Item.mName,
                            ebk3Item.mWordCount, ebk3Item.getChapIndex(),
                            ebk3Item.getEditVersion(), ebk3Item.isDeleted());
                }
            }
            layoutCore.addCatalogOver();
            return true;
        }
        return false;
    }

    /**
     * Serial EPUB counterpart of addEbkCatalog. It runs only for EPUB books, and on success sets
     * serialCatalogAdded.
     */
    private boolean addSerialEpubCatalog() {
        if (layoutCore == null) {
            return false;
        }
        if (isEpubBook()) {
            List list = book.getChapterList(false);
            if (list != null) {
                int size = list.size();
                if (size <= 0) {
                    return false;
                }
                layoutCore.clearCatalogList();
                layoutCore.addCatalogStart(book.getCatalogTitle(), book.getCatalogExtra());
                for (int i = 0; i < size; i++) {
                    ChapterItem chapterItem = (ChapterItem) list.get(i);
                    if (chapterItem == null) {
                        continue;
                    }
                    if (chapterItem instanceof SerialEpubChapterItem) {
                        SerialEpubChapterItem ebk3Item = (SerialEpubChapterItem) chapterItem;
                        layoutCore.addCatalogItem(ebk3Item.mName,
                                ebk3Item.mWordCount, ebk3Item.getChapIndex(),
                                ebk3Item.getEditVersion(), ebk3Item.isDeleted());
                        // A null file list is replaced with "" so split cannot throw. "" then
                        // splits into a single empty entry, so the core always receives at least
                        // one file name.
                        if (ebk3Item.mChapFiles == null) {
                            ebk3Item.mChapFiles = "";
                        }
                        // Word counts and sizes are semicolon lists. An empty string is passed as
                        // null rather than as an empty array.
                        layoutCore.addCatalogData(ebk3Item.getChapIndex(), ebk3Item.mLevel, ebk3Item.mChapFiles.split(";"),
                                TextUtils.isEmpty(ebk3Item.mChapWords) ? null : parseIntArray(ebk3Item.mChapWords.split(";")),
                                TextUtils.isEmpty(ebk3Item.mChapSizes) ? null : parseIntArray(ebk3Item.mChapSizes.split(";")));
                    }
                }
                layoutCore.addCatalogOver();
                serialCatalogAdded = true;
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns null for null or zero-length input. Entries are trimmed, and any entry that is not
     * an int becomes -1, so "12; 7;x" gives [12, 7, -1]. ";;" splits to nothing and also yields
     * null.
     */
    private static int[] parseIntArray(String[] strings) {
        if (strings == null || strings.length == 0) {
            return null;
        }
        int[] arrays = new int[strings.length];
        for (int i = 0; i < strings.length; i++) {
            try {
                arrays[i] = Integer.parseInt(strings[i].trim());
            } catch (NumberFormatException e) {
                arrays[i] = -1;
            }
        }
        return arrays;
    }

    //自定义背景点击
    private void showBackgroundThemeWindow() {
        // While the "guideOld19" guide is showing, message 910034 is posted before the window
        // opens.
        if (GuideHelper.isGuideShowing("guideOld19")) {
            Message msg = Message.obtain();
            msg.what = 910034;
            APP.sendMessage(msg);
        }
        WindowCustomBackgroundTheme window = new WindowCustomBackgroundTheme(getActivity().getApplicationContext());
        themeWindow = window;
        window.setOnViewClickListener(new WindowCustomBackgroundTheme.OnViewClickListener() {
            @Override
            public void onViewClick(View imageView, int position, ConfigSummary style) {
                switch (position) {
                    case 3: {
                        BEvent.event("bkmu_bkg");
                        // Any pending open is removed before posting again, so several quick taps
                        // within 200 ms open the image picker only once.
                        getHandler().removeCallbacks(openImageRunnable);
                        getHandler().postDelayed(openImageRunnable, 200);
                        EventMapData pageData = new EventMapData();
                        pageData.page_type = "reading";
                        pageData.page_name = "书籍阅读页";
                        pageData.page_key = getBookId3();
                        pageData.cli_res_type = "image";
                        pageData.block_type = "background";
                        pageData.block_name = "自定义背景";
                        Util.clickEvent(pageData);
                        break;
                    }
                    // Position 4 restores the saved user theme. The theme's night state is written
                    // first, then the background and font color from the user store are reapplied
                    // over the theme.
                    case 4: {
                        configChanger.themeTo(style.name);
                        //切换主题的时候，将状态写入到主题配置文件
                        if (style.name.startsWith("theme_bg_yejian")) {
                            ConfigMgr.getInstance().getReadConfig().changeReadNight(style.name);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
                        } else {
                            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
                        }
                        reloadFeePage(-2);
                        UserStoreConfig config = ConfigMgr.getInstance().getConfig_UserStore();
                        if (config.useBgImg) {
                            configChanger.useBgImg(true);
                            configChanger.bgImgTo(config.bgImg);
                        } else {
                            configChanger.bgColorTo(config.bgColor);
                        }
                        configChanger.fontColorTo(config.fontColor);
                        WindowReadFont fontWindow = (WindowReadFont) mControl.getWindow(900000001);
                        if (fontWindow != null) {
                            fontWindow.changeThemeSelected(style);
                        }
                        APP.showToast("设置成功");
                        EventMapData pageData = new EventMapData();
                        pageData.page_type = "reading";
                        pageData.page_name = "书籍阅读页";
                        pageData.page_key = getBookId3();
                        pageData.cli_res_type = "recovery";
                        pageData.block_type = "background";
                        pageData.block_name = "自定义背景";
                        Util.clickEvent(pageData);
                        break;
                    }
                }

            }

            @Override
            public void onItemClick(View imageView, int position, ConfigSummary style) {
                WindowReadFont fontWindow = (WindowReadFont) mControl.getWindow(900000001);
                if (fontWindow != null) {
                    fontWindow.changeThemeSelected(style);
                }
                configChanger.themeTo(style.name);

                switch (position) {
                    case 1: {
                        // For position 1 the clicked view's tag must be an Integer font color.
                        int fontColor = (int) imageView.getTag();
                        configChanger.fontColorTo(fontColor);

                        ArrayMap<String, String> arrayMap = new ArrayMap<>();
                        arrayMap.put("ztys", String.valueOf(fontColor));
                        BEvent.event("bkmu060301", arrayMap);
                        break;
                    }
                    case 2: {
                        //切换主题的时候，将状态写入到主题配置文件
                        if (style.name.startsWith("theme_bg_yejian")) {
                            ConfigMgr.getInstance().getReadConfig().changeReadNight(style.name);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
                        } else {
                            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
                        }
                        // For position 2 the tag is either an Integer background color or a
                        // BgImageConfig image; anything else fails the cast.
                        Object object = imageView.getTag();
                        if (object instanceof Integer) {
                            int bgColor = (int) object;
                            configChanger.bgColorTo(bgColor);
                            break;
                        }
                        BgImageConfig config = (BgImageConfig) imageView.getTag();
                        configChanger.useBgImg(true);
                        configChanger.bgImgTo(config.imagePath);
                        break;
                    }
                    default:
                        break;
                }
            }
        });
        window.setWindowInfo(APP.isScreenPortrait, isImmersive2(), windowInfoWidth, windowInfoHeight);
        mControl.show(900000002, window);
    }

    private void changeScrollSpeed(int dir) {
        int speed = ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed;
        // The speed is clamped to 1..100. The toast shows 101 minus the stored value, so a stored
        // 1 shows as 100 and a stored 100 shows as 1.
        int rs = speed + dir;
        rs = rs > 100 ? 100 : rs;
        rs = rs < 1 ? 1 : rs;
        configChanger.autoScrollSpeedTo(rs);
        layoutCore.setConfigScrollSpeed(rs);
        APP.showToast(APP.getString(com.vellelor.iReader.dj.zhdu.R.string.tip_scroll_speed) + (101 - rs));
    }

    private void showCustomDistanceWindow(final ConfigSummary style) {
        if (GuideHelper.isGuideShowing("guideOld19")) {
            Message msg = Message.obtain();
            msg.what = 910034;
            APP.sendMessage(msg);
        }
        final WindowReadCustomDistance window = new WindowReadCustomDistance(getActivity().getApplicationContext());
        annotationWindow = window;
        window.isImmersive = isImmersive2();
        window.setCustomSummary(style);
        window.setListenerSeek(new ListenerSeek() {

            @Override
            public void onSeek(View seekBar, int position, int max) {
            }

            @Override
            public void adjust(View seekBar, int process, int max) {
                // Each adjustment first reapplies the custom style and layout, then changes only
                // the value of the seek bar that moved.
                ConfigSummary style = window.getCustomSummary();
                if (null != style) {
                    configChanger.styleTo(style.name);
                    configChanger.layoutTo(style.name, 0, isFullscreen, isBookInvalid());
                }
                if (window.mDuanLine_SeekBar == seekBar) {
                    // Spacing bars work in tenths, so a position of 15 becomes 1.5.
                    configChanger.sectSpaceTo(process / 10.0f);
                } else if (window.mLineLine_SeekBar == seekBar) {
                    configChanger.lineSpaceTo(process / 10.0f);
                } else if (window.mUDLine_SeekBar == seekBar) {
                    // Padding bars work in hundredths of an inch: a position of 50 is 0.5 in,
                    // which is then converted to pixels.
                    int value = Util.inToPixel(getActivity()
                            .getApplicationContext(), process / 100.0f);
                    configChanger.paddingTBTo(value, isBookInvalid());
                } else if (window.mLRLine_SeekBar == seekBar) {
                    int value = Util.inToPixel(getActivity()
                            .getApplicationContext(), process / 100.0f);
                    configChanger.paddingLRTo(value, isBookInvalid());
                }
                WindowReadFont fontWindow = (WindowReadFont) mControl
                        .getWindow(900000001);
                if (fontWindow != null) {
                    fontWindow.changeStyleSelected(style);
                }
                BEvent.event("bkmu0605");
            }
        });
        window.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onClosed(int dstStatus) {
                annotationWindow = null;
            }

            @Override
            public void onOpened(int i) {
            }
        });
        window.setOnResetListener(new Runnable() {
            public void run() {
                ConfigSummary style = window.getCustomSummary();
                if (null != style) {
                    configChanger.styleTo(style.name);
                    // This requires the window registered under 900000001 to be showing; its
                    // style-to-layout mapping picks the layout to restore.
                    ConfigSummary layout = ((WindowReadFont) mControl.getWindow(900000001)).getStyle2Layout(style.name);
                    configChanger.layoutTo(layout.name, 0, isFullscreen,
                            isBookInvalid());
                    ideaManager.refresh();
                }
                EventMapData pageData = new EventMapData();
                pageData.page_type = "reading";
                pageData.page_name = "书籍阅读页";
                pageData.page_key = getBookId3();
                pageData.cli_res_type = "recovery";
                pageData.block_type = "distance";
                pageData.block_name = "自定义间距";
                Util.clickEvent(pageData);
            }
        });
        mControl.show(900000002, window);

        StyleConfig styleConfig = StyleConfig
                .load(ConfigMgr.getInstance().getReadConfig().mUseStyle);

        LayoutConfig layoutConfig = LayoutConfig
                .load(ConfigMgr.getInstance().getReadConfig().mUseLayout, 0);
        // Initial bar positions use the same scales as adjust(). For example, paddingTB 0.123
        // becomes 12.3 and rounds to 12. Math.rint rounds halves to the even neighbour.
        float topAndBottom = layoutConfig.paddingTB * 100.0f;
        float leftAndRight = layoutConfig.paddingLR * 100.0f;
        int topAndBottomIntValue = (int) Math.rint(topAndBottom);
        int leftAndRightIntValue = (int) Math.rint(leftAndRight);
        float lineValue = styleConfig.lineSpace * 10.0f;
        float duanValue = styleConfig.sectSpace * 10.0f;
        int lineIntValue = (int) Math.rint(lineValue);
        int duanIntValue = (int) Math.rint(duanValue);
        // Maximums are scaled the same way but truncated, not rounded.
        window.setLRDistance((int) (LayoutConfig.maxPaddingLR * 100.0f), 0, 1, leftAndRightIntValue);
        window.setUDDistance((int) (LayoutConfig.maxPaddingTB * 100.0f), 0, 1, topAndBottomIntValue);
        window.setLineDistance((int) (StyleConfig.maxLineSpace * 10.0f), 0, 1, lineIntValue);
        window.setDuanDistance((int) (StyleConfig.maxSectSpace * 10.0f), 0, 1, duanIntValue);
        // The window is marked inited only after all four bars hold their starting values.
        window.setInited(true);
    }

    private final void openBookIfReady() {
        if (book != null) {
            // The layout core must be bound before open(). A book that is already open is not
            // reopened; only its touch and key listeners are installed again.
            book.setLayoutCore(layoutCore);
            if (!book.isOpened()) {
                book.open();
            } else {
                initTouchListener();
                initKeyListener();
            }
        }
    }

    private final void exitTxtBrowser() {
        txtActivity.exit();
    }

    private final void finishWithMode(boolean isFirstin) {
        // Closes with result 4 on a first entry and 1 otherwise, then finishes.
        closeBookWithResult(isFirstin ? 4 : 1);
        finish();
    }

    private final void reloadContent() {
        // Reuses the open path with the marker value -9527 instead of a real open result.
        onBookOpenSuccess(-9527);
    }

	/**
	 * This runs on the open event even when the book did not open. The isOpenSuccess() check below
	 * decides between continuing, waiting for chapter data, or closing.
	 */
	private final void onBookOpenSuccess(int status) {
		txtActivity.onBookOpened();
		int invalidCode = -1;
		bookPosition = -1;
		isWaitingChapter = false;
		isOpenCanceled = false;
		if (book instanceof SerializedEpubBook) {
			// For local serialized EPUBs the catalog is refreshed before the open check. For
			// online ones it is refreshed only after a successful open, further down.
			if (book.isLocalBook() && !serialCatalogAdded) {
				addSerialEpubCatalog();
				layoutCore.setCatalogStatus(((SerializedEpubBook) book).isBookOver());
				if (book.getBookItem() != null) {
					book.getBookItem().mBookOverStatus = ((SerializedEpubBook) book).isBookOver() ? 1 : 0;
				}
			}
		} else if (book.getBookItem() != null && book.getBookItem().mBookOverStatus == 1) {
			layoutCore.setCatalogStatus(true);
		}
		if (!(book instanceof SerializedEpubBook) && book.isLocalBook()) {
			addEbkCatalog();
		}
		boolean needLoad = !isNonEmptyId(getBookIdString());
		boolean opened = book.isOpenSuccess();
		if (needLoad) {
			book.refreshBookInfo(false);
		}
		readFeePageSwitch = SPHelper.getInstance().getBoolean("readFeePageSwitch", true);
		if (!opened) {
			if (book instanceof SerializedEpubBook) {
				ZLError openError = layoutCore.getOpenError();
				// these errors wait for chapter data instead of closing the book
				if (openError != null && (openError.code == 601 || openError.code == 603 || openError.code == 607
						|| openError.code == 608 || openError.code == 609 || openError.code == 610
						|| openError.code == 613)) {
					// Only 601 and 603 count as download retries.
					if (openError.code == 601 || openError.code == 603) {
						downloadRetryCount++;
					}
					showProgressDialog(getResources().getString(com.vellelor.iReader.dj.zhdu.R.string.opening_tip),
							new APP.CancelCallback() {
						@Override
						public void onCancel(Object o) {
							// Cancelling only has an effect until isOpenFinished is set near the
							// end of a successful open. It then cancels all book downloads and
							// finishes.
							if (!BookBrowserFragment.this.isOpenFinished) {
								BookBrowserFragment.this.isOpenCanceled = true;
								BookDownloadManager.getInstance().cancelAll();
								BookBrowserFragment.this.finish();
							}
						}
					}, null);
					// Only 613 marks the fragment as waiting for a chapter. The method returns
					// with the progress dialog still shown.
					if (openError.code == 613) {
						isWaitingChapter = true;
					}
					return;
				}
			}
			// Every other failure closes with result 9. The message carries the error code, or -1
			// when there is no layout core or no error.
			setOpenFailResult(9, null,
					"on onJNIEventBookOpenSuccess -- getOpenError="
					+ (layoutCore != null && layoutCore.getOpenError() != null ? layoutCore.getOpenError().code : invalidCode) + "::");
			finish();
			return;
		}
		bookOpened2 = true;
		hideProgressDialog();
		if (book instanceof SerializedEpubBook && !book.isLocalBook() && !serialCatalogAdded) {
			addSerialEpubCatalog();
			layoutCore.setCatalogStatus(((SerializedEpubBook) book).isBookOver());
			if (book.getBookItem() != null) {
				book.getBookItem().mBookOverStatus = ((SerializedEpubBook) book).isBookOver() ? 1 : 0;
			}
		}
		// Online serialized EPUBs load and show more ideas per chapter and per paragraph page
		// (5/5/20) than other books (1/1/4). These settings are static and shared globally.
		if (book instanceof SerializedEpubBook && !book.isLocalBook()) {
			ChapterIdeaConfig.sLoadCount = 5;
			ChapterIdeaConfig.sShowCount = 5;
			ParagraphIdeaConfig.sLoadCount = 5;
			ParagraphIdeaConfig.sShowCount = 5;
			ParagraphIdeaConfig.sPageSize = 20;
		} else {
			ChapterIdeaConfig.sLoadCount = 1;
			ChapterIdeaConfig.sShowCount = 1;
			ParagraphIdeaConfig.sLoadCount = 1;
			ParagraphIdeaConfig.sShowCount = 1;
			ParagraphIdeaConfig.sPageSize = 4;
		}
		currentIdeaId = layoutCore.getChapIndexCur() + 1;
		ideaManager.loadIdeas(currentIdeaId, ideaCallback);
		applyBookPosition(book.getChapterIndex());
		refreshPatchState();
		initKeyListener();
		initTouchListener();
		pageController = new PageController(txtActivity, bookView, highLighter, layoutCore, book);
		if (book instanceof ChapterBook) {
			ChapterBook chapterBook = (ChapterBook) book;
			chapterBook.loadPatchInfo();
			chapterBook.loadChapterFeeInfo();
		}
		BookItem item = book.getBookItem();
		// When there is no book item, bookId becomes "0".
		bookId = item == null ? "0" : String.valueOf(item.mBookID);
		// A cover is fetched only for a nonzero book id whose cover file is missing.
		if (item != null && item.mBookID != 0 && !FILE.isExist(item.mCoverPath)) {
			String coverUrl = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + bookId);
			String coverPathName = PATH.getCoverPathName(item.mFile);
			VolleyLoader.getInstance().get(coverUrl, coverPathName, null);
		}
		// Resource type 1 is handled as a magazine. A reading event is sent, and saved magazine
		// data is loaded if a record exists.
		if (book.getBookItem().mResourceType == 1) {
			ArrayMap<String, String> map = new ArrayMap<>();
			map.put("bid", String.valueOf(book.getBookItem().mBookID));
			map.put("magazingID", String.valueOf(book.getBookItem().mResourceId));
			map.put("src", String.valueOf(book.getBookItem().mBookSrc));
			map.put("bookname", book.getBookItem().mName);
			BEvent.event("bk_magazine", map);
			magazineHelper = new MagazineHelper(txtActivity, layoutCore, book);
			// A record counts if the preferences hold a nonzero value under the resource id, or if
			// the cache has at least one chapter for it.
			if (!hasMagazineRecord) {
				hasMagazineRecord = SPHelper.getInstance().getInt(String.valueOf(book.getBookItem().mResourceId), 0) != 0;
			}
			if (!hasMagazineRecord) {
				hasMagazineRecord = MagazineCache.getInstance().getChapterCount(book.getBookItem().mResourceId) > 0;
			}
			if (hasMagazineRecord) {
				magazineHelper.load();
			}
		}
		// The guide is shown until the "guideNew12" flag is set. Dismissing that guide opens the
		// menu.
		if (!SPHelperTemp.getInstance().getBoolean("guideNew12", false)) {
			if (guideHelper == null) {
				guideHelper = new GuideView();
			}
			guideHelper.show(getActivity(), "guideNew12");
			guideHelper.setOnGuideListener(new GuideView.OnGuideListener() {
				@Override
				public void onGuideDismiss(String key) {
					if ("guideNew12".equals(key)) {
						BookBrowserFragment.this.openMenu();
					}
				}
			});
		}
		galleryManager = new GalleryManager(txtActivity, layoutCore);
		// chapterIndex is one-based here, and 0 means no jump. For example, 3 goes to chapter
		// index 2 at offset 0.
		if (chapterIndex != 0) {
			layoutCore.onGotoPosition(core.createPosition(chapterIndex - 1, 0, false));
		}
		int mBookID = book.getBookItem().mBookID;
		// From here on, cancelling the opening dialog no longer finishes the fragment.
		isOpenFinished = true;
		isFinishedFlag = true;
		ttsTask.setBookId(bookId);
		readTask.setBookId(bookId);
		String chapterId = String.valueOf(getChapterId());
		// Reading time for the current chapter goes to the TTS task if TTS is running, otherwise
		// to the reading task.
		if (ttsController != null && ttsController.isRunning()) {
			ttsTask.startChapter(chapterId);
		} else {
			readTask.startChapter(chapterId);
		}
		ArrayMap<String, String> map = new ArrayMap<>();
		map.put("page_type", "reading");
		map.put("page_key", bookId);
		map.put("cli_res_type", "show");
		BEvent.showEvent(map, true, null);
		if (book != null && book.getBookItem() != null && book.getBookItem().mNewChapCount > 0) {
			layoutCore.setNetMaxChapterIndex(book.getBookItem().mNewChapCount);
		}
		// The update-notice state is fetched only for online books with a nonzero id whose over-status is 0.
		if (book != null && book.getBookItem() != null && !book.isLocalBook() && book.getBookItem().mBookID != 0
				&& book.getBookItem().mBookOverStatus == 0) {
			fetchUpdateNotify();
		}
		initAds();
		getAdHtmlItem(adView);
		getAdHtmlItem(adView2);
		if (book != null && book.getBookItem() != null) {
			ReadHistoryManager.getInstance().addRecord(ReadRecordFactory.fromBookItem(book.getBookItem()));
		}
		mPresenter.loadBookAudio(getBookId3(), false);
		loadCloudBookmark();
		if (!book.isLocalBook()) {
			requestCircleInfo();
			RelationHelper.requestRelation(getBookId3(), relationListener);
		}
	}

	/**
	 * Returns 0 when there is no book.
	 */
	private int getChapterIndex2() {
		if (book != null) {
			return book.getChapterIndex();
		}
		return 0;
	}

	private final void onReachFirstPage() {
		ttsController.stop(BID.TTSStopBy.reachEnd, true);
		APP.showToast(com.vellelor.iReader.dj.zhdu.R.string.tip_already_first_page);
	}

	private final void onPageTurnKey(boolean next) {
		if (Util.inQuickClick()) {
			return;
		}
		// The playing state is read before stop() so that it reflects the state at the key press.
		// A key pressed during TTS playback therefore only stops speech and does not turn the
		// page.
		boolean notPlaying = !ttsController.isStatus(TTSStatus.Play);
		ttsController.stop(BID.TTSStopBy.reachEnd, true);
		if (book.isPageTurnBlocked()) {
			return;
		}
		hidePopups(false);
		mControl.clear();
		if (layoutCore.isHtmlFeePageCur()) {
			return;
		}
		// ignore turns that follow the previous one within a second
		int withinInterval = System.currentTimeMillis() - sLastPageTurnTime > 0L
				&& System.currentTimeMillis() - sLastPageTurnTime < 1000L ? 1 : 0;
		// sLastPageTurnTime is static, so the one-second window is shared by every instance of
		// this fragment. It is updated only when a turn actually happens.
		if (notPlaying && withinInterval == 0) {
			// turnPage receives the negation of the key's direction flag.
			turnPage(!next);
			sLastPageTurnTime = System.currentTimeMillis();
		}
	}

	private final void onJNIAdShow(JNIMessageStrs strs, int arg1, int arg2) {
		// adUrl keeps the full string, including any tail-ad prefix.
		adUrl = strs.str1;
		if (!TextUtils.isEmpty(strs.str1)) {
			if (strs.str1.startsWith("insertTailPageAD:")) {
				// The ad id is the text after the prefix. For example, "insertTailPageAD:42" gives
				// "42". A tail ad is loaded but not reported.
				int length = "insertTailPageAD:".length();
				String adId = tailAdId = strs.str1.substring(length);
				if (linkHandler != null) {
					linkHandler.setTailAdId(tailAdId);
				}
				if (adView != null) {
					adView.loadAd();
				}
				return;
			}
			Map<String, String> baseParams = DeviceInfor.getBaseParams(getActivity());
			baseParams.put("p1", Account.getInstance().getP1());
			baseParams.put("user", Account.getInstance().getUserName());
			baseParams.put("type", String.valueOf(1));
			baseParams.put("adid", strs.str1);
			// posid is the book id and the zero-based chapter index, for example "100_pos_2".
			// Report type 1 is used for page ads and type 2 for chapter ads.
			baseParams.put("posid", book.getBookItem().mBookID + "_pos_" + book.getChapterIndex());
			AdManager.getInstance().report(getActivity(), 0, baseParams);
		}
		if (book != null && book.getBookItem() != null) {
			String mName = book.getBookItem().mName;
			String.valueOf(book.getBookItem().mBookID);
		}
	}

	private final void onJNIChapterAdShow(JNIMessageStrs strs, int arg1, int arg2) {
		String str1 = strs.str1;
		// The ad tag is stored only for chapter books. The report is sent for any book type.
		if (book instanceof ChapterBook && !TextUtils.isEmpty(str1)) {
			((ChapterBook) book).setAdTag(str1);
		}
		if (!TextUtils.isEmpty(str1)) {
			Map<String, String> baseParams = DeviceInfor.getBaseParams(getActivity());
			baseParams.put("p1", Account.getInstance().getP1());
			baseParams.put("user", Account.getInstance().getUserName());
			baseParams.put("type", String.valueOf(2));
			baseParams.put("adid", str1);
			baseParams.put("posid", book.getBookItem().mBookID + "_pos_" + book.getChapterIndex());
			AdManager.getInstance().report(getActivity(), 0, baseParams);
		}
		if (book != null && book.getBookItem() != null) {
			String mName = book.getBookItem().mName;
			String.valueOf(book.getBookItem().mBookID);
		}
	}

	private final void onTapCenter(int area) {
		if (Config_Read.current().mEnableFullScreenNextPage) {
			layoutCore.onNextPage(0, 0);
		} else {
			openMenu();
			BEvent.event("bkmu");
		}
	}

	private final void onImageClick(JNIMessageStrs strs, int index, Rect rect, boolean flag) {
		if (layoutCore.isHtmlFeePageCur()) {
			return;
		}
		if (hasPendingOverlay()) {
			return;
		}
		Rect imageRect = new Rect(rect);
		// below KitKat the status bar is not part of the reading area
		if (Build.VERSION.SDK_INT < 19 && ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
			int statusBarHeight = Util.getStatusBarHeight();
			imageRect.top += statusBarHeight;
			imageRect.bottom += statusBarHeight;
		}
		imageViewer = new ImagePreviewWindow(getActivity(), nightShadowLayout, imageRect,
				new PinchImageView.onImageViewStateChangeListener() {
			@Override
			public void onImageViewDismiss() {
				// The reference is cleared on dismiss so that a closed viewer is not kept.
				BookBrowserFragment.this.imageViewer = null;
			}

			@Override
			public void onImageViewShow() {}

			@Override
			public void onShareHide() {}

			@Override
			public void onShareShow() {}
		});
		imageViewer.show(layoutCore, strs.str1, strs.str2, flag, false);
	}

	private final void onLinkClick(JNIMessageStrs strs) {
		if (linkHandler != null && book != null && book.getBookItem() != null) {
			if (!TextUtils.isEmpty(strs.str1)) {
				int chapterIdx = book.getChapterIndex();
				// In effect mode 3, the tracked scroll chapter is used instead of the book's
				// current chapter.
				if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3) {
					chapterIdx = scrollChapterIndex;
				}
				// fee_reload receives the zero-based index. The fee handler below receives the
				// one-based chapter number.
				if ("fee_reload".equals(strs.str1)) {
					mPresenter.refreshChapterFee(String.valueOf(book.getBookItem().mBookID), chapterIdx);
					return;
				}
				String str1 = strs.str1;
				int chapterNumber = chapterIdx + 1;
				if (buildHtmlItem(str1, chapterNumber)) {
					return;
				}
				if ("chapter_order".equals(strs.str1)) {
					openChapter(book.getBookItem().mBookID, chapterNumber);
					Map<String, String> map = new ArrayMap<>();
					map.put("page_type", "reading");
					map.put("page_name", String.valueOf(book.getBookItem().mName));
					map.put("page_key", String.valueOf(book.getBookItem().mBookID));
					map.put("cli_res_type", "buy_chapter");
					map.put("cli_res_name", "\u8d2d\u4e70\u672c\u7ae0");
					map.put("block_type", "inset_page");
					map.put("block_name", "\u7ae0\u8282\u63d2\u9875");
					BEvent.clickEvent(map, true, null);
					return;
				}
				if ("batch_order".equals(strs.str1)) {
					openFeePage(0, true);
					// Opening the batch purchase clears the pending batch-order flag.
					isBatchOrderPending = false;
					Map<String, String> map = new ArrayMap<>();
					map.put("page_type", "reading");
					map.put("page_name", String.valueOf(book.getBookItem().mName));
					map.put("page_key", String.valueOf(book.getBookItem().mBookID));
					map.put("cli_res_type", "buy_batch");
					map.put("cli_res_name", "\u6279\u91cf\u8d2d\u4e70");
					map.put("block_type", "inset_page");
					map.put("block_name", "\u7ae0\u8282\u63d2\u9875");
					BEvent.clickEvent(map, true, null);
					return;
				}
				if ("ad_button_href".equals(strs.str1)) {
					if (BookBrowserPresenter.orderCache != null
							&& BookBrowserPresenter.orderCache.size() > 0) {
						ReadOrder order = BookBrowserPresenter.orderCache.get(
								String.valueOf(book.getBookItem().mBookID) + chapterNumber);
						if (order != null && order.mFeePreInfo != null && order.mFeePreInfo.mAdInfo != null
								&& !TextUtils.isEmpty(order.mFeePreInfo.mAdInfo.mUrl)) {
							UrlRouter.openUrl(order.mFeePreInfo.mAdInfo.mUrl, "");
						}
					}
					return;
				}
			}
			if (strs.str1.startsWith("iReaderChapAdv://")) {
				Map<String, String> baseParams = DeviceInfor.getBaseParams(getActivity());
				baseParams.put("p1", Account.getInstance().getP1());
				baseParams.put("user", Account.getInstance().getUserName());
				baseParams.put("type", String.valueOf(2));
				baseParams.put("adid", adUrl);
				baseParams.put("posid", book.getBookItem().mBookID + "_pos_" + book.getChapterIndex());
				AdManager.getInstance().report(getActivity(), 1, baseParams);
				linkHandler.openChapterAd(getActivity(), strs.str1);
				return;
			}
			if (!strs.str1.startsWith("iReaderGiftSend://1") && !strs.str1.startsWith("iReaderGiftSend://2")) {
				if (strs.str1.startsWith("iReaderDianZhan://")) {
					if (book instanceof ChapterBook) {
						// likeChapter takes a one-based chapter number. The patch item and ideas
						// are reloaded so the like is shown.
						int chapterNum = book.getChapterIndex() + 1;
						((ChapterBook) book).likeChapter(chapterNum);
						layoutCore.reloadChapterPatchItem(false);
						ideaManager.refresh();
					}
					return;
				}
				if (strs.str1.startsWith("iReaderComment://")) {
					openBbsPage();
					return;
				}
				// Custom links take precedence over the generic link handler.
				if (handleAdInsertText(strs)) {
					return;
				}
				linkHandler.handleLink(getActivity(), book, strs.str1);
				// Video ads are reported after the link is handled, with report kind 1 and the
				// last ad string shown.
				if (strs.str1.startsWith("iReaderAdVideo://")) {
					Map<String, String> baseParams = DeviceInfor.getBaseParams(getActivity());
					baseParams.put("p1", Account.getInstance().getP1());
					baseParams.put("user", Account.getInstance().getUserName());
					baseParams.put("type", String.valueOf(1));
					baseParams.put("adid", adUrl);
					baseParams.put("posid", book.getBookItem().mBookID + "_pos_" + book.getChapterIndex());
					AdManager.getInstance().report(getActivity(), 1, baseParams);
				}
				return;
			}
			linkHandler.sendGift(getActivity(), strs.str1, book.getBookItem().mBookID, book.getBookItem().mName,
					book.getChapterIndex());
			return;
		}
	}

	private final void onShowLinkPopup(JNIMessageStrs strs, Rect rect) {
		linkPopup = new LinkPopupWindow(getActivity(), nightShadowLayout, book);
		linkPopup.setListener(new LinkPopupWindow.Listener() {
			@Override
			public void onDismiss() {
				BookBrowserFragment.this.linkPopup = null;
			}

			@Override
			public void onShow() {}
		});
		linkPopup.show(strs.str1);
	}

	private final void onShowTextPopup(JNIMessageStrs strs, Rect rect) {
		// Existing popups are dismissed first so only one text popup is showing.
		hidePopups(false);
		textPopup = new TextPopup(getActivity(), book, nightShadowLayout, rect);
		textPopup.setListener(new OnPopupStateListener() {
			@Override
			public void onDismiss() {
				BookBrowserFragment.this.textPopup = null;
			}

			@Override
			public void onShow() {}

			@Override
			public void onHide() {}
		});
		textPopup.show(strs.str1);
	}

	private final void onShowRemark(JNIMessageStrs strs, Rect rect) {
		// A null message is ignored.
		if (strs == null) {
			return;
		}
		showTagging(strs.str1, rect, null);
	}

	private final void onShowRemarkDirect(JNIMessageStrs strs, Rect rect) {
		showExtendedTagging(strs.str1, rect);
	}

    private final void setRect(int l, int t, int r, int b) {
        if (visibleRect == null) {
            visibleRect = new Rect();
        }
        visibleRect.left = l;
        visibleRect.top = t;
        visibleRect.right = r;
        visibleRect.bottom = b;
        rect = visibleRect;
    }

    private void stopAutoScroll() {
        layoutCore.onStopAutoScroll();
    }

    /**
     * 获得屏幕唤醒
     */
    private final void keepScreenOn() {
        txtActivity.mForceScreenOn = true;
        if (getHandler() != null) {
            getHandler().removeCallbacks(txtActivity.mOffScreenRunnable);
        }
        txtActivity.setScreenOn();
        hideAudioLayout();
    }

    /**
     * 退出自动阅读，并恢复屏幕唤醒设置
     */
    private final void quitAutoRead() {
        layoutCore.mIsAutoScrolling = false;
        txtActivity.mForceScreenOn = false;
        txtActivity.restScreenOn();
        APP.showToast(R.string.auto_read_quit);
        mControl.dissmiss(900000001);
        txtActivity.offScreenOn();
        try {
            int val = 101 - ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed;
            ArrayMap<String, String> map = new ArrayMap<>();
            //停止自动阅读
            String tg = "0";
            map.put("tg", tg);
            map.put("val", val + "");
            BEvent.event("bkmu08", map);
        } catch (Exception e) {

        }
        //启动一个延迟命令来隐藏navbar
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        }, 300L);
        refreshAudioLayout(true);
    }

    private final void loadBookInBackground(int bookID) {
        if (bookID != 0) {
            book.getBookItem().mBookID = bookID;
        }
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                if (book != null && !isFinishing()) {
                    book.refreshBookInfo(false);

                }
            }
        });

    }

    private final void sendTtsMessage(JNIMessageStrs msg, int currPages, int CountPages) {
        ttsController.onPageMessage(msg, currPages, CountPages);
    }

    private final void downloadChapterByTurn(int chapId, int chapNum) {
        LOG.I("GZGZ_FEE", "onJNIEventDownChapByTurn,chapId=" + chapId + "chapId=" + chapNum);
        if (book instanceof SerializedEpubBook) {
            turnSerializedEpubChapter(chapId, chapNum);
        } else {
            String chapPath = PATH.getChapPathName(chapId, chapNum);
            if (FILE.isExist(chapPath)) {
                ZLError pError = new ZLError();
                boolean res = layoutCore.appendChap(chapPath, book.getBookItem().mType, pError);
                layoutCore.notifyDownLoadChapFinish(res);
                if (OpenPathValidator.shouldReport(bookPath) && !res && pError.code != 205) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("book_id", getBookId3());
                    map.put("bookPath", bookPath);
                    String chapPathLast = FILE.isExist(chapPath + ".error") ? chapPath + ".error" : chapPath;
                    map.put("chapPath", chapPathLast);
                    map.put("scene_reason_code", String.valueOf(pError.code));
                    map.put("error_msg", "on onJNIEventDownChapByTurn::" + pError.toString());
                    map.put("scene_reason", String.valueOf(4));
                    ReportManager.report(ReportField.OPEN_BOOK, map);
                }
            } else {
                // 章节未缓存，开始下载
                loadingChapId = chapNum;
                ChapterDownloadManager.getInstance().cancelTask(chapPath);
                ChapterDownloadManager.getInstance().downloadChapter(chapId, chapNum, 0);
                showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new ChapterDownloadCancelListener(), chapPath);
            }
        }
    }

    private final void downloadChapterByScroll(int chapId, int chapNum) {
        LOG.E("LOG", "CHapID:" + chapNum);
        if (book instanceof SerializedEpubBook) {
            turnSerializedEpubChapter(chapId, chapNum);
        } else {
            String chapPath = PATH.getChapPathName(chapId, chapNum);
            if (FILE.isExist(chapPath)) {
                ZLError pError = new ZLError();
                boolean res = layoutCore.appendChap(chapPath, book.getBookItem().mType, pError);
                layoutCore.notifyDownLoadChapFinish(res);
                if (OpenPathValidator.shouldReport(bookPath) && !res && pError.code != 205) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("book_id", getBookId3());
                    map.put("bookPath", bookPath);
                    String chapPathLast = FILE.isExist(chapPath + ".error") ? chapPath + ".error" : chapPath;
                    map.put("chapPath", chapPathLast);
                    map.put("scene_reason_code", String.valueOf(pError.code));
                    map.put("error_msg", "on onJNIEventDownChapByScroll::" + pError.toString());
                    map.put("scene_reason", String.valueOf(4));
                    ReportManager.report(ReportField.OPEN_BOOK, map);
                }
                return;
            } else {
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.chapter_accept_fail);
                    layoutCore.onStopAutoScroll();
                    layoutCore.notifyDownLoadChapFinish(false);
                    return;
                }

                loadingChapId = chapNum;
                ChapterDownloadManager.getInstance().setDownloadType(chapId, 1);
                ChapterDownloadManager.getInstance().cancelTask(chapPath);

                // 章节未缓存，开始下载
                String url = ChapterDownloadManager.getInstance().downloadChapter(chapId, chapNum, 0);
                showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new ChapterDownloadCancelListener(), url);
            }
        }
    }

    private final void downloadChapterByTts(int chapId, int chapNum) {
        LOG.E("LOG", "CHapID:" + chapNum);
        if (book instanceof SerializedEpubBook) {
            turnSerializedEpubChapter(chapId, chapNum);
        } else {
            String chapPath = PATH.getChapPathName(chapId, chapNum);
            if (FILE.isExist(chapPath)) {
                ZLError pError = new ZLError();
                boolean res = layoutCore.appendChap(chapPath, book.getBookItem().mType, pError);
                layoutCore.notifyDownLoadChapFinish(res);
                if (OpenPathValidator.shouldReport(bookPath) && !res && pError.code != 205) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("book_id", getBookId3());
                    map.put("bookPath", bookPath);
                    String chapPathLast = FILE.isExist(chapPath + ".error") ? chapPath + ".error" : chapPath;
                    map.put("chapPath", chapPathLast);
                    map.put("scene_reason_code", String.valueOf(pError.code));
                    map.put("error_msg", "on onJNIEventDownChapByTTS::" + pError.toString());
                    map.put("scene_reason", String.valueOf(4));
                    ReportManager.report(ReportField.OPEN_BOOK, map);
                }
            } else {
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.chapter_accept_fail);
                    ttsController.onChapterLoadFailed();
                    return;
                }
                loadingChapId = chapNum;
                ChapterDownloadManager.getInstance().setDownloadType(chapId, 1);
                ChapterDownloadManager.getInstance().cancelTask(chapPath);
                String url = ChapterDownloadManager.getInstance().downloadChapter(chapId, chapNum, 0);
                showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new ChapterDownloadCancelListener(), url);
            }
        }
    }

    /**
     * 下载序列化epub书籍的下一章节
     *
     * @param chapId
     * @param chapNum
     */
    private void turnSerializedEpubChapter(int chapId, int chapNum) {
        LOG.I("GZGZ_FEE", "onSerializedEpubJNITurnChap,chapId=" + chapId + "chapId=" + chapNum);
        String path = PATH.getSerializedEpubChapPathName(chapId, chapNum + 1);
        if (FILE.isExist(path)) {
            if (!bookOpened2) {
                reloadContent();
            } else {
                mOrderSource = "onSerializedEpubJNITurnChap.isExist";
                onChapterDownloaded(chapId, chapNum + 1, false);
                reloadFeePage(chapNum + 1);
            }
        } else {
            DebugLogger.getInstance().reset();
            DebugLogger.getInstance().log("chapFee,onSerializedEpubJNITurnChap,bookId=" + chapId + ",chapter=" + (chapNum + 1));
            downloadChapId = chapNum + 1;
            LOG.I("GZGZ_FEE", "onSerializedEpubJNITurnChap,chapFee=" + false);
            ChapterFeeManager.getInstance().fetchChapter(chapId, chapNum + 1, new OrderResultListener() {
                @Override
                public void onOrderResult(OrderResult result, boolean taskFinish, Object data) {
                    downloadChapId = -1;
                    APP.hideProgressDialog();
                    boolean isExist = false;
                    if (taskFinish) {
                        String path = PATH.getSerializedEpubChapPathName(chapId, chapNum + 1);
                        isExist = FILE.isExist(path);
                        if (isExist) {
                            if (!bookOpened2) {
                                reloadContent();
                            } else {
                                mOrderSource = "onSerializedEpubJNITurnChap.chapFee";
                                onChapterDownloaded(chapId, chapNum + 1, false);
                                reloadFeePage(chapNum + 1);
                            }
                        }
                    }
                    if (!isExist) {
                        if(!bookOpened2){
                            if(!isFinishOnCancel){
                                String msg = "on onSerializedEpubJNITurnChap -- taskFinish=" + taskFinish;
                                if(!taskFinish){
                                    msg = msg + ", data=" + (data == null ? "null" : data.toString());
                                }
                                setOpenFailResult(9, null, msg + "::");
                            }
                            finish();
                        }else{
                            APP.showToast(getResources().getString(R.string.chapter_accept_fail));
                            layoutCore.onStopAutoScroll();
                            layoutCore.notifyDownLoadChapFinish(false);
                        }
                        if (readMenuBar != null && readMenuBar.isShown()) {
                            readMenuBar.refreshChapUI();
                        }
                    }
                }
            }, false);
            showProgressDialog(AppConstants.LOADING_MESSAGE, new ChapterFeeManager.ProgressListener() {
                        @Override
                        public void onCancel(Object param) {
                            isFinishOnCancel = true;
                            super.onCancel(param);
                            layoutCore.onStopAutoScroll();
                            layoutCore.notifyDownLoadChapFinish(false);
                            downloadChapId = -1;
                        }
                    },
                    null);
        }
    }

    public final void applyBookPosition(int position) {
        book.applyPosition(position);
    }

    /**
     * 进行打开指定章节操作
     */
    private final void openChapter(int bookID, int chapNum) {
        openChapterWithDrm(bookID, chapNum, false);
    }

    /**
     * 强制打开指定章节操作
     *
     * @param bookID
     * @param chapNum
     */

    private final void openChapterForced(int bookID, int chapNum) {
        openChapterWithDrm(bookID, chapNum, true);
    }

    /**
     * 带drm限制的打开指定章节
     *
     * @param bookID
     * @param chapNum
     * @param isForce
     */
    private final void openChapterWithDrm(final int bookID, final int chapNum, boolean isForce) {

        if (bookOpened2) {
            isFinishOnCancel = false;
            showProgressDialog(getResources().getString(R.string.opening_tip), new ChapterFeeManager.ProgressListener() {
                @Override
                public void onCancel(Object param) {
                    isFinishOnCancel = true;
                    super.onCancel(param);
                }
            }, null);
        }
        book.getBookItem().mBookID = bookID;
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
            hideProgressDialog();
            closeBookWithResult(6);
            getHandler().sendEmptyMessage(405);
        } else if (book instanceof SerializedEpubBook && lastDrmChapterId == chapNum || !(book instanceof SerializedEpubBook) && isDrmAuthorized == true) {
            hideProgressDialog();
            // 同一章节已授权过仍无法打开，不再重复请求
            closeBookWithResult(8);
            getHandler().sendEmptyMessage(405);
            if (!OpenPathValidator.shouldReport(bookPath)) {
                return;
            }
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("book_id", String.valueOf(bookID));
            map.put("bookPath", bookPath);
            ZLError pError = null;
            if (book instanceof SerializedEpubBook) {
                pError = layoutCore.getLastError();
                map.put("serialized_epub_mark", String.valueOf(1));
                map.put("chapter_id", String.valueOf(chapNum));
            } else {
                pError = layoutCore.getOpenError();
            }
            if (pError != null) {
                map.put("scene_reason_code", String.valueOf(pError.code));
                String error = pError.toString();
                if (book instanceof SerializedEpubBook) {
                    String error2 = layoutCore.getOpenError() == null ? "" : layoutCore.getOpenError().toString();
                    error = "getLastError=" + error + " ; getOpenError=" + error2 + " ; " + mOrderSource;
                }
                map.put("error_msg", error);
            }
            map.put("scene_reason", String.valueOf(3));

            map.put("isOpenBook", bookOpened2 ? "0" : "1");
            if (bookOpened2) {
                DebugLogger.getInstance().report(map);
            } else {
                ReportManager.report(ReportField.OPEN_BOOK, map);
            }
        } else {
            DebugLogger.getInstance().log("chapFee,onJNIEventDRMTokenInner,bookId=" + bookID + ",chapter=" + chapNum);
            ReadSessionTracker session = new ReadSessionTracker(bookID, chapNum, isForce);
            BookshelfDictManager.getInstance().execute(session, new OrderResultListener() {
                @Override
                public void onOrderResult(OrderResult result, boolean taskFinish, Object data) {
                    hideProgressDialog();
                    if (taskFinish) {
                        try {
                            if (book instanceof SerializedEpubBook) {
                                lastDrmChapterId = chapNum;
                                if (bookOpened2) {
                                    mOrderSource = "onJNIEventDRMTokenInner,chapterId=" + chapNum;
                                    onChapterDownloaded(bookID, chapNum, true);
                                } else {
                                    reloadContent();
                                }
                            } else {
                                isDrmAuthorized = true;
                                getHandler().sendEmptyMessage(410);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            getHandler().sendEmptyMessage(405);
                        }
                    } else if (data instanceof DrmResultInfo) {
                        DrmResultInfo info = (DrmResultInfo) data;
                        if (20708 == info.code) {
                            handleDrmError(info);
                        } else {
                            failOpenWithMessage(info.code, info.msg);
                            getHandler().sendEmptyMessage(405);
                            if (isFinishOnCancel) {
                                return;
                            }
                            if (!OpenPathValidator.shouldReport(bookPath)) {
                                return;
                            }
                            if (info.code == -9527 || info.code == 20706 || info.code == 20707
                                    || info.code == 20704) {
                                return;
                            }
                            ArrayMap<String, String> map = new ArrayMap<>();
                            map.put("book_id", getBookId3());
                            if (book instanceof SerializedEpubBook) {
                                map.put("serialized_epub_mark", String.valueOf(1));
                                map.put("chapter_id", String.valueOf(chapNum));
                            }
                            map.put("bookPath", bookPath);
                            map.put("scene_reason_code", String.valueOf(info.code));
                            map.put("error_msg", info.msg);
                            map.put("scene_reason", String.valueOf(2));
                            map.put("isOpenBook", bookOpened2 ? "0" : "1");
                            if (bookOpened2) {
                                DebugLogger.getInstance().report(map);
                            } else {
                                ReportManager.report(ReportField.OPEN_BOOK, map);
                            }
                        }
                    }
                }
            });
        }
    }

    private boolean checkEpubServiceTime(String timeStamp, String errorDetail) {
        int r = 0;
        String error = "";
        if (!StringUtils.isEmpty(timeStamp)) {
            r = core.setMemTime(timeStamp);
            if (r != 0) {
                error = "setMemTime=" + r + ",timeStamp=" + timeStamp;
            }
        } else {
            r = -1;
        }
        // 服务器时间不可用时退回到本机时间
        if (r != 0) {
            long curTime = System.currentTimeMillis() / 1000;
            r = core.setPhoneCurtTime(curTime);
            if (r != 0) {
                error = error + " ; setPhoneCurtTime=" + r + ",curTime=" + curTime;
            }
        }
        if (r == 0) {
            if (book instanceof SerializedEpubBook) {
                if (!bookOpened2) {
                    reloadContent();
                }
            } else {
                getHandler().sendEmptyMessage(410);
            }
        } else {
            closeBookWithResult(7);
            getHandler().sendEmptyMessage(406);
            error = error + " ; SPtime=" + SPHelper.getInstance().getString("DRM_CORE_PREFIX_EpubServiceTime", "") + " ; " + errorDetail;
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("book_id", getBookId3());
            map.put("bookPath", bookPath);
            map.put("error_msg", error);
            map.put("scene_reason", String.valueOf(8));
            map.put("isOpenBook", bookOpened2 ? "0" : "1");
            if (bookOpened2) {
                DebugLogger.getInstance().report(map);
            } else {
                ReportManager.report(ReportField.OPEN_BOOK, map);
            }
        }
        return r == 0;
    }

    private final void downloadDrmTimeStamp() {
        LOG.E("LOG", "down DRM TimeStamp");

        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
            checkEpubServiceTime(null, "NET_TYPE_INVALID=true");
            return;
        }

        if (drmTimeStampOk) {
            closeBookWithResult(7);
            getHandler().sendEmptyMessage(406);
            return;
        }
        DRMHelper drmHelper = new DRMHelper();
        drmHelper.setCallback(new TimeStampCallback() {

            @Override
            public void onComplete(final String timeStamp) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        drmTimeStampOk = checkEpubServiceTime(timeStamp, "onComplete");
                    }
                });
            }

            @Override
            public void onError(final String error) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(error)) {
                            checkEpubServiceTime(null, "onError=" + (error.length() > 500 ? error.substring(0, 500) : error));
                        }
                    }
                });
            }
        });
        drmHelper.start();
    }

	/**
	 * JNI事件：点击笔记
	 * @param id
	 */
	private final void onHighlightClick(int id) {
		LOG.I("LOG", "----------onJNIEventHighLightClick-----------");

		bookHighLight = DBAdapter.getInstance().queryHighLightByKeyID(id);
		if (null == bookHighLight)
			return;

		// The popup opens only when a visible rect is known; its corners become the two anchor
		// points.
		if (visibleRect != null) {
			TwoPointF touch = new TwoPointF();
			touch.mPoint1 = new PointF(visibleRect.left, visibleRect.top);
			touch.mPoint2 = new PointF(visibleRect.right, visibleRect.bottom);
			showHighlightPopup(touch, true, true);
		}

	}

	private final void showHighlightAt(int index, int line, int paraId, Rect rect) {
		showIdeaWindow(rect, true, index, paraId, line);
	}

	/**
	 * JNIEventCallback接口：开始画线
	 */
	private final void addHighLightView() {
		// Clearing the stored highlight makes the next popup treat the selection as new, taking
		// its colour from preferences instead of an existing note.
		bookHighLight = null;
		highLightView = new ViewHighLight(getActivity().getApplicationContext(), getHandler(), highLighter, layoutCore, true,
				bookView.getMeasuredWidth(), bookView.getMeasuredHeight());
		ViewGroup rl = (ViewGroup) bookView.getParent();

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
		// The overlay matches bookView's measured size and is attached only when bookView has a
		// parent.
		if (rl != null) {
			rl.addView(highLightView, lp);
			highLightView.invalidate();
		}
	}

	/**
	 * JNIEventCallback接口：停止画线
	 */
	private final void removeHighLightView() {
		if (highLightView != null) {
			ViewGroup group = (ViewGroup) highLightView.getParent();
			if (null != group)
				group.removeView(highLightView);
			// 900000003 is the same id the highlight popup is shown under, so ending a selection
			// also closes that popup.
			mControl.dissmiss(900000003);
		}
		// Cleared even when no overlay existed, so a later add always starts fresh.
		highLightView = null;
	}

	/**
	 * 输出可见性日志
	 * @param v
	 */
	private final void logVisibility(boolean v) {
		LOG.E("LOG", "setVisibility:" + v);
	}

	/**
	 * 长按滑屏计数，最多记到3次
	 */
	private final void incrementScrollLongCount() {
		int count = SPHelperTemp.getInstance().getInt("SCROLL_LONG", 0) + 1;
		// The stored count stops at 3. When 3 is already stored, count becomes 4 and nothing is
		// written, so later calls leave it at 3.
		if (count <= 3) {
			SPHelperTemp.getInstance().setInt("SCROLL_LONG", count);
			return;
		}
	}

	/**
	 * JNIDividePageCallback选项：排版结束
	 */
	private final void onDividePageEnd() {
		// The info bar is refreshed and missing fonts are reported before listeners hear that
		// paging ended.
		layoutCore.onRefreshInfobar();
		if (book.isFontCheckNeeded()) {
			String[] tf = layoutCore.getUnSupportFonts();
			TypefaceManager.getInstance().fixZYFontName(tf);
			if (tf != null) {
				for (int i = 0; i < tf.length; ++i) {
					LOG.E("LOG", "unsp font:" + tf[i]);
				}
			}
			showMissingFontTip(tf);
		}

		if (dividePageCallback != null) {
			dividePageCallback.onEnd();
		}
	}

	/**
	 * JNIDividePageCallback选项：排版开始
	 */
	private final void onDividePageStart() {
		if (dividePageCallback != null) {
			dividePageCallback.onStart();
		}
	}

	/**
	 * JNIDividePageCallback选项：排版中
	 */
	private final void onDividePageChange(int restPercent) {
		if (dividePageCallback != null) {
			dividePageCallback.onChange(restPercent);
		}
	}

	private void incrementNavigateCount() {
		displayTopInset++;
	}

	/**
	 * JNIEventCallback接口：下翻章 回调
	 */
	private final void onChapterNavigated(boolean fromCache) {
		loadVipInfo();

		incrementNavigateCount();

		// Non-short-circuit OR keeps the flag sticky: once any navigation comes from cache,
		// mIsExperience stays true.
		mIsExperience = fromCache | mIsExperience;
		if (navigationCallback != null) {
			navigationCallback.onNavigationSuccess();
		}

		if (ttsController.isPendingNavigation())
			ttsController.continueAfterNavigation();

		if (galleryManager != null) {
			galleryManager.onPageChanged();
		}

		if (book instanceof EpubBook) {
			((EpubBook) book).refreshChapterInfo();
		}

		// Idea ids are the current chapter index plus one, so chapter index 0 loads ideas for id
		// 1. Because currentIdeaId starts at -1, the first navigation always loads. The ad counter
		// advances only when this id changes, not on every page.
		if (currentIdeaId != layoutCore.getChapIndexCur() + 1) {
			incrementAdCounter();
			currentIdeaId = layoutCore.getChapIndexCur() + 1;
			ideaManager.loadIdeas(currentIdeaId, ideaCallback);
		}
		int index = book.getCurrentChapterIndex();
		if (chapterIndexCache != index) {
			// A bookPosition of -1 means it is cleared. Once set, it survives only while it still
			// equals the new chapter index plus one, and it is never restored here.
			if (bookPosition > -1) {
				if (bookPosition != index + 1) {
					bookPosition = -1;
				}
			}
			chapterIndexCache = index;
			LOG.I("GZGZ_Fee", "onJNIEventDownChapByCache" + chapterIndexCache);
			applyBookPosition(chapterIndexCache);
		}

		// Chapter changes go to the TTS task while speech runs and to the read task otherwise,
		// never to both.
		if (ttsController != null && ttsController.isRunning()) {
			ttsTask.onChapterChanged(String.valueOf(getChapterId()));
		} else {
			readTask.onChapterChanged(String.valueOf(getChapterId()));
		}
		// 章节插页曝光统计
		if (layoutCore.isHtmlFeePageCur()) {
			ArrayMap<String, String> adEvent = new ArrayMap<>();
			adEvent.put("page_type", "reading");
			adEvent.put("page_name", String.valueOf(book.getBookItem().mName));
			adEvent.put("page_key", String.valueOf(book.getBookItem().mBookID));
			adEvent.put("cli_res_type", "show");
			adEvent.put("block_type", "inset_page");
			adEvent.put("block_name", "章节插页");
			BEvent.showEvent(adEvent, true, null);
		}
		refreshReadEndAd();


		AdUtil.isPatchPageCur(adView,  isPatchPage());
	}

	/**
	 * 章节切换计数，每10次上报一次
	 */
	private void incrementAdCounter() {
		adCounter++;
		// Every tenth call reports once and starts over: calls 1 to 9 only count, call 10 reports
		// and resets to 0.
		if (adCounter >= 10) {
			adCounter = 0;
			GDTActionHelper.reportViewContent();
		}
	}

	/**
	 * 长按选中文字后弹出划线菜单
	 * @param rect
	 * @param add
	 * @param fee
	 */
	private final void showHighlightPopup(TwoPointF rect, boolean add, boolean fee) {
		int width = bookView.getMeasuredWidth();
		int height = bookView.getMeasuredHeight();
		int space_h = 10;
		int space_h_dit = Util.dipToPixel(getActivity().getApplicationContext(), space_h);
		int space_v = 5;
		int space_v_dit = Util.dipToPixel(getActivity().getApplicationContext(), space_v);
		int rc = 5;
		int rc_dit = Util.dipToPixel(getActivity().getApplicationContext(), rc);
		int size_w = 350;

		int width_dit = Util.dipToPixel(getActivity().getApplicationContext(), size_w);
		int height_dit = Util.dipToPixel(getActivity().getApplicationContext(), 60);
		// The popup's vertical anchor is the selection's top plus half the 60dp popup height.
		float y = rect.mPoint1.y + height_dit / 2;
		// If the 350dp popup is wider than the view, it is shrunk to the view width minus a 10dp
		// margin. At density 2 on a 600px view, that is 600 - 20 = 580px.
		if (width_dit > width) {
			width_dit = width -space_h_dit ;
		}else{
			width_dit = Util.dipToPixel(getActivity().getApplicationContext(), size_w);
		}
		// The negated first inset value is doubled onto the width, so an inset of 30 takes 60px
		// off the popup.
		int padding_magic = -DisplayInsets.getPadding()[0];
		width_dit =width_dit + padding_magic * 2;
		ArrayMap<String, String> map = new ArrayMap<>();
		map.put("tg", fee ? "1" : "0");
		BEvent.event("ps_menu", map);
		final WindowReadHighlight highlight = new WindowReadHighlight(getActivity().getApplicationContext(), rect, (int) rc_dit, (int) y,
				width_dit, height_dit, 0);
		highlight.noPaddingTop = true;
		highlight.setDictGuide(SPHelperTemp.getInstance().getBoolean("guideDict", false));

		int paintColor;
		// The eraser is offered for an existing highlight, or for a new selection that overlaps
		// one at either end.
		if (null != bookHighLight) {
			paintColor = bookHighLight.color;
			highlight.setShowRubber(true);
		} else {
			if (layoutCore.isHighlightOverlap(0) || layoutCore.isHighlightOverlap(1)) {
				highlight.setShowRubber(true);
			}
			paintColor = SPHelper.getInstance().getInt("HighlightColor", -36352);
		}

		// The colour is captured at popup creation for option 11, so later colour changes do not
		// affect it.
		final int finalPaintColor = paintColor;
		highlight.setPaintColor(paintColor);

		if (add)
			highlight.enableFocus();
		else
			highlight.disableFocus();

		highlight.setListenerWindowStatus(new ListenerWindowStatus() {
			@Override
			public void onOpened(int windowID) {

			}

			@Override
			public void onClosed(int windowID) {
				// Only this popup's close counts. A popup opened for a new selection also clears
				// the selection picture and leaves highlight mode.
				if (windowID == highlight.getId()) {
					if (add) {
						highLighter.clearPicture();
						layoutCore.exitHighlight();
					}
					if (guideHelper != null) {
						if (guideHelper.getGuideType() == 9527) {
							guideHelper.dismiss();
						}
					}
				}
			}
		});

		highlight.setListener(new WindowReadHighlight.OnHighlightClickListener() {
			@Override
			public void onClick(int type) {
				switch (type) {
					case 0:
						createHighlight();
						break;
					case 1:
						applyHighlightColor(-36352);
						break;
					case 2:
						applyHighlightColor(-11093194);
						break;
					case 3:
						applyHighlightColor(-12408335);
						break;
					case 4:
						applyHighlightColor(-6004769);
						break;
					case 5:
						BEvent.event("ps_delete");
						deleteHighlight();
						ArrayMap<String, String> map = new ArrayMap<>();
						map.put("bid", getBookId3());
						map.put("cid", String.valueOf(getChapterId()));
						BEvent.event("read_cachuhuaxian", map);
						break;
					case 6:
						editBookNote();
						ArrayMap<String, String> map1 = new ArrayMap<>();
						map1.put("way", "0");
						BEvent.event("ps_note", map1);
						break;
					case 7:
						BEvent.event("ps_copy");
						copyNoteToClipboard();
						break;
					case 8:
						BEvent.event("ps_error_correct");
						showErrorReportDialog();
						break;
					case 9:
						String text = null;
						String note = "";
						int ideaType = -1;
						if (bookHighLight != null) {
							text = bookHighLight.summary;
							ideaType = bookHighLight.mIdea.noteType;
							note = bookHighLight.remark;
						} else {
							text = layoutCore.getHighlightContent(-1, 0);
						}
						// When the read config's mLanguage flag is set, the shared text goes
						// through core.convertStrFanJian first.
						if(ConfigMgr.getInstance().getReadConfig().mLanguage){
							text = core.convertStrFanJian(text, 1);
						}
						shareNote(text, note, ideaType);
						break;
					case 10:
						// Statuses 2 and 3 both offer an update and 1 offers an install; any other
						// value shows no dialog. In every case the highlight is reset and the
						// newest plugin version is stored.
						if (WindowReadHighlight.mInstallDictStatus == 3) {
							showDictUpdateDialog();
						} else if (WindowReadHighlight.mInstallDictStatus == 2) {
							showDictUpdateDialog();
						} else if (WindowReadHighlight.mInstallDictStatus == 1) {
							showInstallDictDialog();
						}
						resetHighlight();
						double versionCode = PluginUtil.getPluginNewestVersion("plugin_dict2");
						SPHelperTemp.getInstance().seFloat("plugin_dict2_version", (float) versionCode);
						BEvent.event("dict");
						break;
					case 11:
						applyHighlightColorWithStat(finalPaintColor, false);
						ArrayMap<String, String> map2 = new ArrayMap<>();
						map2.put("bid", getBookId3());
						map2.put("cid", String.valueOf(getChapterId()));
						BEvent.event("read_huaxian", map2);
						break;
				}
			}
		});
		// The word is taken once when the popup is built, so dictionary lookups use that text even
		// if the highlight changes later.
		final String mWord;
		if (null != bookHighLight) {
			mWord = bookHighLight.summary;
		} else {
			mWord = layoutCore.getHighlightContent(-1, 0);
		}
		highlight.setDictListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Buttons without a tag are ignored. For tag 5, lookup falls back to the Baike
				// search when no dictionary plugin package is present.
				if (v.getTag() == null) {
					return;
				}
				// A null word is searched as an empty string.
				String word = mWord != null ? mWord : "";
				String url = null;
				int id = Integer.parseInt(v.getTag().toString());
				switch (id) {
					case 3:
						BEvent.event("baike_inquiry");
						url = DictWrapper.generateBaikeSearchUrl(word);
						break;
					case 4:
						url = DictWrapper.generateIcibaSearchUrl(word);
						break;
					case 5:
						if (null != dictPlugin && dictPlugin.getDictPackage() != null) {
							BEvent.event("youdao_inquiry");
							url = PluginManager2.getSearchUrl(word);
						} else {
							BEvent.event("baike_inquiry");
							url = DictWrapper.generateBaikeSearchUrl(word);
						}
						break;
				}
				EntranceRouter.openUrl(getActivity(), url);
				Util.overridePendingTransition(getActivity(), R.anim.options_panel_enter, 0);
			}
		});
		mControl.show(900000003, highlight);

		if (isDictInstalled() || isDict2Installed()) {
			String pkgName = null;
			if (dictPlugin != null)
				pkgName = dictPlugin.getDictPackage();
			// If mWord is null, toLowerCase throws and is swallowed, so word stays null rather
			// than aborting the popup.
			String word = mWord;
			try {
				word = mWord.toLowerCase();
			} catch (Throwable th) {
			}
			highlight.setDictText(word, pkgName == null ? null : dictPlugin.getDict());
		}
		// Layout parameters are applied after the window is shown.
		highlight.setParams((int) rc_dit, (int) y, width_dit, height_dit, rect, width, height, 0, space_v_dit, space_h_dit);
	}

	public void showDictUpdateDialog() {
		IDefaultFooterListener lis = new IDefaultFooterListener() {

			@Override
			public void onEvent(int which, Object arg) {
				// Button 1 closes with no action and button 11 starts the dictionary plugin.
				switch (which) {
					case 1:
						return;
					case 11: {
						Plugin.startPluginDICT(getActivity());
					}
					break;
				}
			}

		};

		APP.showDialog_custom(getString(R.string.ask_tital), getString(R.string.dict_dlg_has_update_message),
				R.array.alert_btn_tip_update_tts, lis, true, null);
	}

	private void showInstallDictDialog() {
		String savePath = FileDownloadConfig.getDownloadFullPath("plugin_dict2");
		// If a download task already exists for the plugin's save path, the dialog is skipped and
		// the plugin is started directly.
		if (FileDownloadManager.getInstance().getTask(savePath) != null) {
			Plugin.startPluginDICT(getActivity());
			return;
		}

		IDefaultFooterListener lis = new IDefaultFooterListener() {

			@Override
			public void onEvent(int which, Object arg) {
				// Button 1 closes the dialog with no action. Only button 11 starts the install.
				if (which == 1) {
					return;
				}

				boolean isAutoInstall = which == 11;

				if (isAutoInstall) {
					BEvent.event("instal_dict");
					Plugin.startPluginDICT(getActivity());
				}

			}

		};

		APP.showDialog_custom(getString(R.string.dict_dlg_restmind_title), getString(R.string.dict_dlg_notinstall_message),
				R.array.alert_btn_tip_install_dict, lis, true, null);
	}

	/**
	 * View translation getters exist only from API 11.
	 */
	@TargetApi(11)
	private float getViewTranslation(View f, boolean horizontal) {
		return horizontal ? ((View) f).getTranslationX() : ((View) f).getTranslationY();
	}

    /**
     * Shows the note popup in two phases: the view is first attached invisibly so it can measure
     * itself, and the popup is built only in onLoad once the real size is known.
     */
    private final void showExtendedTagging(final String content, final Rect rect) {
        final int padding_h = getResources().getDimensionPixelSize(R.dimen.padding_margin_15);
        final int padding_v = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
        // The widest the popup body may be: display width minus four horizontal paddings, e.g.
        // 1080 - 4*30 = 960.
        final int maxWidth = DeviceInfor.DisplayWidth(getActivity()) - (padding_h << 2);
        final TaggingViewExtended extendedView = new TaggingViewExtended(getActivity(), content,
                maxWidth, padding_h, padding_v);
        extendedView.setOnClickLinkListener(new TaggingViewExtended.OnClickLinkListener() {
            @Override
            public void onClickLink(String str) {
                // Closes whatever popup is up under the same id used by show below before the link
                // is handled.
                mControl.dissmiss(900000002);
                buyHelper.handleLink(getActivity(), book, str);
            }
        });
        extendedView.setOnLoadListener(new TaggingViewExtended.OnLoadListener() {
            @Override
            public void onLoad(int width, int height) {
                // The view still sits in the activity content view from the measuring pass and
                // must be removed before it can be added to the ScrollView.
                ViewGroup vg = (ViewGroup) extendedView.getParent();
                vg.removeView(extendedView);
                extendedView.setVisibility(View.VISIBLE);

                // Measured width is capped so the popup never exceeds maxWidth.
                width = width > maxWidth ? maxWidth : width;

                final int totalWidth = bookView.getMeasuredWidth();
                final int totalHeight = bookView.getMeasuredHeight();
                final TaggingLayout taggingLayout = new TaggingLayout(getActivity());

                final int contentWidth = width + padding_h * 2;
                int contentHeight = height + padding_v * 2 + taggingLayout.getTriangleHeight();

                int startX, startY;
                int triangleHeight;
                float mWindowPivotY;
                int triangleX;
                // 指向的点
                startX = rect.left + (rect.right - rect.left) / 2 - contentWidth / 2;
                // Places the popup above rect with a 5 px gap.
                startY = rect.top - contentHeight - 5;
                triangleHeight = taggingLayout.getTriangleWidth();
                // 保持弹窗在阅读区域的水平范围内
                if (startX < 0) {
                    startX = padding_h;
                } else if (startX + contentWidth > totalWidth) {
                    startX = totalWidth - contentWidth - padding_h;
                }
                // triangleHeight holds the triangle width here. Offset of the arrow inside the
                // popup so its middle sits on rect's center, e.g. center 200, startX 50, width 20
                // gives 140.
                triangleX = rect.left + (rect.right - rect.left) / 2 - (triangleHeight / 2 + startX);
                taggingLayout.setTriangle(triangleX, true);


                // No room above: use whichever side of rect has more space, clamp the height to
                // it, and let the ScrollView scroll the rest.
                if (startY < 0) {
                    int s1 = rect.top - 5;
                    int s2 = totalHeight - rect.bottom - 5;
                    if (s1 < s2) {
                        startY = rect.bottom;
                        // Pivot 0 grows the popup from its top edge when shown below rect, 1 from
                        // its bottom edge when above.
                        mWindowPivotY = 0;
                        taggingLayout.setTriangle(triangleX, false);
                        contentHeight = s2 <= contentHeight ? s2 : contentHeight;
                    } else {
                        mWindowPivotY = 1;
                        contentHeight = s1 <= contentHeight ? s1 : contentHeight;
                        startY = rect.top - contentHeight;
                    }
                } else {
                    mWindowPivotY = 1;
                }

                ScrollView sv = new ScrollView(getActivity());
                sv.setLayoutParams(new WindowManager.LayoutParams(width, WindowManager.LayoutParams.WRAP_CONTENT));
                sv.addView(extendedView);
                sv.setVerticalScrollBarEnabled(false);
                taggingLayout.addView(sv);
                taggingLayout.setBackgroundColor(Color.TRANSPARENT);
                taggingLayout.setPadding(padding_h, padding_v, padding_h, padding_v);
                WindowSite currentSite = new WindowSite(getActivity().getApplicationContext()
                        , startX, startY, contentWidth, contentHeight);
                currentSite.setWindowPivotY(mWindowPivotY
                        , ((rect.left + (rect.right - rect.left) / 2 - startX) * 1.0f / contentWidth));
                currentSite.setBodyView(taggingLayout);

                mControl.show(900000002, currentSite);
            }
        });
        if (getActivity().getWindow() != null)
            getActivity().addContentView(extendedView, new LinearLayout.LayoutParams(maxWidth
                    , LinearLayout.LayoutParams.WRAP_CONTENT));
        // Invisible so the measuring pass does not flash on screen before onLoad moves it into the
        // popup.
        extendedView.setVisibility(View.INVISIBLE);
        extendedView.load();
    }

    @SuppressWarnings("deprecation")
    private final void showTagging(String content, Rect rect, View.OnClickListener listener) {
        int startX, startY;
        int currentWindowHeight, currentWindowWidth;
        float mWindowPivotY;
        final int totalWidth = bookView.getMeasuredWidth();
        final int totalHeight = bookView.getMeasuredHeight();

        int triangleHeight;

        final int padding_h = getResources().getDimensionPixelSize(R.dimen.padding_margin_15);
        final int padding_v = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
        final int maxWidth = DeviceInfor.DisplayWidth(getActivity())
                - (padding_h << 2);

        final TaggingLayout taggingLayout = new TaggingLayout(getActivity());
        final TaggingView taggingView = new TaggingView(getActivity().getApplicationContext(),
                content, maxWidth);

        currentWindowWidth = taggingView.mWidth + padding_h * 2;
        currentWindowHeight = taggingView.mHeight + padding_v * 2 + taggingLayout.getTriangleHeight();

        int triangleX;
        // 指向的点
        startX = rect.left + (rect.right - rect.left) / 2 - currentWindowWidth / 2;
        // Places the popup above rect with a 5 px gap.
        startY = rect.top - currentWindowHeight - 5;
        triangleHeight = taggingLayout.getTriangleWidth();
        // 保持弹窗在阅读区域的水平范围内
        if (startX < 0) {
            startX = padding_h;
        } else if (startX + currentWindowWidth > totalWidth) {
            startX = totalWidth - currentWindowWidth - padding_h;
        }
        // Arrow offset inside the popup so its middle points at rect's center.
        triangleX = rect.left + (rect.right - rect.left) / 2 - (triangleHeight / 2 + startX);
        taggingLayout.setTriangle(triangleX, true);

        // No room above: pick the roomier side of rect and clamp the height to it.
        if (startY < 0) {
            int s1 = rect.top - 5;
            int s2 = totalHeight - rect.bottom - 5;
            if (s1 < s2) {
                startY = rect.bottom;
                mWindowPivotY = 0;
                currentWindowHeight = s2 <= currentWindowHeight ? s2
                        : currentWindowHeight;
                taggingLayout.setTriangle(triangleX, false);
            } else {
                mWindowPivotY = 1;
                currentWindowHeight = s1 <= currentWindowHeight ? s1
                        : currentWindowHeight;
                startY = rect.top - currentWindowHeight;
            }
        } else {
            mWindowPivotY = 1;
        }

        ScrollView sv = new ScrollView(getActivity());
        sv.setLayoutParams(new WindowManager.LayoutParams(maxWidth, WindowManager.LayoutParams.WRAP_CONTENT));
        sv.addView(taggingView);
        sv.setVerticalScrollBarEnabled(false);
        taggingLayout.addView(sv);
        taggingLayout.setBackgroundColor(Color.TRANSPARENT);
        taggingLayout.setPadding(padding_h, padding_v, padding_h, padding_v);
        // The listener is optional; without one the text is not clickable.
        if (listener != null)
            taggingView.setOnClickListener(listener);
        WindowSite currentSite = new WindowSite(getActivity().getApplicationContext(), startX, startY, currentWindowWidth,
                currentWindowHeight);
        currentSite.setWindowPivotY(mWindowPivotY
                , ((rect.left + (rect.right - rect.left) / 2 - startX) * 1.0f / currentWindowWidth));
        currentSite.setBodyView(taggingLayout);

        mControl.show(900000002, currentSite);
    }

	/**
	 * 显示想法（书签）列表弹窗
	 *
	 * @param widowSrcRange 弹窗展示所在的文本区域
	 * @param isHighLight   true 显示划线想法列表
	 */
	private final void showIdeaWindow(Rect widowSrcRange, boolean isHighLight, int keyID, int chapterIndex, int location) {
		// Paging always restarts at page 1 when a new window opens.
		ideaPageIndex = 1;
		int count = 0;
		ArrayList<IdeaBean> ideaBeanList = null;
		double groupId;

		// Location 1 takes the group id from the stored highlight for keyID, or -1 when there is
		// none. Location -3 uses keyID itself as the group id and is skipped when the group is
		// filtered. Any other location leaves count at 0, so the method returns below.
		if (isHighLight) {
			if (location == 1) {
				BookHighLight bookHighLight = DBAdapter.getInstance().queryHighLightByKeyID(keyID);
				groupId = bookHighLight == null ? -1 : bookHighLight.getGroupId();
				count = ideaManager.getIdeaCount(chapterIndex, groupId, bookHighLight);
				ideaBeanList = ideaManager.getIdeaList(chapterIndex, groupId, bookHighLight);
			} else if (location == -3) {

				if (!ideaManager.isGroupFiltered(chapterIndex, keyID)) {
					groupId = keyID;
					count = ideaManager.getIdeaCount(chapterIndex, groupId, null);
					ideaBeanList = ideaManager.getIdeaList(chapterIndex, groupId, null);
				}
			}
		} else {
			if (ideaManager != null) {
				// The core's chapter indexes are shifted by one before they reach the idea
				// manager.
				int pageMinChapterIndex = layoutCore.getPageMinChapterIndex() + 1;
				int pageMaxChapterIndex = layoutCore.getPageMaxChapterIndex() + 1;
				float minPercent = layoutCore.getPageMinPercentInChapter();
				float maxPercent = layoutCore.getPageMaxPercentInChapter();
				// When the page spans two chapters, the range is taken to the end of the first
				// chapter.
				maxPercent = pageMaxChapterIndex != pageMinChapterIndex ? 1 : maxPercent;
				// The page count is only fetched when the bottom info bar or bottom ideas are
				// enabled. Otherwise count stays 0 and no window opens.
				if (ConfigMgr.getInstance().getReadConfig().mEnableShowBottomInfobar || book.isBottomIdeaEnabled()) {
					count = ideaManager.getPageIdeaCount(pageMinChapterIndex, minPercent, maxPercent);
				}
				ideaBeanList = ideaManager.getPageIdeaList(pageMinChapterIndex, minPercent, maxPercent);
			}
		}

		// Returns before any view is built, even if a list was fetched.
		if (count == 0) {
			return;
		}
		// A null list from the branches above is treated as empty.
		int ideaSize = ideaBeanList == null ? 0 : ideaBeanList.size();
		int paddingMargin = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
		int marginScreenWidth = getResources().getDimensionPixelSize(R.dimen.padding_margin_15);
		int bodyWidth = bookView.getMeasuredWidth() - (2 * marginScreenWidth);
		// 无想法时列表的最小高度
		int minHeight = Util.dipToPixel(getActivity(), 54);
		// 底部操作栏高度
		int headHeight = Util.dipToPixel(getActivity(), 50);
		// 提示文字高度
		int contentHeight = Util.dipToPixel(getActivity(), 24);
		boolean isDarkTheme = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
		IdeaListView listView = new IdeaListView(getActivity());
		View root = View.inflate(getActivity(), R.layout.dialog_idea_list_view_foot_layout, null);
		listView.setId(R.id.idea_dialog_listView);
		listView.setDividerHeight(0);
		listView.setCacheColorHint(0);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.setVerticalScrollBarEnabled(false);
		listView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		listView.addFooterView(root);
		IdeaListAdapter adapter = new IdeaListAdapter(ideaBeanList, isDarkTheme, isHighLight);
		listView.setAdapter(adapter);
		if (ideaSize > 0) {
			showFooterLoading(listView, root);
		}
		Bitmap bitmapUp = VolleyLoader.getInstance().get(getActivity(), R.drawable.idea_triangle_on);
		Bitmap bitmapDown = VolleyLoader.getInstance().get(getActivity(), R.drawable.idea_triangle_down);

		// Arrow and gap heights are fractions of the up-triangle bitmap with integer truncation.
		// For a 46px bitmap, arrowHeight is 46*10/23 = 20 and gap is 46*3/23 = 6.
		int arrowHeight = bitmapUp.getHeight() * 10 / 23;

		StringBuilder uniques = new StringBuilder();
		// Only the user's own ideas are counted here. Private ones lower count, which drives the
		// "all ideas" entry, and public ones add their unique to a comma list. Others' ideas
		// change neither.
		for (int i = 0; i < ideaSize; i++) {
			IdeaBean idea = ideaBeanList.get(i);
			// 只计算自己的书签
			if (!idea.isOrthersIdea()) {
				if (idea.isPrivate()) {
					count--;
				} else {
					uniques.append(idea.getUnique()).append(",");
				}
			}
		}

		// Drops the trailing comma, so "a,b," becomes "a,b". An empty builder is left alone.
		if (uniques.length() > 0) {
			uniques.deleteCharAt(uniques.length() - 1);
		}
		boolean hasIdea = ideaSize > 0;
		// With ideas, the height is measured from the adapter at bodyWidth. Without them it is the
		// fixed 54dp minimum.
		int listViewHeight = hasIdea ? ListLayoutUtil.measureListHeight(
				listView,
				adapter,
				3,
				bodyWidth) : minHeight;
		int gap = bitmapUp.getHeight() * 3 / 23;
		//向上弹出的内容高度 外边距+listViewHeight+箭头高度+间距+底部操作栏高度
		int autoPaddingTop = paddingMargin + listViewHeight + bitmapDown.getHeight() + gap + headHeight;
		int mArrowWidth = bitmapDown.getWidth();
		TextView clickableText = new TextView(getActivity());
		clickableText.setGravity(Gravity.CENTER);
		clickableText.setTextSize(13.5f);
		int tipTitleColor = isDarkTheme ? APP.getResources().getColor(R.color.color_dark_text_primary)
				: APP.getResources().getColor(R.color.color_common_text_primary);
		clickableText.setTextColor(tipTitleColor);

		RelativeLayout relativeLayout = new RelativeLayout(getActivity());
		RelativeLayout bubbleLayout = new RelativeLayout(getActivity());
		bubbleLayout.setId(R.id.idea_dialog_bg_context_view);
		ImageView arrowImage = new ImageView(getActivity());
		arrowImage.setId(R.id.idea_dialog_arrow_icon);

		//底部可点击写想法模块
		RelativeLayout bottomClick = new RelativeLayout(getActivity());
		View line = new View(getActivity());
		line.setBackgroundColor(getResources().getColor(R.color.color_common_text_tertiary));
		bottomClick.addView(line, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		TextView showIdeaTv = new TextView(getActivity());
		showIdeaTv.setTextSize(14);
		showIdeaTv.setSingleLine();
		showIdeaTv.setGravity(Gravity.CENTER_VERTICAL);
		final String bottomText = getResources().getString(R.string.idea_list_bottom_tip);
		showIdeaTv.setText(bottomText);
		showIdeaTv.setTextColor(isDarkTheme ? APP.getResources().getColor(R.color.bookshelf_idea_night_click_color) : APP.getResources().getColor(R.color.color_common_text_tertiary));
		RelativeLayout.LayoutParams inputLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headHeight);
		inputLp.addRule(RelativeLayout.CENTER_VERTICAL);
		inputLp.leftMargin = Util.dipToPixel(getActivity(), 12);
		inputLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		int dimens = Util.dipToPixel(getContext(), 20);
		Drawable write = getResources().getDrawable(R.drawable.icon_idea_bottom_write);
		write.setBounds(0, 0, dimens, dimens);
		showIdeaTv.setCompoundDrawablePadding(Util.dipToPixel(getContext(), 5));
		showIdeaTv.setCompoundDrawables(write, null, null, null);
		bottomClick.addView(showIdeaTv, inputLp);

		final ArrayList<IdeaBean> ideaList = ideaBeanList;
		showIdeaTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNoteDialog(ideaList, isHighLight, bottomText, keyID, location);
			}
		});
		// The "all ideas" entry appears only for highlight windows whose count is still positive
		// after private ideas are removed.
		if (count > 0 && isHighLight) {
			//全部想法
			LinearLayout showAllIdeasLayout = new LinearLayout(getActivity());
			showAllIdeasLayout.setPadding(Util.dipToPixel2(getActivity(), 15), 0, Util.dipToPixel2(getActivity(), 15), 0);
			showAllIdeasLayout.setId(R.id.idea_dialog_bottom_all_idea);
			showAllIdeasLayout.setGravity(Gravity.CENTER);
			ImageView allImg = new ImageView(getActivity());
			allImg.setImageResource(R.drawable.icon_for_all_idea);
			allImg.setPadding(0, Util.dipToPixel2(getActivity(), 1), 0, 0);
			showAllIdeasLayout.addView(allImg);
			TextView showAllIdeasTv = new TextView(getActivity());
			showAllIdeasTv.setTextSize(14);
			showAllIdeasTv.setSingleLine();
			showAllIdeasTv.setGravity(Gravity.CENTER_VERTICAL);
			showAllIdeasTv.setPadding(Util.dipToPixel(getActivity(), 6), 0, 0, 0);
			showAllIdeasTv.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
			// Up to 15 shows the plain label. Above that, the formatted count goes into the label.
			if (count <= 15) {
				showAllIdeasTv.setText(getResources().getString(R.string.idea_list_bottom_all_text));
			} else {
				String tipAllSuccessful = Util.getFormatNum(count);
				String formatString = String.format(getResources().getString(R.string.idea_list_bottom_text), tipAllSuccessful);
				showAllIdeasTv.setText(formatString);
			}
			showAllIdeasLayout.addView(showAllIdeasTv);
			RelativeLayout.LayoutParams allclI = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, headHeight);
			allclI.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			bottomClick.addView(showAllIdeasLayout, allclI);
			showAllIdeasLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Ignores rapid repeat taps.
					if (Util.inQuickClick()) {
						return;
					}

					String groupId = "";
					if (isHighLight) {
						if (location == 1) {
							BookHighLight bookHighLight = DBAdapter.getInstance().queryHighLightByKeyID(keyID);
							if (bookHighLight != null) {
								// BigDecimal prints whole-number doubles as plain digits. For
								// example, 1.0E10 becomes "10000000000", where
								// String.valueOf(double) would give "1.0E10".
								BigDecimal decimal = new BigDecimal(bookHighLight.getGroupId());
								groupId = String.valueOf(decimal);
							} else if (ideaList != null && ideaList.size() > 0) {
								BigDecimal decimal = new BigDecimal(ideaList.get(0).getGroupId());
								groupId = String.valueOf(decimal);
							}
						} else if (location == -3) {
							BigDecimal decimal = new BigDecimal(keyID);
							groupId = String.valueOf(decimal);
						}
					}

					// With an empty group id no page opens, but the window is still dismissed and
					// the click event is still sent.
					if (!TextUtils.isEmpty(groupId)) {
						//跳转列表
						Intent intent = new Intent(getActivity(), ActivityOnline.class);
						intent.putExtra("url", URL.appendURLParam(String.format(URL.URL_IDEA_NOTE_LIST, book.getBookItem().mBookID, chapterIndex, groupId)));
						startActivityForResult(intent, 4099);
						Util.overridePendingTransition(
								getActivity(),
								R.anim.push_left_in,
								R.anim.push_left_out);
					}

					mControl.dissmiss(900000002);

					ArrayMap<String, String> properties = new ArrayMap<String, String>();
					properties.put("page_type", "reading");
					properties.put("page_name", "\u4e66\u7c4d\u9605\u8bfb\u9875");
					properties.put("page_key", String.valueOf(book.getBookItem().mBookID));
					properties.put("cli_res_type", "total_note");
					properties.put("cli_res_name", "\u5168\u90e8\u60f3\u6cd5");
					properties.put("block_name", "\u60f3\u6cd5\u5f39\u7a97");
					properties.put("block_type", "window");

					BEvent.clickEvent(properties, true, null);
				}
			});
			View showAllIdeasLike = new View(getActivity());
			showAllIdeasLike.setBackgroundColor(ColorUtil.adjustAlpha(getResources().getColor(R.color.colorPrimaryDark), 0.15f));
			// The divider is 1dp wide but never more than 2px. At 3x density, 1dp is 3px, so it
			// becomes 2px.
			RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(Math.min(2, Util.dipToPixel(getActivity(), 1)), ViewGroup.LayoutParams.MATCH_PARENT);
			layoutParams1.topMargin = Util.dipToPixel(getActivity(), 8);
			layoutParams1.bottomMargin = layoutParams1.topMargin;
			layoutParams1.addRule(RelativeLayout.LEFT_OF, showAllIdeasLayout.getId());
			bottomClick.addView(showAllIdeasLike, layoutParams1);
		}

		// 文字上方和下方可用的空间
		int topSpace = widowSrcRange.top - paddingMargin;
		int bottomSpace = bookView.getMeasuredHeight() - widowSrcRange.bottom - paddingMargin;
		int windowTop;
		int windowHeight;
		boolean isShowUp;
		float scalePivotY;
		RelativeLayout.LayoutParams arrowLp;
		if (topSpace < bottomSpace) {
			// 弹窗显示在文字下方，箭头在顶部
			autoPaddingTop = paddingMargin + listViewHeight + bitmapUp.getHeight() + arrowHeight + headHeight;
			mArrowWidth = bitmapUp.getWidth();
			windowTop = widowSrcRange.bottom - 0;
			// The height is clamped to the available space. The list heights below are derived by
			// subtraction, so a clamped window shrinks the list.
			windowHeight = Math.min(bottomSpace, autoPaddingTop);
			arrowImage.setImageResource(isDarkTheme ? R.drawable.idea_triangle_night_on : R.drawable.idea_triangle_on);
			arrowLp = new RelativeLayout.LayoutParams(bitmapUp.getWidth(), bitmapUp.getHeight());
			arrowLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			//移动位置
			int dwidth = (widowSrcRange.right - widowSrcRange.left) / 2 + widowSrcRange.left - mArrowWidth / 2;
			arrowLp.leftMargin = Math.min(Math.max(Util.dipToPixel(getActivity(), 4), dwidth - marginScreenWidth), bodyWidth - mArrowWidth - Util.dipToPixel(getActivity(), 4));
			arrowLp.topMargin = 0;
			bubbleLayout.addView(arrowImage, arrowLp);

			int contentHeigh = windowHeight - paddingMargin;
			int listAreaHeight = contentHeigh - headHeight;
			RelativeLayout.LayoutParams listViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listAreaHeight - arrowHeight - bitmapUp.getHeight());
			listViewParams.setMargins(0, bitmapUp.getHeight(), 0, 0);
			bubbleLayout.addView(listView, listViewParams);

			RelativeLayout bottomClickContainer = new RelativeLayout(getActivity());
			bottomClickContainer.setId(R.id.idea_dialog_bottom_click_layout_up);
			RelativeLayout.LayoutParams bottom = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headHeight);
			bottom.leftMargin = Util.dipToPixel(getActivity(), 3);
			bottom.rightMargin = Util.dipToPixel(getActivity(), 3);
			bottom.bottomMargin = arrowHeight;
			bottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bottomClickContainer.addView(bottomClick, bottom);
			//添加一个容器，使底部click 可点击区域大一些
			int itemCellHeight = getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin);
			RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemCellHeight + headHeight);
			containerLayoutParams.topMargin = windowHeight - headHeight - itemCellHeight - paddingMargin;
			containerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bubbleLayout.addView(bottomClickContainer, containerLayoutParams);
			View topLayer = new View(getActivity());
			topLayer.setBackgroundResource(isDarkTheme ? R.drawable.idea_night_top_layer : R.drawable.idea_day_top_layer);
			int topContent = getResources().getDimensionPixelSize(R.dimen.item_idea_top_margin);
			RelativeLayout.LayoutParams topContentLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topContent);
			topContentLp.topMargin = bitmapUp.getHeight();
			int itemCont = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
			topContentLp.leftMargin = itemCont;
			topContentLp.rightMargin = itemCont;
			bubbleLayout.addView(topLayer, topContentLp);

			RelativeLayout.LayoutParams clableContentLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, contentHeight);
			// Centres the tip text vertically within the list area below the arrow.
			clableContentLp.topMargin = bitmapUp.getHeight() / 2 + listAreaHeight / 2 - clableContentLp.height / 2;
			clableContentLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			bubbleLayout.addView(clickableText, clableContentLp);

			bubbleLayout.setBackgroundResource(isDarkTheme ? R.drawable.idea_content_night_on : R.drawable.idea_content_on);
			RelativeLayout.LayoutParams contentRelativeLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, contentHeigh);
			contentRelativeLayout.bottomMargin = paddingMargin;
			relativeLayout.addView(bubbleLayout, contentRelativeLayout);

			//没有想法时底部单独背景
			if (ideaSize == 0) {
				bottomClick.setBackgroundResource(isDarkTheme ? R.drawable.shape_bookshelf_idealist_bottom_bg_night :
						R.drawable.shape_bookshelf_idealist_bottom_bg);
			}

			// isShowUp is true here, where the bubble sits below the text and its arrow points up.
			// Pivot 0 scales from the top edge, next to the text.
			isShowUp = true;
			scalePivotY = 0;

		} else {
			// 弹窗显示在文字上方，箭头在底部
			windowHeight = Math.min(topSpace, autoPaddingTop);
			// Places the window so its bottom edge meets the top of the text.
			windowTop = widowSrcRange.top - windowHeight;
			RelativeLayout outListViewControl = new RelativeLayout(getActivity());
			outListViewControl.setId(R.id.idea_dialog_out_list_control);
			int contentHeigh = windowHeight - paddingMargin;
			int listViewHeightAuto = contentHeigh - headHeight;
			RelativeLayout.LayoutParams listViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listViewHeightAuto - bitmapDown.getHeight());
			listViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			listViewParams.topMargin = gap;
			outListViewControl.addView(listView, listViewParams);
			bubbleLayout.addView(outListViewControl, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listViewHeightAuto - bitmapDown.getHeight()));

			RelativeLayout bottomClickContainer = new RelativeLayout(getActivity());
			bottomClickContainer.setId(R.id.idea_dialog_bottom_click_layout_down);
			RelativeLayout.LayoutParams relativeLayoutLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headHeight);
			relativeLayoutLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			relativeLayoutLp.bottomMargin = bitmapDown.getHeight() - 0;
			int itemMarLeft = Util.dipToPixel(getActivity(), 3);
			relativeLayoutLp.leftMargin = itemMarLeft;
			if (isDarkTheme) {
				itemMarLeft = Util.dipToPixel(getActivity(), 3) - 0;
			} else {
				itemMarLeft = Util.dipToPixel(getActivity(), 3);
			}
			relativeLayoutLp.rightMargin = itemMarLeft;
			bottomClickContainer.addView(bottomClick, relativeLayoutLp);

			arrowImage.setImageResource(isDarkTheme ? R.drawable.idea_triangle_night_down : R.drawable.idea_triangle_down);
			arrowLp = new RelativeLayout.LayoutParams(bitmapDown.getWidth(), bitmapDown.getHeight());
			arrowLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			//移动位置
			int dwidth = (widowSrcRange.right - widowSrcRange.left) / 2 + widowSrcRange.left - mArrowWidth / 2;
			arrowLp.leftMargin = Math.min(Math.max(Util.dipToPixel(getActivity(), 4), dwidth - marginScreenWidth), bodyWidth - mArrowWidth - Util.dipToPixel(getActivity(), 4));
			bottomClickContainer.addView(arrowImage, arrowLp);
			//添加一个容器，使底部click 可点击区域大一些
			int itemCellHeight = getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin);
			RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemCellHeight + headHeight + bitmapDown.getHeight());
			containerLayoutParams.topMargin = windowHeight - containerLayoutParams.height - paddingMargin;
			containerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bubbleLayout.addView(bottomClickContainer, containerLayoutParams);
			View topLayer = new View(getActivity());
			topLayer.setBackgroundResource(isDarkTheme ? R.drawable.idea_night_top_layer : R.drawable.idea_day_top_layer);
			int topContent = getResources().getDimensionPixelSize(R.dimen.item_idea_top_margin);
			RelativeLayout.LayoutParams topContentLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topContent);
			topContentLp.addRule(RelativeLayout.ALIGN_TOP, R.id.idea_dialog_listView);
			topContentLp.topMargin = gap;
			int itemCont = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
			topContentLp.leftMargin = itemCont;
			topContentLp.rightMargin = itemCont;
			bubbleLayout.addView(topLayer, topContentLp);

			RelativeLayout.LayoutParams clableContentLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, contentHeight);
			clableContentLp.topMargin = (listViewHeightAuto - bitmapDown.getHeight()) / 2 - clableContentLp.height / 2;
			clableContentLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			bubbleLayout.addView(clickableText, clableContentLp);

			bubbleLayout.setBackgroundResource(isDarkTheme ? R.drawable.idea_content_night_down : R.drawable.idea_content_down);
			RelativeLayout.LayoutParams bubbleLayoutLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, contentHeigh);
			bubbleLayoutLp.topMargin = paddingMargin;
			relativeLayout.addView(bubbleLayout, bubbleLayoutLp);
			isShowUp = false;
			// Pivot 1 scales from the bottom edge, next to the text.
			scalePivotY = 1;
		}
		// Final copies so the listeners below can capture them.
		final TextView clickTextView = clickableText;
		final IdeaListView listViewRef = listView;
		final boolean isUp = isShowUp;
		// Tapping the tip text reloads from page 1 with the same arguments as the first load. It
		// disables itself so it cannot fire again meanwhile.
		clickTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ideaPageIndex = 1;
				clickTextView.setEnabled(false);
				if (listViewRef.getAdapter().getCount() > 0) {
					// Text is blanked when rows already exist and shows the loading tip when the
					// list is empty.
					clickTextView.setText("");
				} else {
					clickTextView.setText(getResources().getString(R.string.idea_loading_tip));
				}

				showIdeaList(listViewRef, clickTextView, isHighLight, keyID, chapterIndex, location, uniques.toString(), isUp, root);
			}
		});
		// The first load starts right away, before the window is shown.
		clickTextView.setEnabled(false);
		if (ideaSize == 0) {
			clickTextView.setText(getResources().getString(R.string.idea_loading_tip));
		}
		showIdeaList(listView, clickTextView, isHighLight, keyID, chapterIndex, location, uniques.toString(), isShowUp, root);

		WindowIdea winIdea;
		if (!hasIdea) {
			winIdea = new WindowIdea(getActivity().getApplicationContext(), marginScreenWidth,
					windowTop, bodyWidth, windowHeight, false);
		} else {
			winIdea = new WindowIdea(getActivity().getApplicationContext(), marginScreenWidth,
					windowTop, bodyWidth, windowHeight);
		}
		currentWindow = winIdea;
		// True only for the page window, not for a highlight window. It is reset when the window
		// closes.
		isPageIdeaWindowShown = !isHighLight;
		winIdea.noPaddingTop = true;
		// Horizontal pivot is the arrow centre as a fraction of bodyWidth, so the window scales
		// out from the arrow. With leftMargin 190 and a 20px arrow, that is 200 / bodyWidth.
		winIdea.setWindowPivotY(scalePivotY, (arrowLp.leftMargin + mArrowWidth / 2) * 1.0f /
				bodyWidth);
		winIdea.setBodyView(relativeLayout);
		winIdea.setListenerWindowStatus(new ListenerWindowStatus() {
			@Override
			public void onClosed(int callbackType) {
				refreshBook();
				if (ideaManager != null) {
					ideaManager.onWindowClosed(!isHighLight);
				}
				currentWindow = null;
				isPageIdeaWindowShown = false;

			}

			@Override
			public void onOpened(int arg0) {

			}
		});
		// The same id is dismissed by the "all ideas" tap.
		mControl.show(900000002, winIdea);

		final IdeaListView finalListView = listView;
		//列表滑动事件
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// No new page is requested while a load is in progress.
				if (isIdeaLoading) {
					return;
				}
				// Loads more when the last visible row is within 3 of the total. For example,
				// first 10 + visible 7 = 17 >= 20 - 3.
				boolean shouldLoadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 3;
				if (shouldLoadMore && finalListView.getFooterViewsCount() > 0) {
					View footer = root.findViewById(R.id.root_view);
					// Footer visibility gates further paging.
					if (footer.getVisibility() == View.VISIBLE) {
						//footer可见时加载更多
						showIdeaList(listViewRef, clickTextView, isHighLight, keyID, chapterIndex, location, uniques.toString(), isUp, root);
					}
				}
			}
		});

		// The click event records whether the window came from a highlight ("number") or from the
		// page ("bottom").
		if (isHighLight) {
			ArrayMap<String, String> properties = new ArrayMap<String, String>();
			properties.put("page_type", "reading");
			properties.put("page_name", "\u4e66\u7c4d\u9605\u8bfb\u9875");
			properties.put("page_key", String.valueOf(book.getBookItem().mBookID));
			properties.put("cli_res_type", "entre_note");
			properties.put("cli_res_name", "\u60f3\u6cd5\u5165\u53e3");
			properties.put("note_type", "number");

			BEvent.clickEvent(properties, true, null);
			BEvent.event("visitCtt_d");
		} else {
			ArrayMap<String, String> properties = new ArrayMap<String, String>();
			properties.put("page_type", "reading");
			properties.put("page_name", "\u4e66\u7c4d\u9605\u8bfb\u9875");
			properties.put("page_key", String.valueOf(book.getBookItem().mBookID));
			properties.put("cli_res_type", "entre_note");
			properties.put("cli_res_name", "\u60f3\u6cd5\u5165\u53e3");
			properties.put("note_type", "bottom");

			BEvent.clickEvent(properties, true, null);
			BEvent.event("visitCtt_b");
		}

	}

	private void loadAvatar(final ImageView avatar, String userid) {
		// The default avatar shows first. A remote image is requested only when an account user
		// name is set.
		avatar.setImageResource(R.drawable.idea_default_avatar);
		final String path = PATH.getUsrHeadPicPath(userid);
		// The tag records which path this view currently expects. A late response for an earlier
		// user id then fails the key check below and is dropped.
		avatar.setTag(R.id.bitmap_str_key, path);
		if (!StringUtils.isEmpty(Account.getInstance().getUserName())) {
			VolleyLoader.getInstance().get(userid, path, new ImageListener() {

				@Override
				public void onErrorResponse(ErrorVolley error) {

				}

				@Override
				public void onResponse(ImageContainer response,
                                       boolean isImmediate) {
					if (!BitmapUtils.isRecycled(response.mBitmap) && response.mCacheKey.equals(avatar.getTag(R.id.bitmap_str_key))) {
						avatar.setImageBitmap(response.mBitmap);
					}

				}
			});
		}
	}

	private void showNoteDialog(ArrayList<IdeaBean> ibl, boolean isShowHighlight, String bookName, int idIdeaOrBookHigh, int flag) {
		
		int location = -1;
		String quoteContent = "";
		String selectText = "";
		boolean isPrivateSelected = false;
		boolean isSecret = true;
		if(isShowHighlight){
			// Flag 1 takes the paragraph from the stored highlight's group id, falling back to the
			// first idea's group id. Flag -3 uses the id itself as the paragraph. Any other flag
			// leaves location at -1.
			if(flag == 1){//书摘
				BookHighLight highLight = DBAdapter.getInstance().queryHighLightByKeyID(idIdeaOrBookHigh);
				if (highLight != null) {
					location = (int) highLight.getGroupId();
				} else if(ibl != null && ibl.size() > 0){
					location = (int) ibl.get(0).getGroupId();
				}
			}else if (flag == -3) {//标注头部
				location = idIdeaOrBookHigh;
			}
			layoutCore.highlightParagraph(location);
			selectText = layoutCore.getHighlightContent(-1, 0);

			// The chapter index from layoutCore is shifted by one before the quote lookup.
			quoteContent = ideaManager.queryQuoteContent(layoutCore.getHighlightParagraphChapterIndex() + 1, (double) location);
			
			// With no quote content for the paragraph, the note is treated as secret.
			isSecret = TextUtils.isEmpty(quoteContent);
			
			isPrivateSelected = ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;
			
			//发表底部文字划线
			ArrayMap<String, String> params = new ArrayMap<String, String>();
			params.put("way", "1");
			BEvent.event("ps_note", params);

		} else {//idea
			selectText = layoutCore.getPageContent();
			isPrivateSelected = ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;

			//发表底部想法
			ArrayMap<String, String> params = new ArrayMap<String, String>();
			params.put("way", "1");
			BEvent.event("bkmu_idea", params);
			
		}

		// The last argument is true only when the book has an item with a positive book id.
		Bundle data = ActionPanel.buildBundle(selectText, bookName, quoteContent, isPrivateSelected, book != null &&  book.getBookItem() != null && book.getBookItem().mBookID > 0);

		saveIdeaBundle(data);
		final int location_f = location;
		final boolean isShowHighlight_f = isShowHighlight;
		
		final boolean isPrivateSelected_f = isPrivateSelected;
		final boolean isSecret_f = isSecret;
		ideaDialog = new ActionPanel(getActivity(), new ActionPanel.IdeaEditListener() {

			@Override
			public void onSubmit(String selectText, String bookName, boolean isPublic) {
				setIdeaContent(selectText, bookName, isPublic);

				if (isShowHighlight_f) {
					boolean hasRemark = false;
					long bookBid = -1;
					// -36352 is the fallback color when no highlight color has been saved.
					int color = SPHelper.getInstance().getInt("HighlightColor", -36352);
					if (book instanceof HighlightableBook) {
						// highlightParagraph(location) mean set highlight
						// position
						layoutCore.highlightParagraph(location_f);
						HighlightableBook hlBook = (HighlightableBook) book;
						bookHighLight = hlBook.createHighlight(null, color, false);
						hasRemark = bookHighLight != null ? bookHighLight.hasRemark : false;
						bookLoadTime  = bookBid = bookHighLight != null ? bookHighLight.id : -1;
						// An id of -1 means the insert did not return a row. The highlight is
						// looked up again by book id plus the start and end positions. If found,
						// its id and remark are written back.
						if(bookBid == -1){
							//有可能添加失败，下面重试
							String uniqueID = book.getBookItem().mBookID + "_" + layoutCore.getHighlightPosition(true) + layoutCore.getHighlightPosition(false);
							BookHighLight tempHigh = DBAdapter.getInstance().queryHighLightByUnique(book.getBookItem().mBookID, uniqueID);
							if(tempHigh != null){
								bookBid = tempHigh.id;
								if(bookHighLight != null){
									bookHighLight.id = bookBid;
									bookHighLight.remark = tempHigh.remark;
								}
								DBAdapter.getInstance().updateHighLight(bookHighLight);
							}
						}
					} else {
						// Books that are not highlightable store the text directly and return the
						// new id, or -1.
						bookLoadTime = bookBid = book.addHighlight(selectText, color);
					}
					//高亮完成后必须消除高亮
					dismissHighlight(true);
					TaskMgr.getInstance().addFeatureTask(16);
					// The highlight is re-read from the database only for a valid id. A remark
					// found at creation is marked with a placeholder so the reloaded copy still
					// counts as having one.
					if (bookBid != -1) {
						bookHighLight = DBAdapter.getInstance().queryHighLightByKeyID(bookBid);
						if (hasRemark) {
							if (bookHighLight != null)
								bookHighLight.remark = "remark";
						}
						saveIdeaNote(selectText, isPublic, bookName, isPrivateSelected_f, isSecret_f);

					}
				} else {
					// Empty selected text adds no idea.
					if (TextUtils.isEmpty(selectText)) {
						return;
					}
					addIdea(selectText, bookName, isPublic);
				}
			}
		}, data);
		ideaDialog.show();
		// Window 900000002 is the idea window that resizeIdeaList checks for. It is dismissed once
		// the panel is shown.
		mControl.dissmiss(900000002);
		
		//需要放到show的后面
		ArrayMap<String, String> params = new ArrayMap<String, String>();
		params.put("page_type", "reading");
		params.put("page_name", "书籍阅读页");
		params.put("page_key", String.valueOf(book.getBookItem().mBookID));
		params.put("cli_res_type", "take_note");
		params.put("cli_res_name", "写想法");
		params.put("block_type", "window");
		params.put("block_name", "想法弹窗");
		BEvent.clickEvent(params, true, null);
	}

	public void showIdeaList(ListView lv, TextView addIdeaView, boolean isHighlight, int idIdeaOrBookHigh, int bookIndex, final int flag, String chapter, boolean isFirst, View footerView) {
		ideaListShown = true;
		final IdeaFooterController footerController = new IdeaFooterController(lv, addIdeaView, getResources(), footerView, isHighlight);
		// load first page
		loadIdeaPage(isHighlight, idIdeaOrBookHigh, bookIndex, flag, chapter, footerController);
		final View footerView_final = footerView;
		final boolean isHighlight_f = isHighlight;
		final int idIdeaOrBookHigh_f = idIdeaOrBookHigh;
		final int bookIndex_f = bookIndex;
		final int flag_f = flag;
		final String chapter_f = chapter;
		final boolean isFirst_f = isFirst;
		footerController.setCallback(new IdeaListCallback() {

			@Override
			public void onLoadStart() {
				// Worked example: the first load leaves ideaPageIndex at 2. A retry drops it back
				// to 1, so loadIdeaPage asks for page 1 again and leaves the index at 2
				// afterwards.
				ideaPageIndex--; // set second request to same page when
									// failed, then request next page
				footerView_final.findViewById(R.id.idea_list_view_foot_loading_img).setVisibility(View.VISIBLE);
				footerView_final.findViewById(R.id.idea_list_view_foot_fail_txt).setVisibility(View.INVISIBLE);
				// load selected page
				loadIdeaPage(isHighlight_f, idIdeaOrBookHigh_f, bookIndex_f, flag_f, chapter_f, footerController);
			}

			@Override
			public void onIdeasReady(ListView lv, ArrayList<IdeaBean> data) {
				resizeIdeaList(lv, isFirst_f);
			}
		});

	}

	public IdeaContract.IdeaPresenter getIdeaPresenter() {
		if (configListener != null) {
			return configListener.getPresenter();
		}
		return null;
	}

	private void loadIdeaPage(boolean isHighlight, int idIdeaOrBookHigh, int bookIndex, final int flag, String chapter, IdeaFooterController callback) {
		if (isHighlight) {
			BookHighLight highlight = null;
			double paragraphID = -1;

			if (flag == 1) {// 书摘
			    highlight = DBAdapter.getInstance().queryHighLightByKeyID(idIdeaOrBookHigh);
			    paragraphID = highlight.getGroupId();
			} else if (flag == -3) {// 标注头部
			    paragraphID = idIdeaOrBookHigh;
			}

			// Paragraph ideas are fetched 15 per page. Page ideas below are fetched 3 per page.
			ideaManager.loadParagraphIdeas(bookIndex, paragraphID, highlight, ideaPageIndex++, 15, chapter, callback);
		} else {// 全文想法
			int bookStartChapter = layoutCore.getPageMinChapterIndex() + 1;
			int bookEndChapter = layoutCore.getPageMaxChapterIndex() + 1;
			float bookStartPercent = layoutCore.getPageMinPercentInChapter();
			float bookEndPercent = layoutCore.getPageMaxPercentInChapter();

			// When the page spans two chapters, only the start chapter is passed on. Its end
			// percent is forced to 1.0 so the range covers the rest of that chapter.
			if (bookEndChapter != bookStartChapter) {
				bookEndPercent = 1.0f;
			}
			ideaManager.loadPageIdeas(bookStartChapter, bookStartPercent, bookEndPercent, ideaPageIndex++, 3,
					chapter, callback);

		}
		// ideaPageIndex is post-incremented above, so the first load from page 1 leaves it at 2.
		// The "load" click event therefore fires only for the second and later pages.
		if(ideaPageIndex > 2){
			ArrayMap<String, String> params = new ArrayMap<String, String>();
			params.put("page_type", "reading");
			params.put("page_name", "书籍阅读页");
			params.put("page_key", String.valueOf(book.getBookItem().mBookID));
			params.put("cli_res_type", "load");
			params.put("cli_res_name", "加载");
			params.put("block_type", "window");
			params.put("block_name", "想法弹窗");
			BEvent.clickEvent(params, true, null);
		}
	}

	private synchronized void resizeIdeaList(ListView lv, boolean isFirst) {
		int paddingMargin10 = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
		int idea_dialog_lr_margin = getResources().getDimensionPixelSize(R.dimen.dialog_idea_lr_margin);
		IdeaListAdapter adapter = null;
		// Once headers or footers are added, the ListView wraps the adapter in a
		// HeaderViewListAdapter, so the real adapter is unwrapped.
		if (lv.getAdapter() instanceof IdeaListAdapter) {
			adapter = (IdeaListAdapter) lv.getAdapter();
		} else if (lv.getAdapter() instanceof HeaderViewListAdapter) {
			adapter = (IdeaListAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		}
		int defalutH = Util.dipToPixel(getActivity(), 54);
		int listH = adapter == null || adapter.getCount() == 0 ? defalutH : ListLayoutUtil
				.measureListHeight(lv, adapter, 3, bookView.getMeasuredWidth() - idea_dialog_lr_margin << 1);

		if (mControl.isShowing(900000002)) {
			AbsWindow window = mControl.getWindow(900000002);
			if (window != null && window instanceof WindowIdea) {
				View parent = ((WindowIdea) window).getChildAt(0);

				View contentV = parent.findViewById(R.id.idea_dialog_bg_context_view);
				View ideaListOutControl = contentV.findViewById(R.id.idea_dialog_out_list_control);

				// The growth equals the measured list height minus the 54dp default. An empty list
				// gives a growth of 0.
				int animateH = listH - defalutH;
				// 调整高度时超过屏幕高度 只能增加到布满屏幕
				if (isFirst) {
					int screenH = bookView.getMeasuredHeight();
					if (((RelativeLayout.LayoutParams) parent.getLayoutParams()).topMargin + ((RelativeLayout.LayoutParams) parent.getLayoutParams()).height
							+ animateH >= screenH) {
						animateH = screenH - (((RelativeLayout.LayoutParams) parent.getLayoutParams()).topMargin + ((RelativeLayout.LayoutParams) parent.getLayoutParams()).height);
					}
				} else {
					// Later loads grow the dialog upward, so the growth is capped at topMargin and
					// the top can't go above 0.
					if (animateH > ((RelativeLayout.LayoutParams) parent.getLayoutParams()).topMargin) {
						animateH = ((RelativeLayout.LayoutParams) parent.getLayoutParams()).topMargin;
					}
				}

				// 其他的是主要容器调整
				int top = isFirst ? ((RelativeLayout.LayoutParams) parent.getLayoutParams()).topMargin
						: ((RelativeLayout.LayoutParams) parent.getLayoutParams()).topMargin - animateH;
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(parent.getWidth(),
						(parent.getHeight() + animateH));
				params.leftMargin = ((RelativeLayout.LayoutParams) parent.getLayoutParams()).leftMargin;
				params.topMargin = top;
				parent.setLayoutParams(params);
				// 中间的contentV不用改topMargin 只要改高度
				contentV.setLayoutParams(new RelativeLayout.LayoutParams(contentV.getWidth(), (contentV
						.getHeight() + animateH)));
				// 位于容器下方的outcontrol
				if (!isFirst && ideaListOutControl != null) {
					ideaListOutControl.setLayoutParams(new RelativeLayout.LayoutParams(ideaListOutControl.getWidth(),
							(ideaListOutControl.getHeight() + animateH)));
				}
				// listview高度的调整
				ViewGroup.LayoutParams lvLp = lv.getLayoutParams();
				lvLp.height = lv.getHeight() + animateH;
				lv.setLayoutParams(lvLp);
				// 其他一些辅助控件的调整
				if (isFirst) {
					View clickView = contentV.findViewById(R.id.idea_dialog_bottom_click_layout_up);
					if (contentV != null && clickView != null) {
						animateListLayout(new View[] { contentV, clickView }, new int[] { contentV.getHeight(), 0 },
								new int[] { (contentV.getHeight() + animateH), 0 }, new int[] { 0,
										((RelativeLayout.LayoutParams) clickView.getLayoutParams()).topMargin },
								new int[] { 0,
										((RelativeLayout.LayoutParams) clickView.getLayoutParams()).topMargin
												+ animateH }, 300);
					}

				} else {
					View clickView = contentV.findViewById(R.id.idea_dialog_bottom_click_layout_down);
					if (contentV != null && clickView != null && ideaListOutControl != null) {
						animateListLayout(
								new View[] { contentV, clickView, ideaListOutControl },
								new int[] { contentV.getHeight(), 0, ideaListOutControl.getHeight() },
								new int[] { (contentV.getHeight() + animateH), 0,
										(ideaListOutControl.getHeight() + animateH) },
								new int[] {
										((RelativeLayout.LayoutParams) contentV.getLayoutParams()).topMargin
												+ animateH + paddingMargin10,
										((RelativeLayout.LayoutParams) clickView.getLayoutParams()).topMargin, 0 },
								new int[] { ((RelativeLayout.LayoutParams) contentV.getLayoutParams()).topMargin
										+ paddingMargin10,
										((RelativeLayout.LayoutParams) clickView.getLayoutParams()).topMargin
												+ animateH, 0 }, 300);
					}
				}
			}

		}
	}

	private void animateListLayout(final View[] views, final int from[], final int too[], final int fromY[],
			final int tooY[], int duration) {
		if (views == null)
			return;
		// setFrame is looked up by reflection so each frame moves the view directly without a
		// layout pass. If no method is found, only the layout params change.
		final Method setFrameMethod = Util.getMethod(View.class, "setFrame", int.class, int.class, int.class,
				int.class);
		ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@TargetApi(11)
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) animation.getAnimatedValue();
				for (int i = 0; i < views.length; i++) {
					RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) views[i].getLayoutParams());
					// A from/to pair of 0 and 0 means "leave this property alone". Callers pass
					// 0,0 for a property that should not animate.
					if (fromY[i] != 0 || tooY[i] != 0) {
						float veri = (tooY[i] - fromY[i]) * value;
						// A positive fractional step is rounded up and a negative one is truncated
						// toward zero. Example: a delta of 2.3 becomes 3. At value 1 the delta is
						// whole, so the last frame lands exactly on the target.
						if (veri > 0 && (veri % 1.0f) != 0) {
							veri += 1;
						}
						params.topMargin = (int) (fromY[i] + veri);
					}
					if (from[i] != 0 || too[i] != 0) {
						float h = (too[i] - from[i]) * value;
						if (h > 0 && (h % 1.0f) != 0) {
							h += 1;
						}
						params.height = (int) (from[i] + h);
					}

					// Frame bounds come from the new topMargin and height, while left and right
					// stay as they are.
					try {
						if (setFrameMethod != null)
							setFrameMethod.invoke(views[i], views[i].getLeft(), params.topMargin,
									views[i].getRight(), params.topMargin + params.height);
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}

				}

			}
		});
		valueAnimator.setDuration(duration).start();
	}

	private IdeaListAdapter getIdeaAdapter(ListView lv, boolean isJustThisChapter) {
		// This fallback adapter is not attached to the list. It is returned only when the list
		// holds no idea adapter.
		IdeaListAdapter adapter = new IdeaListAdapter(null, false, isJustThisChapter);
		if (lv.getAdapter() instanceof IdeaListAdapter) {
			adapter = (IdeaListAdapter) lv.getAdapter();
		} else if (lv.getAdapter() instanceof HeaderViewListAdapter) {
			adapter = (IdeaListAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		}
		return adapter;
	}

	private void showFooterLoading(ListView lv, View footerView) {
		// The loading state is shown only when exactly one footer is present. A footer without an
		// AnimationDrawable is removed instead.
		if (lv.getFooterViewsCount() == 1) {
			footerView.findViewById(R.id.root_view).setVisibility(View.VISIBLE);
			((TextView) footerView.findViewById(R.id.idea_list_view_foot_fail_txt)).setVisibility(View.INVISIBLE);
			ImageView imgView = (ImageView) footerView.findViewById(R.id.idea_list_view_foot_loading_img);
			imgView.setVisibility(View.VISIBLE);
			Drawable animDrawable = imgView.getDrawable();
			if (animDrawable != null && animDrawable instanceof AnimationDrawable) {
				((AnimationDrawable) animDrawable).start();
			} else {
				lv.removeFooterView(footerView);
			}
		}
	}

	private void showFooterError(ListView lv, View footerView, String info) {
		if (lv.getFooterViewsCount() > 0) {
			footerView.findViewById(R.id.idea_list_view_foot_loading_img).setVisibility(View.GONE);
			((TextView) footerView.findViewById(R.id.idea_list_view_foot_fail_txt)).setVisibility(View.VISIBLE);
			((TextView) footerView.findViewById(R.id.idea_list_view_foot_fail_txt)).setText(info);
		}
	}

	private void setFooterRetry(ListView lv, final View footerView, final IdeaListCallback callback) {
		if (lv.getFooterViewsCount() > 0) {
			footerView.findViewById(R.id.idea_list_view_foot_loading_img).setVisibility(View.INVISIBLE);
			TextView retryTxt = ((TextView) footerView.findViewById(R.id.idea_list_view_foot_fail_txt));
			retryTxt.setVisibility(View.VISIBLE);
			retryTxt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Without a callback, tapping retry hides the footer rather than reloading.
					if (callback != null) {
						callback.onLoadStart();
					} else {
						footerView.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	private void resetHighlight() {
		bookHighLight = null;
		dismissHighlight(true);
	}

	private void dismissHighlight(boolean reRefreIdea) {
		// The order here is: dismiss window 900000003, clear the highlighter picture, then leave
		// highlight mode in the layout core. Ideas are refreshed only when asked.
		mControl.dissmiss(900000003);
		highLighter.clearPicture();
		layoutCore.exitHighlight();
		if (reRefreIdea) {
			refreshBook();
		}
	}

    /**
     * The feedback body is a form string. chap is always 0, and type is the chosen list position.
     */
    private void submitErrorFeedback(int errId, String errChapter) {
        String mBookName = book.getBookItem().mName;

        StringBuffer sb = new StringBuffer();
        sb.append("time=" + System.currentTimeMillis());
        sb.append("&user=" + Account.getInstance().getUserName());
        sb.append("&book=" + mBookName);
        sb.append("&bookid=" + book.getBookItem().mBookID);
        sb.append("&chap=" + 0);
        sb.append("&type=" + errId);
        sb.append("&message=" + errChapter);

        HttpChannel ch = new HttpChannel();
        ch.setListener(new HttpEventListener2() {

            @Override
            public void onHttpEvent(HttpEvent event, int what, Object msg) {
                // Event 0 is a failed request and event 5 a string reply. Success is any reply
                // containing "ok" in any case.
                switch (what) {
                    // 请求失败
                    case 0: {
                        APP.showToast(R.string.feedback_false);
                        break;
                    }
                    // 返回字符串结果
                    case 5: {
                        String ret = (String) msg;
                        if (ret.toLowerCase().indexOf("ok") >= 0) {
                            APP.showToast(R.string.feedback_ok);
                        } else {
                            APP.showToast(R.string.feedback_false);
                        }
                        break;
                    }
                }
            }
        });

        try {
            ch.post(URL.appendURLParam(URL.URL_FIND_ERROR), sb.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LOG.E("ireader2", "findErrHttpChannel getBytes error");
        }

        // The highlight is reset as soon as the post is sent, without waiting for the reply.
        resetHighlight();
    }

    private void copyNoteToClipboard() {
        String summary;
        if (bookHighLight != null) {
            summary = bookHighLight.summary;
        } else {
            // With no saved highlight, the text comes from the layout core's current selection.
            summary = layoutCore.getHighlightContent(-1, 0);
        }

        String s_to_read = summary;
        // When the reader's mLanguage setting is on, the text is converted with convertStrFanJian
        // before copying.
        if (ConfigMgr.getInstance().getReadConfig().mLanguage)
            s_to_read = core.convertStrFanJian(summary, 1);
        try {
            Activity activity = getActivity();
            ClipboardManager cm = (ClipboardManager) activity.getApplicationContext().getSystemService(
                Context.CLIPBOARD_SERVICE);
            cm.setText(s_to_read);
            APP.showToast(getResources().getString(R.string.content_copy));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        resetHighlight();
    }

    /**
     * Without a saved highlight, one is created in the stored color (default -36352). Its returned
     * id is kept in bookLoadTime, and the record is then re-read from the database by that id.
     */
    private void editBookNote() {
        long itemId;
        if (bookHighLight == null) {
            int color = SPHelper.getInstance().getInt("HighlightColor", -36352);
            bookLoadTime = book.addHighlight(null, color);
            itemId = bookLoadTime;
        } else {
            itemId = bookHighLight.id;
        }

        TaskMgr.getInstance().addFeatureTask(16);

        bookHighLight = DBAdapter.getInstance().queryHighLightByKeyID(itemId);

        dismissHighlight(true);
        // 新增和编辑想法依赖HighLight，如果没有记录，即为划线不成功，直接返回
        if (bookHighLight == null && bookLoadTime <= 0) {
            APP.showToast(R.string.add_bookNote_isExist);
            return;
        }


        String idea = bookHighLight.remark;
        String summary = bookHighLight.summary;
        if (ConfigMgr.getInstance().getReadConfig().mLanguage && !TextUtils.isEmpty(summary))
            summary = core.convertStrFanJian(summary, 1);
        boolean originIsPirvate;

        // Captured before the dialog opens so saveIdeaNote compares the edit against the idea as
        // it was. With no earlier idea, privacy falls back to the reader config default.
        boolean isIdeaEmpty = TextUtils.isEmpty(idea);  // 原始想法是否为空
        if (isIdeaEmpty || null == bookHighLight) {
            originIsPirvate = ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;
        } else {
            originIsPirvate = bookHighLight.isPrivate();
        }

        // The last flag is true only when the book has an item with a positive book id.
        Bundle args = ActionPanel.createArgs(summary, idea, originIsPirvate, (!(book == null || book.getBookItem() == null || book.getBookItem().mBookID <= 0)));
        saveIdeaBundle(args);


        ideaDialog = new ActionPanel(getActivity(), new ActionPanel.IdeaEditListener() {
            @Override
            public void onIdeaEdited(String newTheme, String newIdea, boolean newChoosePrivate) {
                // Only the new theme reaches saveIdeaNote, with the original idea as the
                // comparison value. newIdea is only kept by setIdeaContent.
                saveIdeaNote(newTheme, newChoosePrivate, idea, originIsPirvate, isIdeaEmpty);
                setIdeaContent(newTheme, newIdea, newChoosePrivate);
                ArrayMap<String, String> eventItems = new ArrayMap<>();
                eventItems.put("bid", getBookId3());
                eventItems.put("cid", String.valueOf(getChapterId()));
                eventItems.put("type", isExcerpt ? "shuzhai" : "xiangfa");
                eventItems.put("scope", newChoosePrivate ? "private" : "all");
                BEvent.event("cpl_xiangfa", eventItems);
            }
        }, args);
        ideaDialog.show();

    }

    private void setIdeaContent(String theme, String idea, boolean newChoosePrivate) {
        bookKey =  idea;
        currentThemeId = theme;
        // An empty theme marks the entry as an excerpt. That choice later sets the event type to
        // "shuzhai" instead of "xiangfa".
        isExcerpt = TextUtils.isEmpty(currentThemeId);
    }

    private void saveIdeaNote(String theme, boolean newChoosePrivate, String idea, boolean originIsPirvate, boolean isIdeaEmpty) {
        // Nothing to save when both the new theme and the old idea are empty. Nothing changes when
        // the text and the privacy choice both match the previous ones.
        if (TextUtils.isEmpty(theme) && TextUtils.isEmpty(idea)) {
            return;
        }
        if (!TextUtils.isEmpty(theme) && theme.equals(idea) && originIsPirvate == newChoosePrivate) {
            // 想法和上次相同，不处理
            return;
        }

        boolean themeEmpty = TextUtils.isEmpty(theme);

        if (!TextUtils.isEmpty(theme)) {
            BEvent.event("ps_note01");
        }

        if (bookHighLight == null) {
            bookHighLight = DBAdapter.getInstance().queryHighLightByKeyID(bookLoadTime);
        }

        if (bookHighLight != null && bookHighLight.mIdea != null) {
            // noteType is 1 for private and 2 for public. unique is rebuilt from the book key and
            // the highlight's start and end positions.
            bookHighLight.mIdea.noteType = newChoosePrivate ? 1 : 2;
            bookHighLight.unique = DownloadHelper.getHighlightUnique(DownloadHelper.getBookKey(book.getBookItem()), bookHighLight.positionS, bookHighLight.positionE);

            // A chapterId of 0 means the idea has no location yet. It is filled from the layout
            // core, with the chapter stored 1-based (index + 1).
            if (bookHighLight.mIdea.chapterId == 0) {
                bookHighLight.mIdea.chapterId = layoutCore.getHighlightParagraphChapterIndex() + 1;
                bookHighLight.mIdea.paragraphId = layoutCore.getHighlightParagraphID();
                bookHighLight.mIdea.paragraphOffset = layoutCore.getHighlightParagraphSrcOff();
                bookHighLight.mIdea.notesId = bookHighLight.id;
                String chatName = layoutCore.getChapterNameCur();
                // With no chapter name, a label is formatted from the 1-based current chapter
                // index. Example: index 4 is shown as chapter 5.
                bookHighLight.mIdea.chapterName = (TextUtils.isEmpty(chatName)) ? String.format(APP.getString(R.string.idea_from_chapter),
                    layoutCore.getChapIndexCur() + 1) : chatName;
                ideaManager.saveIdea(bookHighLight);
            }
        }

        // The note text is written through the book before any publish, remove or save call on the
        // idea manager.
        book.saveHighlightNote(bookHighLight, theme);

        // && binds tighter than ||, so this reads as (was public and has new text and had an old
        // idea) or is now public. Every other case stores the idea locally only, through the else
        // branch.
        if (!originIsPirvate && !TextUtils.isEmpty(theme) && !isIdeaEmpty || !newChoosePrivate) {
            // An emptied theme withdraws an existing idea. It is synced only if that idea had been
            // public.
            if (TextUtils.isEmpty(theme)) {
                if (!isIdeaEmpty) {
                    ideaManager.removeIdea(bookHighLight);
                    if (!originIsPirvate) {
                        ideaManager.syncIdea(bookHighLight, false);
                    }
                }
            } else if (!newChoosePrivate) {
                // Example: an originally private idea made public gives keepPublic true, so
                // publishIdea gets false. A public idea with earlier text that stays public gives
                // keepPublic false, so it gets true.
                boolean keepPublic = isIdeaEmpty && !themeEmpty || originIsPirvate;
                ideaManager.publishIdea(bookHighLight, !keepPublic, null);
            } else {
                // Reached only when the note stays private after being public with text on both
                // sides. So themeEmpty and isIdeaEmpty are both false, the second argument is
                // always true, and the sync below always runs.
                ideaManager.publishIdea(bookHighLight, themeEmpty == isIdeaEmpty, null);
                if (!themeEmpty) {
                    ideaManager.syncIdea(bookHighLight, false);
                }
            }
        } else {
            ideaManager.saveIdea(bookHighLight);
        }

        resetHighlight();
        refreshBook();
        mControl.dissmiss(900000002);
        showIdeaGuide(newChoosePrivate);
    }

    private void showIdeaGuide(boolean newChoosePrivate) {
        // The guide and the per-book counter apply only to public ideas.
        if (!newChoosePrivate) {
            int recentCount = SPHelper.getInstance().getInt("circle_recent_count" + book.getBookItem().mBookID, 0);
            SPHelper.getInstance().setInt("circle_recent_count" + book.getBookItem().mBookID, recentCount + 1);
            if (mControl.hasShowMenu()) {
                if(null == guideHelper) {
                    guideHelper = new GuideView();
                }
                guideHelper.show(getActivity(), nightShadowLayout, "guide_idea_circel_communication");
            } else {

                // With the menu closed, it is opened first and the guide shown 300 ms later, only
                // if GuideHelper allows it.
                if (GuideHelper.shouldShow("guide_idea_circel_communication", 1001)){
                    openMenu();

                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(null == guideHelper) {
                                guideHelper = new GuideView();
                            }
                            guideHelper.show(getActivity(), nightShadowLayout, "guide_idea_circel_communication");
                        }
                    }, 300);
                }
            }
        }
    }

    private void shareNote(String summary_, String theme, int idea_id) {
        resetHighlight();
        int netType = DeviceInfor.getNetTypeImmediately(APP.getAppContext());
        // A net type of -1 means no connection, so nothing is shared.
        if (netType == -1) {
            APP.showToast(R.string.share_note_network_disconnect_tips);
        } else {
            BookItem b = book.getBookItem();
            MessageReqNote msg = new MessageReqNote(
                getString(R.string.share_note_remark),
                summary_, theme,
                ShareUtil.getPosReading(),
                ShareUtil.getTypeNote(), "");
            msg.mShareType = UIShareCard.ShareContentType.SHARE_TYPE_IDEA;
            msg.mBookName = b.mName;
            msg.mAuthor = StringUtils.isEmpty(b.mAuthor) ? "" : b.mAuthor;
            msg.isHideEdit = false;
            msg.mIconPath = PATH.getBookCoverPath(b.mFile);
            msg.mBookId = getBookId3();
            msg.mChapterId = String.valueOf(getChapterId());
            msg.mImageURL = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + book.getBookItem().mBookID);
            msg.mNoteType = idea_id;

            // Statistic failures are swallowed so sharing still proceeds.
            try {
                JSONObject json = new JSONObject();
                json.put("pos", ShareUtil.getPosReading());
                BEvent.event("share", json.toString());
            } catch (Exception e1) {
            }
            try {
                JSONObject json = new JSONObject();
                json.put("id", String.valueOf(b.mBookID));
                // remark is true only when the note has a theme.
                json.put("remark", (StringUtils.isEmpty(theme) ? false : true));
                msg.add(json.toString());
            } catch (Exception e1) {
            }

            EventMapData map = new EventMapData();
            map.page_type = "reading";
            map.page_name = getBookName2();
            map.page_key = bookId;
            map.cli_res_type = "line_share";
            Util.clickEvent(map);
            EventMapData theme_Data = new EventMapData();
            theme_Data.page_type = "reading";
            theme_Data.page_name = getBookName2();
            theme_Data.page_key = bookId;
            theme_Data.cli_res_type = "line_theme";
            theme_Data.cli_res_id = String.valueOf(0);
            theme_Data.cli_res_name = "style-0";
            Util.clickEvent(theme_Data);

            Share.getInstance().onShare(getActivity(), ShareEnum.NOTE, msg, new ShareStatus());
        }
    }

    /**
     * A no-op while a saved highlight is selected. The feature task is counted even when the add
     * fails.
     */
    private void createHighlight() {
        if (bookHighLight != null) {
            return;
        }

        int color = SPHelper.getInstance().getInt("HighlightColor", -36352);

        long result = book.addHighlight(null, color);
        TaskMgr.getInstance().addFeatureTask(16);
        if (result < 0) {
            APP.showToast(R.string.add_bookNote_isExist);
        } else {
            ArrayMap<String, String> itemVal = new ArrayMap<>();
            itemVal.put("color", String.valueOf(color));
            itemVal.put("tg", "pan");
            BEvent.event("ps_color", itemVal);
        }
        resetHighlight();
    }

    /**
     * A saved highlight is removed and its unique key reported, but only when the book key is not
     * blank. Without one, only the selection is cleared.
     */
    private void deleteHighlight() {
        if (bookHighLight != null) {
            book.removeHighlight(bookHighLight);
            if (bookHighLight != null) {
                String bookKey = DownloadHelper.getBookKey(book.getBookItem());
                if (!StringUtils.isBlank(bookKey)) {
                    String uniq = DownloadHelper.getHighlightUnique(bookKey, bookHighLight.positionS, bookHighLight.positionE);
                    ArrayList<String> arrayList = new ArrayList<String>();
                    arrayList.add(uniq);
                    DeviceStatsReporter.getInstance().report(2, bookKey, arrayList);
                }
                bookHighLight = null;
            }
        } else {
            book.clearHighlightSelection();
        }
        resetHighlight();
    }

    /**
     * Returns "0" when the book or its item is missing.
     */
    public String getBookId3() {
        return (book != null && book.getBookItem() != null) ? String.valueOf(book.getBookItem().mBookID) : "0";
    }

    /**
     * Returns an empty name when the book or its item is missing.
     */
    public String getBookName2() {
        return (book != null && book.getBookItem() != null) ? book.getBookItem().mName : "";
    }

    /**
     * Returns 0 when the book or its item is missing.
     */
    private int getBookIdNumber() {
        return (book != null && book.getBookItem() != null) ? book.getBookItem().mBookID : 0;
    }

    private void applyHighlightColor(int color) {
        applyHighlightColorInternal(color, true);
    }

    private void applyHighlightColorWithStat(int color, boolean needOpStat) {
        applyHighlightColorInternal(color, needOpStat);
    }

    /**
     * The color is persisted first, so later addHighlight calls and the selector use it.
     */
    private void applyHighlightColorInternal(int color, boolean needOpStat) {
        SPHelper.getInstance().setInt("HighlightColor", color);
        if (highLighter != null) {
            highLighter.setSelectColor(color);
        }
        // An existing highlight is recolored in place and its idea updated. Otherwise a new
        // highlight is created in this color, and a negative result means it already exists.
        if (bookHighLight != null) {
            book.setHighlightColor(bookHighLight, color);
            layoutCore.editHighlightItem(bookHighLight.id, bookHighLight.getType(),
                bookHighLight.getType());
            layoutCore.onRefreshPage(false);
            ideaManager.updateIdea(bookHighLight);
            resetHighlight();
        } else {
            long result = book.addHighlight(null, color);
            if (result < 0) {
                APP.showToast(R.string.add_bookNote_isExist);
            }
            resetHighlight();
        }

        // Stats and the feature task are recorded only when asked for. applyHighlightColor always
        // asks.
        if (needOpStat) {
            ArrayMap<String, String> itemVal = new ArrayMap<>();
            itemVal.put("color", String.valueOf(color));
            BEvent.event("ps_color", itemVal);

            TaskMgr.getInstance().addFeatureTask(16);
        }
    }

    private ListDialogHelper mListDialogHelper;

    /**
     * 纠错弹框，选择纠错选项
     */
    private void showErrorReportDialog() {
        // The key of the chosen row is sent as the error type, so keys 0 to 5 must stay in list
        // order.
        Map<Integer, String> mapErrorMsg;
        mapErrorMsg = new ArrayMap<>();
        mapErrorMsg.put(0, APP.getString(R.string.book_error_font));
        mapErrorMsg.put(1, APP.getString(R.string.book_error_content));
        mapErrorMsg.put(2, APP.getString(R.string.book_error_chapSort));
        mapErrorMsg.put(3, APP.getString(R.string.book_error_ad));
        mapErrorMsg.put(4, APP.getString(R.string.book_error_contentTitle));
        mapErrorMsg.put(5, APP.getString(R.string.book_error_other));

        mListDialogHelper = new ListDialogHelper(getActivity(), mapErrorMsg);
        OnZYItemClickListener listener_ = new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog mZYDialog, AdapterView<?> parent, View view, int position, long id) {
                mListDialogHelper.updateView(position);
                if (bookHighLight != null) {
                    submitErrorFeedback(position, bookHighLight.summary);
                } else {
                    submitErrorFeedback(position, layoutCore.getHighlightContent(-1, 0));
                }
            }
        };
        mListDialogHelper.buildDialogSys(getActivity(), listener_, new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissing by any route clears the selection and restores the navigation bar.
                resetHighlight();
                closeNavigationBarIfNoMenu();
            }
        }).show();
    }

    /**
     * With no book loaded, it is treated as not internal. Returns true only after finish() has
     * been called.
     */
    private boolean checkSdcardBook() {
        boolean result = false;
        boolean hasSdcardBook = book != null ? !PATH.isInternalBook(book.getBookItem().mFile) : true;
        if (hasSdcardBook) {
            if (Util.toastSdcard()) {
                finish();
                result = true;
            }
        }
        return result;
    }

    private boolean isImmersiveActive() {
        return imageViewer != null && imageViewer.isShowing();
    }

    private void updateSystemBar() {
        // The system bar is left alone while the menu is shown.
        if (mControl.hasShowMenu()) {
            return;
        }

        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            // Each branch clears the opposite fullscreen flag before setting its own, so the two
            // never stay set together.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            tintManager = SystemBarUtil.getSystemBar(getActivity(),true);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            SystemBarUtil.setSystemBarNoFull(getActivity());
        }
    }

    private boolean isImmersive2() {
        return ConfigMgr.getInstance().getReadConfig().isImmersive();
    }

    private void startRestTimers() {
        scheduleRestReminder();
        startTimeoutTimer();
        try {
            // The system screen-off timeout is read for the activity. A failure leaves the timers
            // running.
            txtActivity.mScreenTimeOut = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
            txtActivity.restScreenOn();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void stopRestTimers() {
        cancelRestReminder();
    }

    /**
     * Any pending 454 message is removed first, so at most one is queued. It is not scheduled
     * while TTS plays or timers are suspended.
     */
    private void startTimeoutTimer() {
        if (timersSuspended) {
            return;
        }
        getHandler().removeMessages(454);
        if (ttsController.isPlaying())
            return;
        getHandler().sendEmptyMessageDelayed(454, 10 * 60 * 1000); // 10mins
    }

    private void stopTimeoutTimer() {
        getHandler().removeMessages(454);
    }

    private void scheduleRestReminder() {
        if (timersSuspended) {
            return;
        }

        getHandler().removeMessages(451);
        // 休息提醒间隔，单位为分钟
        long delay = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
        if (delay > 0 && !ttsController.isPlaying()) {
            getHandler().sendEmptyMessageDelayed(451, delay * 60 * 1000);
        }
    }

    private void cancelRestReminder() {
        getHandler().removeMessages(451);
    }

    private void scheduleProgressSave() {
        if (timersSuspended || isPaused) {
            return;
        }
        getHandler().removeMessages(456);
        // The delay is 10 minutes in milliseconds minus drmStartTime, clamped at zero. Example:
        // drmStartTime 240000 gives 600000 - 240000 = 360000 ms.
        long delayNext = 10 * 60 * 1000 - drmStartTime;
        if (delayNext < 0) {
            delayNext = 0;
        }
        if (delayNext > (10 * 60 * 1000 - drmStartTime)) {
            delayNext = (10 * 60 * 1000 - drmStartTime);
        }
        if (!ttsController.isPlaying())
            getHandler().sendEmptyMessageDelayed(456, delayNext);
    }

    private void cancelProgressSave() {
        getHandler().removeMessages(456);
    }

    private void releaseSpeech() {
        if (bookPresenterHelper != null && bookPresenterHelper.isShowing()) {
            // Release only runs while showing, but the reference is always dropped.
            bookPresenterHelper.release();
        }
        bookPresenterHelper = null;

    }

    private void pauseSpeech() {
        if (bookPresenterHelper != null && bookPresenterHelper.isShowing()) {
            bookPresenterHelper.pause();
        }
    }

    private void releaseLifecycle() {
        if (lifecycleHelper != null) {
            lifecycleHelper.release();
        }
        // The reference is dropped even when it was already null.
        lifecycleHelper = null;
    }

    // 提示下载缺失字体，每天最多提示一次
    private void showMissingFontTip(String[] lostFonts) {
        if (lostFonts == null) {
            return;
        }
        // The tip is skipped while any of these three helpers is set.
        if (imageViewer != null || bookPresenterHelper != null || lifecycleHelper != null) {
            return;
        }

        // The stored value is the last date the tip was shown, defaulting to 0 when never shown.
        int today = SPHelperTemp.getInstance().getInt("showLostFonts", 0);
        if (Util.isToday(today))
            // 如果显示过则不再显示
            return;
        boolean isHaveLoseFont = false;
        // A null array returns earlier. An array holding only empty or null names stores no date
        // and shows nothing.
        for (int i = 0; i < lostFonts.length; i++) {
            if (!TextUtils.isEmpty(lostFonts[i])) {
                isHaveLoseFont = true;
                break;
            }
        }

        if (!isHaveLoseFont || mControl.hasShowWindow())
            return;

        // The date is stored before showing, so dismissing or clicking the tip cannot bring it
        // back the same day. Nothing is stored when another window is already showing.
        SPHelperTemp.getInstance().setInt("showLostFonts", Util.getCurrDate());
        final WindowGravity control = new WindowGravity(getActivity().getApplicationContext());
        View view = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.read_fonts_download, null);
        control.setBodyView(view);
        control.setBodyGravity(Gravity.BOTTOM);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses with the same id the tip is shown under below. The two must match.
                mControl.dissmiss(900000004);
                // The font plugin is started 300 ms after the dismiss, not in the same click.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Plugin.startFont(getActivity(), null, 18);
                    }
                }, 300);
            }
        });

        control.setButtomBackground(R.drawable.bg_bar_buttom);
        mControl.show(900000004, control);
    }

    private void showSearchWindow() {
        // Without a searcher no search window is opened.
        if (searcher == null) {
            return;
        }

        final WindowReadSearch searchWindow = new WindowReadSearch(getActivity(), searcher);
        searchWindow.isImmersive = isImmersive2();
        searchWindow.mIsScreenPortrait = (txtActivity != null && APP.isScreenPortrait);
        searchWindow.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onClosed(int id) {
                if (id == searchWindow.getId()) {
                    try {
                        if (searcher != null) {
                            searcher.exit();
                        }
                        searchWindow.hideInput();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                SystemBarUtil.closeNavigationBar(getActivity());

                // The read task resumes on every close, whatever id is reported, and onOpened
                // pauses it the same way.
                readTask.resume();
            }

            @Override
            public void onOpened(int id) {
                readTask.pause();
            }

        });
        mControl.show(800000000, searchWindow);
        // Padding is applied after show, using the navigation bar height only in immersive mode.
        searchWindow.setContentPadding(searchWindow.isImmersive ? DeviceInfor.getNavigationBarHeight(getActivity()) : 0);
        searchWindow.loadSearchRecord();
        searchWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 点击搜索列表时先关闭软键盘
                searchWindow.hideInput();
                SystemBarUtil.closeNavigationBar(getActivity());
                // Searching stops and the window is dismissed before the tapped item is read from
                // the adapter.
                if (searcher != null) {
                    searcher.exit();
                }
                mControl.dissmiss(searchWindow.getId());
                SearchItem item = (SearchItem) searchWindow.mSearchBaseAdapter.getItem(position);
                if (item != null) {
                    searcher.setSelectPosition(position);
                    // Search highlighting is entered before the jump and stays on until the quick
                    // search window closes.
                    layoutCore.enterSearchHighlight(searcher.getSearchKeywords());
                    book.jumpToPosition(item.mSearchPositionS);
                    showQuickSearchWindow();
                }
            }
        });
    }

    private void showQuickSearchWindow() {
        final WindowReadQuick quickWindow = new WindowReadQuick(getActivity().getApplicationContext());
        quickWindow.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onClosed(int id) {
                // Closing the quick window clears search highlighting and refreshes ideas.
                if (quickWindow.getId() == id) {
                    layoutCore.exitSearchHighlight();
                    refreshBook();
                }
            }

            @Override
            public void onOpened(int id) {

            }
        });
        quickWindow.setSearchRectListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null view closes the window.
                if (v == null) {
                    quickWindow.close();
                    return;
                }
                final int id = v.getId();
                if (R.id.search_quick == id) {
                    // Closing first runs onClosed, so highlighting is cleared before the full
                    // search window reopens.
                    quickWindow.close();
                    showSearchWindow();
                } else if (R.id.search_next == id && searcher != null) {
                    searcher.gotoNextPage();
                } else if (R.id.search_prev == id && searcher != null) {
                    searcher.gotoPrevPage();
                }
            }
        });

        mControl.show(900000002, quickWindow);

        // Posted rather than called directly, so the navigation bar is closed on a later message
        // after show returns.
        getHandler().post(new Runnable() {
            public void run() {
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Requires txtActivity to be set. Only one branch runs: outside multi-window, speech is
        // paused and open popups are left as they are.
        if (!txtActivity.isInMultiWindow())
        {
            pauseSpeech();
        }
        else if (bookPresenterHelper != null && bookPresenterHelper.isShowing())
        {
            bookPresenterHelper.dismiss();
        }
        else if (imageViewer != null && imageViewer.isShowing())
        {
            imageViewer.dismiss();
        }
        initTouchListener();
        // Touch listeners are set up now, a message follows after 100 ms, and another listener
        // setup runs after 500 ms.
        getHandler().sendEmptyMessageDelayed(910038, 100);
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initTouchListener();
            }
        }, 500);
        if (bookPresenterHelper != null)
        {
            bookPresenterHelper.refreshLayout(0);
        }
        if (highLightView != null)
        {
            resetHighlight();
        }
        closeNavigationBarIfNoMenu();
        if (APP.isInMultiWindowMode && configListener != null)
        {
            configListener.onConfigurationChanged(newConfig);
        }
        // super runs last, after the reader has handled the new configuration.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode)
    {
        // Unlike the configuration path, both popups are dismissed here independently.
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        if (bookPresenterHelper != null && bookPresenterHelper.isShowing())
        {
            bookPresenterHelper.dismiss();
        }
        if (imageViewer != null && imageViewer.isShowing())
        {
            imageViewer.dismiss();
        }

        refreshByMultiWindow();

        if (ideaDialog != null && ideaDialog.isShowing())
        {
            ideaDialog.onMultiWindowModeChanged(isInMultiWindowMode);
        }
    }

    private void refreshByMultiWindow()
    {
        // Windows are reset only while one is showing.
        if (mControl != null && mControl.hasShowWindow())
        {
            mControl.resetByMultiWindow(isImmersive2());
            mControl.onMultiWindowModeChanged(APP.isInMultiWindowMode);
        }
    }

    /**
     * 启动赠送书籍页面
     */
    private void openSendGiftPage() {
        Bundle bundle = new Bundle();
        // Without a book item the bundle goes out empty but the page still opens.
        if (book != null && book.getBookItem() != null && book.getBookItem() != null) {
            bundle.putString("id", String.valueOf(book.getBookItem().mBookID));
            bundle.putInt("chapterId", book.getChapIndex());
            bundle.putInt("fromType", 2);
            bundle.putString("name", book.getBookItem().mName);
            BookTracker.trackGift(String.valueOf(book.getBookItem().mBookID), book.getBookItem().mName);
        }

        // Launching is skipped when the fragment is detached.
        if (getActivity() != null)
            DyncPlugin.startFragment(true, getActivity(), DyncPlugin.getPluginPath("pluginwebdiff_bookstore2") + "/" + "SendGiftFragment", bundle, 0x2109, true);
    }

    private void openReportPage() {

        String bookName = getBookName2();
        String chapterName = getChapterName();
        String content = layoutCore.getPageContent();
        String bookId = getBookId3();
        String chapId = getChapterId() + "";
        String postData = null;
        Map<String, String> postMap = new HashMap<String, String>();
        postMap.put("bid", bookId);
        postMap.put("bname", bookName);
        postMap.put("btype", "1");
        postMap.put("cid", chapId);
        postMap.put("cname", chapterName);
        postMap.put("content", content);
        postData = Util.getSortedParamStr(postMap);
        Bundle bundle = new Bundle();
        bundle.putString("url", URL.appendURLParam(URL.URL_BOOK_REPORT));
        bundle.putString("postData", postData);
        bundle.putBoolean("newActivity", true);
        EventMapData map = new EventMapData();
        map.page_type = "reading";
        map.page_name = getBookName2();
        map.page_key = getBookId3();
        map.cli_res_type = "report";
        map.cli_res_name = "举报";
        map.block_id = "window";
        map.block_pos = "查看更多弹窗";
        Util.clickEvent(map);
        DyncPlugin.startFragment(true, getActivity(), URL.URL_BOOK_REPORT, bundle, -1, true);
    }

    /**
     * 打开读完页面
     */
    private void showReadEndPage(boolean isBFinished)
    {
        // Stats failures are swallowed so the read-end page always opens.
        try {
            ArrayMap<String, String> arrayMap = new ArrayMap<>();
            arrayMap.put("bid", book.getBookItem().mBookID + "");
            arrayMap.put("cid", core.getPositionChapIndex(layoutCore.getPosition()) + "");
            BEvent.event("bkov01", arrayMap);
        } catch (IllegalArgumentException e) {
        } catch (NullPointerException e) {
        } catch (Exception e) {
        }

        // The flag is cleared before the page is launched.
        isFinishedFlag = false;
        Bundle bundle = new Bundle();
        bundle.putString("bookId", getBookId3());
        bundle.putString("bookName", getBookName2());
        bundle.putBoolean("finished", isBFinished);
       //打开web的ReadEndFragment
        DyncPlugin.startFragment(true, getActivity(), "plugin://pluginwebdiff_djbookstore/ReadEndFragment", bundle, -1, true);
    }

    public void showVipBuyDialog(boolean isSuperVip, int num, int fastBuyThreshold) {
        final boolean isSuper = isSuperVip;
        final int buyNum = num;
        final int thres = fastBuyThreshold;

        // Posted to the UI thread, so this may be called from any thread. The arguments are copied
        // to finals for use inside the runnable.
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialogController controller = ((ActivityBase) getActivity()).getAlertDialogController();
                ViewGroup contentView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.alert_vip_buy, null);

                Util.applyAlertDialogCenterMargin(contentView);

                final TextView prompt = (TextView) contentView.findViewById(R.id.alert_vip_buy);
                controller.setListenerResult(new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int whichButton, Object data) {
                        switch (whichButton) {
                            // Button 11 orders and logs a buy click for either VIP type. Button 12
                            // logs a cancel only for super VIP.
                            case 11:
                                orderChapters(buyNum & thres);
                                if (!isSuper) {
                                    EventMapData map = new EventMapData();
                                    map.page_type = "reading";
                                    map.page_name = mPresenter.getBookName();
                                    map.page_key = mPresenter.getBookId();
                                    map.cli_res_type = "buy";
                                    map.block_type = "window";
                                    map.block_name = "vip购买书籍弹窗";
                                    Util.clickEvent(map);
                                } else {
                                    EventMapData map = new EventMapData();
                                    map.page_type = "reading";
                                    map.page_name = mPresenter.getBookName();
                                    map.page_key = mPresenter.getBookId();
                                    map.cli_res_type = "buy";
                                    map.block_type = "window";
                                    map.block_name = "svip购买书籍弹窗";
                                    Util.clickEvent(map);
                                }
                                break;
                            case 12:
                                if (isSuper) {
                                    EventMapData map = new EventMapData();
                                    map.page_type = "reading";
                                    map.page_name = mPresenter.getBookName();
                                    map.page_key = mPresenter.getBookId();
                                    map.cli_res_type = "cancel";
                                    map.block_type = "window";
                                    map.block_name = "svip购买书籍弹窗";
                                    Util.clickEvent(map);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
                prompt.setText(isSuper ? getString(R.string.super_vip_buy_tip) : getString(R.string.vip_buy_tip));
                controller.showDialog(getActivity(), contentView, isSuper ? getString(R.string.super_vip_buy_title) : getString(R.string.vip_buy_title), getString(R.string.cancel), getString(R.string.vip_buy_yes), true);

                // Exposure is logged once for each time the dialog is shown.
                if (!isSuper) {
                    EventMapData map = new EventMapData();
                    map.page_type = "reading";
                    map.page_name = mPresenter.getBookName();
                    map.page_key = mPresenter.getBookId();
                    map.cli_res_type = "expose";
                    map.block_type = "window";
                    map.block_name = "vip购买书籍弹窗";
                    Util.showEvent(map);
                } else {
                    EventMapData map = new EventMapData();
                    map.page_type = "reading";
                    map.page_name = mPresenter.getBookName();
                    map.page_key = mPresenter.getBookId();
                    map.cli_res_type = "expose";
                    map.block_type = "window";
                    map.block_name = "svip购买书籍弹窗";
                    Util.showEvent(map);
                }
            }
        });
    }

    public void orderChapters(int orderMode) {
        openFeePage(orderMode, false);
    }

    /**
     * 打开兑换页面
     *
     * @param orderMode 勾选并购买的方式
     */
    public void openFeePage(int orderMode, boolean isLinkClick) {
        int state = Device.getNetType();
        // A net type of -1 ends the call before the fee page opens and before the buy click is
        // logged.
        if (state == -1) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        Intent linkIntent = new Intent(getActivity(), ActivityFee.class);
        linkIntent.putExtra("start_from", 1);
        linkIntent.putExtra("FullScreen", false);
        int bookID = layoutCore.getBookProperty().getBookId();
        String feeUrl = null;

        if (!(book instanceof CatalogBook)) {
            // Example: a position in chapter index 3 starts the scan at 4.
            int curChapID = core.getPositionChapIndex(layoutCore.getPosition()) + 1;


            // 检查缓存目录是否存在
            String chapFolderName = PATH.getChapDir();
            File cacheFile = new File(chapFolderName);
            // Without the chapter directory the fee page is not opened. Only the toast is shown.
            if (!cacheFile.exists()) {
                APP.showToast(APP.getString(R.string.pack_accept_fail));
                return;
            }

            // Walks forward from the chapter after the current one. It skips chapters the layout
            // core does not report as missing, and missing chapters whose file already sits in the
            // chapter directory. It stops at the first missing chapter with no cached file, or at
            // the chapter count.
            while (book.getChapterCount() > curChapID) {
                String tmpPath = PATH.getChapPathName(bookID, curChapID);
                LOG.I("LOG", "bookID:" + bookID + " chapID:" + curChapID);
                if (!layoutCore.isMissingChap(curChapID)) {
                    curChapID += 1;
                    continue;
                }
                File tmpFile = new File(tmpPath);
                if (tmpFile.exists()) {
                    curChapID += 1;
                } else {
                    break;
                }
            }

            // The URL's cid is one past where the scan stopped. Example: 4 present, 5 missing but
            // cached, 6 missing and not cached stops at 6 and sends cid=7. If the scan runs off
            // the end, cid is the chapter count plus one.
            feeUrl = URL.URL_PACKORDER + "&bid=" + bookID + "&cid=" + (curChapID + 1) + "&pk=client_bkOrder&pca=ReadMenu&vBuy=" + orderMode;
        } else {
            int nextChapterIndex = book.getChapIndex() + 1;

            if (layoutCore.isHtmlFeePageCur()) {
                nextChapterIndex = book.getChapIndex() + 1;
            }

            int index = nextChapterIndex;

            // Advances until isFeeChapter(index - 1) is true or the chapter count is reached.
            // Example: at chapter index 2, index starts at 3 and first checks isFeeChapter(2).
            // With 10 chapters and no fee chapter ahead, cid becomes 10.
            while (book.getChapterCount() > index) {
                if (((CatalogBook) book).isFeeChapter(index - 1)) {
                    break;
                }
                index++;
            }

            // Set only on the catalog branch, before the fee activity starts.
            isBatchOrderPending = true;

            String vEventPostfix = isLinkClick ? "client_downchapter" : "client_bkOrder";
            feeUrl = URL.URL_PACKORDER + "&bid=" + bookID + "&cid=" + index + "&pk=" + vEventPostfix + "&pca=ReadMenu&vBuy=" + orderMode;
        }

        BookCityWindowHelper.getInstance().setJsCallback(feeUrlCallback);

        linkIntent.putExtra("feeUrl", feeUrl);

        // The result comes back under request code 4096. The JS callback is registered just above,
        // before the page opens.
        startActivityForResult(linkIntent, 4096);
        Util.overridePendingTransition(getActivity(),R.anim.slide_in_bottom_500, 0);

        Map<String, String> vEventParams = new ArrayMap<String, String>();
        vEventParams.put("page_type", "reading"); // 页面类型
        vEventParams.put("page_key", bookId); // 页面键
        vEventParams.put("cli_res_type", "buy"); // 资源类型
        BEvent.clickEvent(vEventParams, true, null);
    }

    private void loadCloudBookmark()
    {
        DeviceStatsReporter.getInstance().loadCloudBookmarks(layoutCore,book.getBookItem().mID,new CloudBookmarkCallback(){

            @Override
            public void onLoaded(ArrayList vReadProgress) {
                // The bookmark refresh is posted even when the list is null or empty. It checks
                // the highlighter and book again when it runs.
                getHandler().post(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (highLighter != null && book != null)
                        {
                            highLighter.setBookMarks(book.getBookMarks());
                            layoutCore.onRefreshPage(false);
                        }
                    }
                });
                // A null list counts as empty.
                int vSize = vReadProgress == null ? 0 : vReadProgress.size();
                // Returns after the refresh is posted, so that refresh still runs.
                if(layoutCore == null || book == null)
                    return;
                if(vSize > 0)
                {
                    // Only the first returned progress is used.
                    cloudBook = (CloudReadProgress) vReadProgress.get(0);
                    // Cleared before message 2006 is sent, so the handler sees this progress as
                    // not yet handled.
                    cloudProgressHandled = false;
                    if(getHandler() != null)
                        getHandler().sendEmptyMessage(2006);
                }
            }

            @Override
            public void onError(int error) {
            }
        });
    }

    // 云端进度领先于本地时，弹框询问是否跳转
    private void initNetData() {
        if (layoutCore != null && cloudBook != null) {
            if (progressSynced){
                return;
            }
            if (isEpubBook()){
                if (!epubReady){
                    return;
                }
            }
            // The flag is set before the remaining checks, so the cloud-progress prompt is
            // considered at most once; if any later check returns early, no prompt is offered
            // again. For EPUB books the flag stays unset until epubReady, so an early call can be
            // retried.
            progressSynced = true;
        } else {
            return;
        }

        if (layoutCore.isTempChapterPosition(cloudBook.readPosition)) {
            return;
        }

        if (StringUtils.isEmpty(cloudBook.readPosition) || StringUtils.isEmpty(layoutCore.getPosition())) {
            return;
        }
        if (layoutCore.isPositionInCurPage(cloudBook.readPosition)) {
            return;
        }

        // Only a cloud position strictly ahead of the local one prompts; an equal or earlier cloud
        // position is ignored.
        if (core.comparePosition(layoutCore.getPosition(), cloudBook.readPosition) >= 0) {
            return;
        }

        if (ttsController != null && ttsController.getStatus() == TTSStatus.Play || isFinishing()) {
            return;
        }

        View parent = (View) nightShadowLayout.getParent();
        View decorView = getActivity().getWindow().getDecorView();
        int count, topcount;
        topcount = 1;

        if (decorView != null && decorView instanceof ViewGroup) {
            topcount = ((ViewGroup) decorView).getChildCount();
        }
        if (parent != null && parent instanceof ViewGroup) {
            count = ((ViewGroup) parent).getChildCount();
        } else {
            count = 1;
        }
        // Prompts only when the reading layout's parent holds at most one child and no menu window
        // is open, so the dialog never stacks on another overlay.
        if (count <= 1 && (mControl == null || !mControl.hasShowWindow()) && cloudBook != null) {
            // The format resource takes four arguments in this order: date, time, device name,
            // chapter name. Its night variant is picked only for the colours.
            String color = ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? getString(com.vellelor.iReader.dj.zhdu.R.string.cloud_load_book_sys_night) : getString(com.vellelor.iReader.dj.zhdu.R.string.cloud_load_book_sys);
            String date = Util.compareToday(
                    cloudBook.readTime,
                    System.currentTimeMillis()) ? getString(com.vellelor.iReader.dj.zhdu.R.string.today) : Util.getyyyy_MM_dd(cloudBook.readTime);
            if (StringUtils.isEmpty(cloudBook.readPosition)) {
                return;
            }
            String chapterName = layoutCore.getChapterNameByPosition(cloudBook.readPosition);
            LOG.I("LOG", "rsp.mReadpostion:" + cloudBook.readPosition + " chapName:" + chapterName);
            chapterName = StringUtils.isEmpty(chapterName) ? APP.getString(com.vellelor.iReader.dj.zhdu.R.string.chap_name_none) : chapterName;
            Spanned sp = Html.fromHtml(String.format(color, date,
                    Util.getHH_mm(cloudBook.readTime),
                    StringUtils.isEmpty(cloudBook.deviceName) ? getString(com.vellelor.iReader.dj.zhdu.R.string.device_none) : cloudBook.deviceName,
                    chapterName
            ));

            txtActivity.getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
                @Override
                public void onEvent(int type, Object obj) {
                    // Type 1 returns before the cleanup, leaving cloudBook and the highlight as
                    // they are. Type 11 jumps to the cloud position; every other type just
                    // dismisses.
                    if (type == 1) {
                        return;
                    } else {
                        if (type == 11) {
                            //type = 11 确定更新进度
                            if (layoutCore != null && cloudBook != null) {
                                layoutCore.onGotoPosition(cloudBook.readPosition);
                            }
                        }

                    }
                    resetHighlight();
                    if (mControl != null) {
                        mControl.dissmiss(900000003);
                    }
                    // Clearing cloudBook makes later calls return at the first guard.
                    cloudBook = null;
                }
            });
            ViewGroup contentView = DefaultView.getDefaultContent("", new SpannableStringBuilder(sp));
            txtActivity.getAlertDialogController().showDialog(getActivity(), contentView,
                    APP.getString(com.vellelor.iReader.dj.zhdu.R.string.syc_read_progress), false, false);

        }
    }

    private void dismissWindow(int windowID) {
        mControl.dissmiss(windowID);
        if (downloadView != null) {
            downloadView.onWindowDismiss();
        }
    }

    private void showOldGuide(String tag) {
        if (!GuideHelper.shouldShow("guideOld19", 1001)) {
            return;
        }
        if (guideHelper == null) {
            guideHelper = new GuideView();
        }
        guideHelper.show(getActivity(), nightShadowLayout, "guideOld19");
    }

    // 章节缓存仍在下载时，退出前弹框确认
    private boolean showChapCacheExitDialog() {
        // Without a book item, the hash code and "0" keep the lookup keys non-null.
        BookItem item = book == null ? null : book.getBookItem();
        final String filePath = item == null ? String.valueOf(hashCode()) : item.mFile;
        final String cacheKey = EpubKeyHelper.buildKey(item == null ? "0" : "" + item.mBookID);
        // Returns true when the dialog is shown, so the caller must not close the book itself. The
        // book is closed only after type 12 cancels the download.
        if (isEpubBook() ? EpubChapDownloadManager.getInstance().isDownloading(cacheKey)
                : Ebk3Manager.getInstance().isDownloading(filePath)) {
            APP.showDialog(getString(com.vellelor.iReader.dj.zhdu.R.string.exit_reading),
                    APP.getString(com.vellelor.iReader.dj.zhdu.R.string.chap_download_cache_tip),
                    com.vellelor.iReader.dj.zhdu.R.array.chap_cache_download, new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int type, Object obj) {
                            if (type == 1) {
                                return;
                            }
                            if (type == 12) {
                                if (isEpubBook()) {
                                    EpubChapDownloadManager.getInstance().cancel(cacheKey);
                                } else {
                                    Ebk3Manager.getInstance().cancel(filePath);
                                }
                                closeBook2();
                            }
                        }
                    }, null);
            return true;
        }
        return false;
    }

    public void showCommonWindow(String uri) {
        cityWindow = new CommonWindow(getActivity());
        cityWindow.setSize(3);
        cityWindow.setAnimationListener(cityWindowCallback);
        cityWindow.setIClickCloseIconListener(new CloseIconListener() {
            @Override
            public void onClose() {

                BookCityWindowHelper.getInstance().closeWindow(4, cityWindow);
            }
        });
        cityWebView = cityWindow.getWebView();
        cityWebView.setmIWbViewProgListener(cityWebCallback);
        cityWebView.loadUrl(uri);
        BookCityWindowHelper.getInstance().setWindowCallback(cityJsBridge);
        // -1, -1 are MATCH_PARENT for both sides. The window is added hidden and registered under
        // id 4, the same id used to close it.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
        cityWindow.setVisibility(View.GONE);
        getActivity().addContentView(cityWindow, layoutParams);
        BookCityWindowHelper.getInstance().addWindow(4, cityWindow);
    }

    private void removeCommonWindow(){
        if(cityWindow != null){
            ViewGroup parent = (ViewGroup) cityWindow.getParent();
            if(parent != null){
                parent.removeView(cityWindow);
            }
        }
        cityWindow = null;
        cityWebView = null;
        // Clearing the callback stops the helper from calling back into a removed window.
        BookCityWindowHelper.getInstance().setWindowCallback((WindowCallback) null);
    }

    private void openBbsPage() {
        // The 250 ms delay defers opening the page; the cid logged here is the 1-based chapter
        // index.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ArrayMap<String, String> ext = new ArrayMap<String, String>();
                ext.put("pos", String.valueOf(BID.MenuPosition.bookview_top_menu.ordinal()));
                ext.put("bid", String.valueOf(book.getBookItem().mBookID));
                ext.put("cid", String.valueOf(layoutCore.getChapIndexCur() + 1));
                BEvent.event("bkmu14", ext);

                int chapterId = getChapterId();
                String url = URL.URL_BOOK_BBS +
                        book.getBookItem().mBookID +
                        "&cid=" + chapterId + "&pk=client_readMenu";
                EntranceRouter.openUrl(getActivity(), url, false, false);
            }
        }, 250);
    }

    /**
     * Returns the current chapter id plus one, or -1 when the current catalog item is not a
     * ChapterItem.
     */
    public int getChapterId() {
        Object catalogItem = layoutCore.getCatalogItemCur();
        if (catalogItem != null && catalogItem instanceof ChapterItem) {
            return ((ChapterItem) catalogItem).getId() + 1;
        }

        return -1;
    }

    public String getChapterName() {
        Object catalogItem = layoutCore.getCatalogItemCur();
        if (catalogItem != null && catalogItem instanceof ChapterItem) {
            return ((ChapterItem) catalogItem).getName();
        }
        return "";
    }

    @Override
    public String onLoadInformationIdeaCountEvent(int chapterIndex, float startpc, int endChapterIndex, float endpc) {
        int ideaCounts;
        try {
            // 跨章节时统计到本章末尾
            float endPercent = chapterIndex != endChapterIndex ? 1.0F : endpc;
            ideaCounts = ideaManager.getIdeaCount(chapterIndex + 1, startpc, endPercent);
        } catch (Exception e) {
            e.printStackTrace();
            ideaCounts = 0;
        }
        return String.valueOf(ideaCounts);
    }

    @Override
    public void startActivityForResult(Intent i, int requestCode) {
        // Both start paths flag landscape so the started screen can skip its exit animation. Only
        // the for-result path also deactivates readTask.
        i.putExtra("disable_exit_anim", getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        super.startActivityForResult(i, requestCode);
        readTask.setActive(false);
    }

    @Override
    public void startActivity(Intent i) {
        i.putExtra("disable_exit_anim", getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        super.startActivity(i);
    }

    public void showAutoScrollTip() {
        // parseInt throws if APP_UPDATE_VERSION is not numeric.
        int version = Integer.parseInt(Device.APP_UPDATE_VERSION);
        // The counter defaults to the current version number and the tip shows while it lies in
        // [version, version + 3). With version 100, the values 100, 101 and 102 each show it once,
        // and 103 stops it. A stored value below the current version never shows it.
        int timestamp = SPHelperTemp.getInstance().getInt("AutoScrollNum", version);
        if (timestamp >= version && timestamp < version + 3) {
            timestamp++;
            SPHelperTemp.getInstance().setInt("AutoScrollNum", timestamp);
            APP.showToast(com.vellelor.iReader.dj.zhdu.R.string.tip_auto_scroll);
        }
    }

    public void fixStatusBarForSdk18() {
        // Applies only on API 18 and only when the reader has hidden the system bar.
        if (Build.VERSION.SDK_INT == 18 && !ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            txtActivity.showSystemStatusBar();
        }
    }

    private boolean isEpubBook() {
        // Book type 24 is what this class treats as EPUB throughout.
        return book != null && book.getBookItem() != null && book.getBookItem().mType == 24;
    }

    /**
     * The newer plugin_dict2 takes priority; the older plugin is created and loaded only when
     * dict2 is not installed.
     */
    private void initDictPlugin() {
        dictPlugin = (PluginManager2) PluginFactory.createPlugin("plugin_dict2");
        if (isDict2Installed()) {
            dictPlugin.loadDict();
        } else {
            pluginHelper = (DictPlugin) PluginFactory.createPlugin("plugin_dict");
            if (isDictInstalled()) {
                DictWrapper.initDict(
                        PluginUtil.getPlugDir("plugin_dict"),
                        true);
                // The engine gets the full file path: plugin directory plus DICT_FILE_NAME.
                core.setDictPath(PluginUtil.getPlugDir("plugin_dict") + DICT_FILE_NAME);
            }
        }
    }

    private boolean isDictInstalled() {
        return pluginHelper != null && FILE.isExist(PluginUtil
                .getPlugDir("plugin_dict")
                + "plugin.meta")
                && pluginHelper.isInstall(0.0,
                false);

    }

    private boolean isDict2Installed() {
        return dictPlugin != null && FILE.isExist(PluginUtil
                .getPlugDir("plugin_dict2")
                + "plugin.meta")
                && dictPlugin.isInstall(0.0,
                false);
    }

    @Override
    public JNIHtmlItem onLoadFeeHtml(int chapID) {

        LOG.I("GZGZ_Fee","onLoadFeeHtml:" + chapID);

        // feeHtmlForAllChapters starts true; when false, only the current chapter gets a fee page.
        if(!feeHtmlForAllChapters && book.getCurChapterIndex() != chapID)
        {
            return null;
        }

        // Returning null means the engine shows no purchase page for this chapter. The checks run
        // from cheapest to the presenter call, and only EPUB books go past this point.
        if(!isEpubBook())
        {
            return null;
        }
        if(book.isInvalid())
        {
            return null;
        }
        // The cast relies on every non-invalid EPUB ReadBook here being a CatalogBook.
        CatalogBook catalogBook = (CatalogBook) book;
        if (!catalogBook.isChapterNeedFee(chapID)) {
            return null;
        }

        if(FeeChecker.isBookFree(book.getBookItem().mBookID)){
            return null;
        }
        if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3) {
            return null;
        }
        // A fee unit of 10 marks whole-book purchase, which is ordered from the server instead of
        // an in-page HTML item; both the fee info and the presenter are checked.
        if(mFeeInfo != null && mFeeInfo.feeUnit == 10) {
            LOG.I("GZGZ_fee", "mFeeInfo.mFeeUnit=10,付费书全本购买直接弹服务端订单");
            return null;
        }

        if(mPresenter != null && mPresenter.feeType == 10){
            LOG.I("GZGZ_fee", "mPresenter.mFeeUnit=10,付费书全本购买直接弹服务端订单");
            return null;
        }
        JNIHtmlItem buyItem = mPresenter.buildHtmlItem(String.valueOf(book.getBookItem().mBookID), chapID);
        return buyItem;
    }

    @Override
    public JNIHtmlItem onLoadPagePatchHtml(final int chapID, final int offset, boolean flag, boolean flag1) {
        // Returning null inserts no ad page. The reading privilege, ad-free video time and the
        // isAdFree() check all suppress ads before the page-turn mode is looked at.
        if (PrivilegeManager.getInstance().isPrivilegeAvailable(false)) {
            return null;
        }


        boolean isVideoFreeNow = isVideoFreeNow();
        if (isVideoFreeNow) {
            LOG.I("GZGZ_Video", "VideoFree当前在免广告时间内：" + isVideoFreeNow);
            return null;
        }
        if (isAdFree()) {
            LOG.I("GZGZ_Video", "VideoFee：付费书，购买了章节，不显示广告");
            return null;
        }

        int mode = ConfigMgr.getInstance().getReadConfig().mBookEffectMode;
        // Ads go only into the three page-turn effects named by these resource values; any other
        // effect returns null below.
        boolean isLoadAd = (mode == Integer.parseInt(APP.getString(com.vellelor.iReader.dj.zhdu.R.string.pageturn_effect_page_value)) ||
                mode == Integer.parseInt(APP.getString(com.vellelor.iReader.dj.zhdu.R.string.pageturn_effect_full_value)) ||
                mode == Integer.parseInt(APP.getString(com.vellelor.iReader.dj.zhdu.R.string.pageturn_effect_null_value)));


        // Any screen direction other than 0, auto-scroll, vertical layout or multi-window mode
        // also suppresses ads.
        if (ConfigMgr.getInstance().getReadConfig().mScreenDirection != 0
                || layoutCore.mIsAutoScrolling
                || ConfigMgr.getInstance().getReadConfig().mIsVLayout
                || APP.isInMultiWindowMode || !isLoadAd) {
            return null;
        }

        if (mPresenter != null) {
            //加载广告数据
            int chapterIndex = book.toChapterIndex(chapID);
            // Loading and showing are separate checks, so ad data can be fetched for a page that
            // does not yet get an insert.
            if (AdUtil.isLoadAd(adView, chapterIndex, offset, flag, flag1, getBookId3())) {

                AdUtil.loadAd(adView, chapterIndex, offset, flag, flag1, getBookId3(), getBookName2());

            }

            if (AdUtil.isShowAdInsert(adView, chapterIndex, offset, flag, flag1, getBookId3())) {
                return AdUtil.getAdInsertHtml(adView);
            }
        }

        return null;
    }

    /**
     * Asks the ad proxy through a command bundle. The result is false when there is no proxy or no
     * reply.
     */
    private boolean isVideoFreeNow(){
        boolean isVideoFreeNow =false;
        AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
        if(adProxy != null){
            Bundle data = new Bundle();
            data.putString("transact_command", "get_video_data");
            data.putString("reward_video_position", "VIDEOFREE");
            data.putString("param_video", "param_in_no_ad_time");
            Bundle bundle1 = adProxy.transact(data,null);
            if (bundle1!=null){
                isVideoFreeNow = (Boolean) bundle1.get("param_in_no_ad_time");
            }
        }
        return isVideoFreeNow;
    }

    public void reloadFeePage(final int chapIndex) {
        if (book.isInvalid()) {
            return;
        }
        getHandler().post(new Runnable() {
            @Override
            public void run() {

                int[] ari = null;
                // -1 reloads the current chapter, and -2 passes null to reloadFeeHtml. Any other
                // value is treated as 1-based, e.g. chapIndex 5 reloads index 4.
                if (chapIndex == -1) {
                    ari = new int[]{book.getCurChapterIndex()};
                } else if (chapIndex != -2) {
                    ari = new int[]{chapIndex - 1};
                }
                // The page is redrawn only when the core reports that something was reloaded.
                if (layoutCore.reloadFeeHtml(ari)) {
                    layoutCore.onRefreshPage(true);
                }
            }
        });

    }

    @Override
    public boolean onBackPress() {
        finish();
        return true;
    }

    public boolean isBookInvalid() {
        return book != null && book.isInvalid();
    }

    public void closeNavigationBarIfNoMenu() {
        // The navigation bar is hidden only when none of these four menu windows is showing.
        if (!mControl.isShowing(900000001) && !mControl.isShowing(900000000) && !mControl.isShowing(800000000) && !mControl.isShowing(900000004)) {
            SystemBarUtil.closeNavigationBar(getActivity());
        }
    }

    /**
     * Paths are logged only for the before-rename entry; the after entry records just the file
     * states.
     */
    private String buildRenameLog(String path, String name, boolean isRenameBefore) {
        StringBuilder sb = new StringBuilder();
        sb.append(isRenameBefore ? "Rename Before, " : "Rename After, ");
        File fileZero = new File(path);//原始文件
        sb.append("fileZero=");
        if (isRenameBefore) {
            sb.append(path);
        }
        sb.append(", isHidden=").append(fileZero.isHidden());
        sb.append(", exists=").append(fileZero.exists());
        sb.append(", canRead=").append(fileZero.canRead());
        sb.append(", canWrite=").append(fileZero.canWrite());

        File fileNew = new File(name);
        sb.append(" ； fileNew=");
        if (isRenameBefore) {
            sb.append(name);
        }
        sb.append(", isHidden=").append(fileNew.isHidden());
        sb.append(", exists=").append(fileNew.exists());
        sb.append(", canRead=").append(fileNew.canRead());
        sb.append(", canWrite=").append(fileNew.canWrite());

        return sb.toString();
    }

    private void onChapterDownloaded(int startChapterIndex, int downloadChapterCount, boolean isCurrentTxt) {
        layoutCore.notifyDownLoadChapFinish(true);
    }

    /**
     * Handles a DRM failure raised while opening or paging a book. Books set to auto-order place
     * the chapter order straight away and show no dialog. All other books get a dialog whose
     * button result decides between reloading, buying, going to VIP, or closing.
     */
    private void handleDrmError(final DrmResultInfo drmResult) {
        APP.hideProgressDialog();
        if (isEpubBook() && FeeChecker.isAutoOrder(drmResult.bookId)) {
            // Runs after the automatic order finishes. If the book was never opened, it reloads
            // from scratch. If it is open, it reopens the paid chapter. Otherwise it falls back to
            // the fee page.
            OrderResultListener onCompleteCallback = new OrderResultListener() {

                @Override
                public void onResult(OrderResult orderResult, boolean isPay, Object obj) {
                    APP.hideProgressDialog();
                    if (isPay) {
                        if (!isBookOpened) {
                            reloadContent();
                        } else if (book != null && book.getBookItem() != null) {
                            openChapterWithDrm(book.getBookItem().mBookID, drmResult.chapterId, true);
                        } else {
                            mOrderSource = "MSG_BOOKOPEN_DRM_ERROR_NEED_BUY.isAutoOrder";
                            onChapterDownloaded(drmResult.bookId, drmResult.chapterId, false);
                            reloadFeePage(drmResult.chapterId);
                        }
                    } else {
                        // The order was not paid, so auto scroll stops and the layout core is told
                        // the chapter download failed.
                        layoutCore.onStopAutoScroll();
                        layoutCore.notifyDownLoadChapFinish(false);
                    }
                }
            };
            DebugLogger.getInstance().log("chapFee,handleDrmErrorNeedBuy,isAutoOrder,bookId=" + drmResult.bookId + ",chapter="
                    + drmResult.chapterId);
            ChapterFeeManager.getInstance().requestOrder(drmResult.bookId, drmResult.chapterId, onCompleteCallback, false);
        } else {
            // An empty server message falls back to the local DRM failure text.
            String Msg = StringUtils.isEmpty(drmResult.msg) ? getString(R.string.tip_openbook_fail_drm_usr_invalid)
                    : drmResult.msg;
            final ActivityBase activity = (ActivityBase) getActivity();
            // This listener runs only when a button is pressed, after the code below has set
            // singleButtonDialog. It therefore sees the value for this dialog and not the one at
            // registration time.
            activity.getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
                @Override
                public void onEvent(int which, Object obj) {
                    // Button 13 with a status other than 1 or 3 reopens the book at its start
                    // instead of leading to VIP.
                    if (which == 13 && 1 != drmResult.mStatus && 3 != drmResult.mStatus) {
                        Map<String, String> map = new ArrayMap<String, String>();
                        map.put("page_type", "reading");
                        map.put("page_key", getBookId3());
                        map.put("page_name", getBookName2());
                        map.put("cli_res_type", "read");
                        map.put("cli_res_id", String.valueOf(drmResult.msgType));
                        map.put("cli_res_name", "drm弹窗");
                        BEvent.clickEvent(map, true, null);
                        if (isEpubBook()) {
                            // The position is moved to the start only when the core returns one; a
                            // null keeps the old position.
                            String position = core.createPosition(0, 0, false);
                            if (position != null) {
                                book.setPosition(position);
                            }
                            reloadContent();
                        } else if (book.getBookType() == 5) {
                            txtActivity.reopenBook(book.getBookItem().mBookID, bookPath);
                        }
                        return;
                    }
                    if (which == 13) {
                        Map<String, String> map = new ArrayMap<String, String>();
                        map.put("page_type", "reading");
                        map.put("page_key", getBookId3());
                        map.put("page_name", getBookName2());
                        map.put("cli_res_type", "buy_vip");
                        map.put("cli_res_id", String.valueOf(drmResult.msgType));
                        map.put("cli_res_name", "drm弹窗");
                        BEvent.clickEvent(map, true, null);
                        goToVip = true;
                        if (isEpubBook()) {
                            // The chapter is remembered so resumeDrm can open it again after
                            // returning from the VIP page.
                            downloadChapId = drmResult.chapterId;
                        }
                        String url = URL.appendURLParamNoSign(UrlConfig.URL_VIP);
                        url = Util.pinUrlParam(url, "pk=CLI_my_vip&pca=reading");
                        EntranceRouter.openUrl(getActivity(), url, false, false);
                        return;
                    }
                    Boolean isPositive = which == 11;
                    if (isPositive && !singleButtonDialog) {
                        Map<String, String> map = new ArrayMap<String, String>();
                        map.put("page_type", "reading");
                        map.put("page_key", getBookId3());
                        map.put("page_name", getBookName2());
                        map.put("cli_res_type", "buy");
                        map.put("cli_res_id", String.valueOf(drmResult.msgType));
                        map.put("cli_res_name", "drm弹窗");
                        BEvent.clickEvent(map, true, null);
                        // With no network, an order cannot be placed. The book closes with result
                        // 10, and the screen is left only when the epub is already open.
                        if (Device.getNetType() == -1) {
                            closeBookWithResult(10);
                            if (!isEpubBook() || !isBookOpened) {
                                finish();
                            }
                            return;
                        }
                        autoPlayNext = true;
                        if (isEpubBook()) {
                            downloadChapId = drmResult.chapterId;
                            // Cancelling the order progress leaves the reader only when the book
                            // never opened, so an open book stays readable.
                            APP.showProgressDialog(
                                    APP.getString(R.string.loading_order),
                                    new ChapterFeeManager.ProgressListener() {
                                        @Override
                                        public void onCancel(Object obj) {
                                            super.onCancel(obj);
                                            if (!isBookOpened) {
                                                BookBrowserFragment.this.finish();
                                            }
                                        }
                                    }, null);
                            DebugLogger.getInstance().log("chapFee,handleDrmErrorNeedBuy,showDialog,bookId=" + drmResult.bookId
                                    + ",chapter=" + drmResult.chapterId);
                            ChapterFeeManager.getInstance().requestOrder(drmResult.bookId, drmResult.chapterId, null, false);
                        } else {
                            // Non-epub books are bought as a whole through the link handler
                            // instead of per chapter.
                            isBuyingBook = true;
                            if (book != null && book.getBookItem() != null) {
                                String url = "iReaderEpub://book?bookid=" + book.getBookItem().mBookID;
                                buyHelper.handleLink(getActivity(), book, url);
                            }
                        }
                    } else {
                        if (isPositive && singleButtonDialog) {
                            Map<String, String> map = new ArrayMap<String, String>();
                            map.put("page_type", "reading");
                            map.put("page_key", getBookId3());
                            map.put("page_name", getBookName2());
                            map.put("cli_res_type", "know");
                            map.put("cli_res_id", String.valueOf(drmResult.msgType));
                            map.put("cli_res_name", "drm弹窗");
                            BEvent.clickEvent(map, true, null);
                        } else {
                            Map<String, String> map = new ArrayMap<String, String>();
                            map.put("page_type", "reading");
                            map.put("page_key", getBookId3());
                            map.put("page_name", getBookName2());
                            map.put("cli_res_type", "cancel");
                            map.put("cli_res_id", String.valueOf(drmResult.msgType));
                            map.put("cli_res_name", "drm弹窗");
                            BEvent.clickEvent(map, true, null);
                        }
                        // An epub that is already open stays on screen, while everything else
                        // closes on cancel or acknowledge.
                        if (!isEpubBook() || !isBookOpened) {
                            finish();
                        }
                        // Reading aloud must stop so it does not continue into the chapter that
                        // was not paid for.
                        if (ttsController != null) {
                            ttsController.stop(BID.TTSStopBy.fee, true);
                        }
                        if (readMenuBar != null && readMenuBar.isShown()) {
                            readMenuBar.refreshChapUI();
                        }
                    }
                }

            });

            String cancel = getString(R.string.btn_cancel);
            String positive = getString(R.string.drm_error_dialog_positive);
            // Reset on every call so a previous single-button dialog does not carry over. Only
            // status 3 sets it to true.
            singleButtonDialog = false;
            String neutral;
            // Status 1 adds a neutral button. Status 3 clears cancel and neutral, leaving one
            // button. Any other status shows cancel and positive.
            if (1 == drmResult.mStatus) {
                neutral = getString(R.string.drm_error_dialog_neutral);
            } else if (3 == drmResult.mStatus) {
                cancel = "";
                positive = getString(R.string.drm_error_dialog_single_btn);
                singleButtonDialog = true;
                neutral = "";
            } else {
                if (!isBookOpened) {
                    book.getBookItem().isMagazine();
                }
                neutral = "";
            }
            Map<String, String> map = new ArrayMap<String, String>();
            map.put("page_type", "reading");
            map.put("page_key", getBookId3());
            map.put("page_name", getBookName2());
            map.put("cli_res_type", "expose");
            map.put("cli_res_id", String.valueOf(drmResult.msgType));
            map.put("cli_res_name", "drm弹窗");
            BEvent.showEvent(map, true, null);

            activity.getAlertDialogController()
                    .showDialog(activity, Msg, getString(R.string.ask_tital), cancel, neutral, positive, true, false);
        }
    }

    /**
     * Continues after the DRM step is resolved. An epub that never opened is opened at
     * downloadChapId, and an open one requests that chapter again. Other book types are passed to
     * the handler as message 410.
     */
    private void resumeDrm() {
        if (isEpubBook()) {
            if (!isBookOpened) {
                onBookOpenSuccess(downloadChapId);
            } else {
                DebugLogger.getInstance().reset();
                DebugLogger.getInstance()
                        .log("chapFee,resumeDrm,bookId=" + getBookIdNumber() + ",chapter=" + downloadChapId);
                openChapterWithDrm(getBookIdNumber(), downloadChapId, true);
            }
        } else {
            getHandler().sendEmptyMessage(410);
        }
    }

    /**
     * Never returns null; the list is empty when there is no menu top view.
     */
    public ArrayList<View> getTopViews() {
        ArrayList<View> views = new ArrayList<View>();
        if (readMenuBar != null && readMenuBar.getTopView() != null) {
            views.add(readMenuBar.getTopView());
        }
        return views;
    }

    /**
     * Unlike getTopViews, this returns null instead of an empty list when no window has a bottom
     * view, so callers must check for null.
     */
    public ArrayList<View> getBottomViews() {
        ArrayList<View> views = new ArrayList<View>();
        if (readMenuBar != null && readMenuBar.getBottomView() != null) {
            views.add(readMenuBar.getBottomView());
        }
        if (activeWindow != null && activeWindow.getBottomView() != null) {
            views.add(activeWindow.getBottomView());
        }
        if (autoScrollWindow != null && autoScrollWindow.getBottomView() != null) {
            views.add(autoScrollWindow.getBottomView());
        }
        if (searchWindow != null && searchWindow.getBottomView() != null) {
            views.add(searchWindow.getBottomView());
        }
        if (themeWindow != null && themeWindow.getBottomView() != null) {
            views.add(themeWindow.getBottomView());
        }
        if (annotationWindow != null && annotationWindow.getBottomView() != null) {
            views.add(annotationWindow.getBottomView());
        }
        if (brightnessWindow != null && brightnessWindow.getBottomView() != null) {
            views.add(brightnessWindow.getBottomView());
        }
        return views.size() > 0 ? views : null;
    }

    /**
     * Keeps the current window's bottom view at a fixed gap above the window bottom, and only
     * while the toast is showing. The gap is measured on first use: window bottom 1000 and view
     * bottom 900 give 100. If the window bottom later becomes 1200, the offset is 1100 and the
     * view moves down by 200. A measured gap of 0 is measured again on each call.
     */
    public void adjustBottomWindow(View rootView) {
        if (rootView != null && rootView.findViewById(android.R.id.content) != null) {
            if (currentWindow != null && currentWindow.getBottomView() != null && isToastShowing) {
                if (bottomOffset == 0) {
                    bottomOffset = currentWindow.getBottom() - currentWindow.getBottomView().getBottom();
                }
                int bottomOldPos = currentWindow.getBottomView().getBottom();
                int offset = currentWindow.getBottom() - bottomOffset;
                currentWindow.getBottomView().offsetTopAndBottom(offset - bottomOldPos);
            }
        }
    }

    private void saveIdeaBundle(Bundle bundle) {
        if (book != null && book.getBookItem() != null) {
            ActionPanel.putBookInfo(bundle, String.valueOf(book.getBookItem().mBookID), book.getBookItem().mName);
        }
    }

    /**
     * Offers to delete downloaded chapter files. It shows at most once per fragment, only while
     * the per-book settings flag is true, and only for catalog books that are not local.
     */
    public void showDeleteContentDialog() {
        if (deleteDialogShown) {
            return;
        }
        if (!SettingsDb.getInstance().getBoolean("chapter_content_delete_dialog" + getBookIdNumber(), false)) {
            return;
        }
        if (getActivity() == null || !(getActivity() instanceof ActivityBase) || !(book instanceof CatalogBook) || book.isLocalBook()) {
            return;
        }
        // Set before the dialog is built so repeated calls cannot stack dialogs.
        deleteDialogShown = true;
        AlertDialogController adc = ((ActivityBase) getActivity()).getAlertDialogController();
        ViewGroup contentView = (ViewGroup) View.inflate(getActivity(), R.layout.delete_content_check, null);
        Util.applyAlertDialogCenterMargin(contentView);
        TextView contentShowTv = (TextView) contentView.findViewById(R.id.delete_content_show);
        contentShowTv.setText(R.string.read_chap_error_delete_content);
        final CheckBox checkBox = (CheckBox) contentView.findViewById(R.id.delete_source_checkbox);
        // A CheckBox toggles itself before onClick runs, so a true value here means it has just
        // been checked.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBox.isChecked()) {
                    reportClickEvent("unshow");
                }
            }
        });
        contentView.findViewById(R.id.checkbox_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The container toggles the box by hand after this check. A false value here
                // therefore means it is about to become checked, and it reports the same "unshow"
                // as the box itself.
                if (!checkBox.isChecked()) {
                    reportClickEvent("unshow");
                }
                checkBox.setChecked(!checkBox.isChecked());
            }
        });


        adc.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object msg) {
                // Result 1 is ignored and leaves the flag in place, so the dialog can be offered
                // again.
                if (which == 1) {
                    return;
                } else if (which == 11) {
                    finish();
                    // Only files ending in .zycp in the book's serialized directory are deleted.
                    File directory = new File(PATH.getSerializedEpubBookDir(getBookIdNumber()));
                    if (directory.isDirectory()) {
                        File[] files = directory.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String filename) {
                                return !TextUtils.isEmpty(filename) && filename.endsWith(".zycp");
                            }
                        });
                        for (File file : files) {
                            file.delete();
                            if (directory.isFile() && directory.exists()) {
                                directory.delete();
                            }
                        }
                    }
                    // Clearing the flag stops the dialog from being offered again for this book.
                    SettingsDb.getInstance().remove("chapter_content_delete_dialog" + getBookIdNumber());
                    reportClickEvent("confirm");
                } else {
                    // Cancel clears the flag only when "don't show again" is ticked.
                    if (checkBox.isChecked()) {
                        SettingsDb.getInstance().remove("chapter_content_delete_dialog" + getBookIdNumber());
                    }
                    reportClickEvent("cancel");
                }
            }
        });

        adc.showDialogSingle(getActivity(), contentView, APP.getString(R.string.ask_tital), APP.getString(R.string.btn_cancel), "", APP.getString(R.string.btn_ok), false, true);
    }

    /**
     * Does nothing without a book item. It uses the book name and id as page name and key instead
     * of getPageName and getPageKey.
     */
    private void reportClickEvent(String id) {
        if (book != null && book.getBookItem() != null) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type", "reading");
            map.put("page_name", book.getBookItem().mName);
            map.put("page_key", String.valueOf(book.getBookItem().mBookID));
            map.put("cli_res_type", id);
            BEvent.clickEvent(map, true, null);
        }
    }

    /**
     * Keeps the caller's array itself, so later changes to that array show up here.
     */
    public void setPaddings(int[] sidePadding) {
        this.insetPadding = sidePadding;
    }

    /**
     * Sets both progress values to 0. Nothing happens when no book is loaded.
     */
    public void resetBookPosition() {
        if (book != null) {
            book.setReadProgress(0.0F, 0.0F);
        }
    }

    /**
     * True for a missing book or item, a local book, a book whose mBookOverStatus is 1, or a book
     * id of 0.
     */
    private boolean isBookUnavailable() {
        return book == null || book.getBookItem() == null || book.isLocalBook() || book.getBookItem().mBookOverStatus == 1 || book.getBookItem().mBookID == 0;
    }

    /**
     * The token is returned directly. The order source filled in by the tracker is passed to
     * runOnUiThread, so mOrderSource is written there and may not be set yet when this returns.
     */
    @Override
    public byte[] loadToken(int pageIndex, int offsetDelta) {
        final StringBuilder builder = new StringBuilder();
        byte[] token = ReadSessionTracker.loadToken(pageIndex, offsetDelta, builder);
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mOrderSource = builder.toString();
            }
        });
        return token;
    }

    /**
     * Created once and reused, so every caller gets the same listener instance.
     */
    public DownloadLayout.IDownloadLayoutProgressListener getProgressListener() {
        if (downloadProgressListener == null) {
            downloadProgressListener = new DownloadLayout.IDownloadLayoutProgressListener() {
                @Override
                public void onEventProgress(DownloadLayout.ProgressEvent event, boolean restore) {
                    onDownloadComplete(restore);
                }
            };
        }
        return downloadProgressListener;
    }

    /**
     * Null when no ad controller is set.
     */
    public OrderResultListener getFeeCallback() {
        return configListener != null ? configListener.getOrderListener() : null;
    }

    private void reportChapAdShow(String adID) {
        LOG.D("chapad2", "reportChapAdShowEvent mBook: " + book + " adId: " + adID);
        // Nothing is reported while no book or book item is loaded.
        if (book != null && book.getBookItem() != null) {
            String bookId = book.getBookItem().mBookID + "";
            String bookName = book.getBookItem().mName;
            Map<String, String> postMap = new ArrayMap<String, String>();
            postMap.put("page_type", "reading");
            postMap.put("page_name", bookName);
            postMap.put("page_key", bookId);
            postMap.put("cli_res_type", "show");
            postMap.put("block_type", "ad");
            postMap.put("block_id", adID);
            BEvent.showEvent(postMap, true, null);
            LOG.D("chapad2", "reportChapAdShowEvent done, bookId: " + bookId + " bookName: " + bookName + " adId: " + adID);
        }
    }

    @Override
    public void onSelectionRectChanged(RectF selectionRect) {
        // Stores a copy, so later changes to the caller's rect do not move the highlight. A null
        // rect is ignored, which keeps the last one.
        if (selectionRect != null && !selectionRect.equals(highlightRect)) {
            highlightRect = new RectF(selectionRect);
        }

    }

    public RectF getSelectionRect() {
        return highlightRect;
    }

    private boolean handleAdInsertText(final JNIMessageStrs mss) {
        if (mss.str1.startsWith("iReaderAdInsertText://")) {
            AdProxy proxy = ProxyFactory.createProxy(AdProxy.class);
            boolean isVideoTextType = false;
            if (proxy != null) {
                Bundle bundle = new Bundle();
                bundle.putString("transact_command", "get_video_data");
                bundle.putString("reward_video_position", "VIDEOFREE");
                bundle.putString("param_video", "param_show_is_video_text");
                isVideoTextType = (boolean) proxy.transact(bundle, null).get("param_show_is_video_text");
            }
            if (!isVideoTextType) {
                TDHelper.onEvent("event_A93");
                PrivilegeManager.getInstance().refresh(0, false);
            } else {
                TDHelper.onEvent("event_A91");
                if (proxy != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("transact_command", "show_video");
                    bundle.putString("reward_video_position", "VIDEOFREE");
                    bundle.putString("param_video_bookid", bookId);
                    proxy.transact(bundle, new Callback() {
                        @Override
                        public void onReply(Bundle data, Object... params) {
                            boolean result;
                            if (data != null) {
                                result = data.getBoolean("reward_video_result");
                            } else {
                                result = false;
                            }
                            if (!isFinishing() && getActivity() != null && book != null && (data != null) && result) {
                                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() != null) {
                                            try {
                                                reloadChapterPatch();
                                                hideReadEndAdView();
                                            } catch (Exception e) {
                                                LOG.e(e);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
            return true;
        }
        return false;
    }

    @Override
    protected IntentFilter getIntentFilter() {
        return ACTION.getIntentFilter("com.torbedor.iReader.dj.privilegeBroadCast");
    }

    @Override
    protected void handlerReceive(Context context, Intent mIntent) {
        if (mIntent == null || TextUtils.isEmpty(mIntent.getAction())) {
            return;
        }
        // The privilege broadcast is acted on only when the reading privilege is available; the
        // insert pages are then reloaded without ads.
        if ("com.torbedor.iReader.dj.privilegeBroadCast".equals(mIntent.getAction()) && PrivilegeManager.getInstance().isPrivilegeAvailable(false)) {
            reloadChapterPatch();
        }
    }

    private boolean buildHtmlItem(String key, int index) {
        // The key names the checkbox state before the tap, so "check_on" clears the auto-buy
        // switch and "check_off" sets it. Both then reload the fee page for that chapter.
        if (key.equals("auto_buy_check_on")) {
            String k = bookId + index;
            ReadOrder order = BookBrowserPresenter.orderCache.get(k);
            if (order != null) {
                if (order.mFeePreInfo != null) {
                    order.mFeePreInfo.mAutoBuySwitch = false;
                    reloadFeePage(index);
                }
            }
            return true;
        } else if (key.equals("auto_buy_check_off")) {
            String k = bookId + index;
            ReadOrder order = BookBrowserPresenter.orderCache.get(k);
            if (order != null) {
                if (order.mFeePreInfo != null) {
                    order.mFeePreInfo.mAutoBuySwitch = true;
                    reloadFeePage(index);
                }
            }
            return true;
        } else if (key.startsWith("api_command")) {
            String[] params = key.split("@@");
            if (params.length > 1 && !TextUtils.isEmpty(params[1])) {
                loadFeeUrl(params[1], index);
                return true;
            }
        } else if (key.startsWith("api_pop")) {
            mPresenter.loadVipInfo();
            return true;
        } else if (key.startsWith("half_h5")) {
            String[] params = key.split("@@");
            if (params.length > 1 && !TextUtils.isEmpty(params[1])) {
                String url = params[1];
                // A book id that does not parse leaves 0, so the book-level auto-buy lookup uses
                // id 0.
                int bookId = 0;
                try {
                    bookId = Integer.parseInt(this.bookId);
                } catch (Exception e) {
                    LOG.e(e);
                }
                boolean autoBuy = FeeChecker.isAutoBuy(bookId);
                // Asks the fee page to keep purchases as assets when auto-buy is on for the book
                // or on this chapter's order.
                if (autoBuy) {
                    url = url + "&save_assets=" + 1;
                } else {
                    String k = this.bookId + index;
                    ReadOrder order = BookBrowserPresenter.orderCache.get(k);
                    if (order != null) {
                        if (order.mFeePreInfo != null) {
                            if (order.mFeePreInfo.mAutoBuySwitch) {
                                url = url + "&save_assets=1";
                            }
                        }
                    }
                }
                Intent intent = new Intent(getActivity(), ActivityFee.class);
                intent.putExtra("FullScreen", false);
                intent.putExtra("feeUrl", url);
                intent.putExtra("start_from", 1);
                startActivityForResult(intent, 4096);
                Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
            }
            return true;
        } else if (key.startsWith("full_h5")) {
            String[] params = key.split("@@");
            if (params.length > 1 && !TextUtils.isEmpty(params[1])) {
                DyncPlugin.openUrl(true, getActivity(), params[1], null, -1, true);
            }
            return true;
        } else if (key.startsWith("video_ad")) {
            // The reward video needs an account that is both logged in and bound. Otherwise it is
            // shown only after login completes.
            if (Account.getInstance().isLoggedIn() && Account.getInstance().isBound()) {
                showRewardVideo();
            } else
                AccountHelper.requestLogin(getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        showRewardVideo();
                    }
                });
            return true;
        }
        return false;
    }

    private void showRewardVideo() {
        AdProxy proxy = ProxyFactory.createProxy(AdProxy.class);
        if (proxy != null) {
            Bundle bundle = new Bundle();
            bundle.putString("transact_command", "show_video");
            bundle.putString("reward_video_position", "VIDEOFEE");
            bundle.putString("param_video_bookid", bookId);
            bundle.putInt("param_fee_unit", mPresenter.feeType);
            // The chapter is captured before the video plays, so the reward is claimed for the
            // chapter that was open at request time.
            final int chapterId = getChapterId();
            proxy.transact(bundle, new Callback() {
                @Override
                public void onReply(Bundle data, Object... params) {
                    boolean result;
                    if (data != null) {
                        result = data.getBoolean("reward_video_result");
                    } else {
                        result = false;
                    }
                    String nts;
                    if (data != null) {
                        nts = data.getString("param_video_setting_id");
                    } else {
                        nts = "";
                    }
                    // The reward is claimed only with a reply carrying a true result while the
                    // fragment and book are still present.
                    if (!isFinishing() && getActivity() != null && book != null && (data != null) && result) {
                        refreshChapterFee(nts, chapterId);
                    }
                }
            });
        }
    }

    /**
     * Claims the watch reward for the chapter. Both outcomes are posted to the main handler before
     * touching the UI.
     */
    private void refreshChapterFee(String settingId, final int chapId) {
        new RewardRequester().requestWatchReward(RewardRequester.buildRewardParams(settingId, getBookId3(), chapId, 0, mPresenter.feeType), new RewardRequester.RewardCallback() {
            @Override
            public void onSuccess(Object result) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            try {
                                onRewardUnlocked();
                                reloadChapterPatch();
                                hideReadEndAdView();
                            } catch (Exception e) {
                                LOG.e(e);
                            }
                            // feeType 20 shows the per-chapter success text, and any other fee
                            // type shows the full-book text.
                            if (mPresenter.feeType == 20) {
                                APP.showToast(R.string.reward_sucess_chap);
                            } else {
                                APP.showToast(R.string.reward_sucess_full);
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure() {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        APP.showToast(R.string.reward_fail);
                    }
                });
            }
        });
    }

    /**
     * Marks the book cached, mirrors that into feeInfo if present, and refreshes the bookmark
     * store for this book.
     */
    private void onRewardUnlocked() {
        isCached = true;
        if (feeInfo != null) {
            feeInfo.isAsset = isCached;
        }
        bookMarkStore.update(bookId);
    }

    /**
     * Requests a fee URL behind a progress dialog; cancelling the dialog cancels the HTTP channel.
     * The dialog is hidden on every path. On code 0 it stays up until the chapter order returns.
     */
    private void loadFeeUrl(final String url, final int index) {
        final HttpChannel ch = new HttpChannel();
        APP.showProgressDialog("加载中...", new APP.CancelCallback() {
            @Override
            public void onCancel(Object execption) {
                ch.cancel();
            }
        });
        HttpEventListener2 htl = new HttpEventListener2() {
            @Override
            public void onHttpEvent(HttpEvent event, int msgType, Object msg) {
                switch (msgType) {
                    case 0:
                        APP.hideProgressDialog();
                        break;
                    // The body must be a JSON string. Code 0 orders the chapter on the main
                    // handler, and code 50000 asks for login on the UI thread.
                    case 5:
                        if (msg != null && msg instanceof String) {
                            try {
                                JSONObject json = new JSONObject((String) msg);
                                int code = json.optInt("code");
                                if (code == 0) {
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Orders are cached under the book id string followed
                                            // by the chapter index, so book "123" at index 4 uses
                                            // the key "1234".
                                            String k = bookId + index;
                                            ReadOrder order = BookBrowserPresenter.orderCache.get(k);
                                            if (order != null) {
                                                if (order.mFeePreInfo != null) {
                                                    // A switched-on auto-buy choice is saved for the
                                                    // whole book before the chapter is ordered, so later
                                                    // chapters are bought automatically.
                                                    if (order.mFeePreInfo.mAutoBuySwitch) {
                                                        FeeChecker.getInstance().setAutoBuy(book.getBookItem().mBookID, true);
                                                        FeeChecker.saveAutoBuy(book.getBookItem().mBookID, true);
                                                        book.getBookItem().mAutoOrder = 1;
                                                    }
                                                }
                                            }
                                            ChapterFeeManager.getInstance().orderChapter(book.getBookItem().mBookID, index, new OrderResultListener() {
                                                @Override
                                                public void onResult(OrderResult orderInfo, boolean isReloadPage, Object arg) {
                                                    // After ordering, the book is marked cached. A
                                                    // reload-page result sends only the index, otherwise
                                                    // the book id and index are sent.
                                                    APP.hideProgressDialog();
                                                    onRewardUnlocked();
                                                    if (isReloadPage) {
                                                        APP.sendMessage(90073, Integer.valueOf(index));
                                                    } else {
                                                        APP.sendMessage(90072, book.getBookItem().mBookID, index);
                                                    }
                                                }
                                            }, true);
                                        }
                                    });
                                } else if (code == 50000) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AccountHelper.requestLogin(getActivity(), null);
                                        }
                                    });
                                    APP.hideProgressDialog();
                                } else {
                                    APP.hideProgressDialog();
                                }
                            } catch (Exception e) {
                                APP.hideProgressDialog();
                            }
                        } else {
                            APP.hideProgressDialog();
                        }
                        break;
                }
            }
        };
        ch.setHttpListener(htl);
        String url2 = url;
        url2 = URL.appendURLParam(url2);
        ch.requestUrl(url2);
    }

    /**
     * Handles a chapter-pack fee result for epub books only. If startIndex is past endIndex, the
     * purchase is reported as failed. Otherwise it orders the pack only when a chapter still needs
     * downloading, and reopens the fee page when none does.
     */
    private void handleFeeMessage(Message msg) {
        if (isEpubBook() && msg.obj != null && msg.obj instanceof ChapPackFeeInfo) {
            ChapPackFeeInfo order = (ChapPackFeeInfo) msg.obj;
            if (order.startIndex > order.endIndex) {
                APP.showToast(APP.getResources().getString(R.string.chap_download_buy_fail));
                int chapCount = layoutCore.getCatalogCount();
                // The fee page is reopened only when the book has a catalog and the failed start
                // chapter lies inside it.
                if (chapCount > 0 && order.startIndex <= chapCount) {
                    if (mControl != null && mControl.isShowing(900000008)) {
                        mControl.dissmiss(900000008);
                    }
                    openFeePage(0, true);
                }
            } else {
                boolean needOrder;
                if (!StringUtils.isEmpty(order.assetInfo)) {
                    try {
                        // assetInfo holds "begin-end" chapter ranges separated by commas
                        String[] list = order.assetInfo.split(",");
                        int listLen = list.length;
                        boolean isPay = false;
                        // Scans each "begin-end" range, clipped to start at order.startIndex. For
                        // example, with assetInfo "3-5,8-9" and startIndex 4, it checks chapters 4
                        // and 5, then 8 and 9. It stops at the first chapter that still needs
                        // downloading.
                        for (int i = 0; i < listLen; i++) {
                            String indexLoc = list[i];
                            String[] loc = indexLoc.split("-");
                            // Entries without exactly one "-" are skipped. A range whose end lies
                            // before startIndex is skipped whole, without parsing its begin.
                            if (loc.length == 2) {
                                int indexEnd = Integer.parseInt(loc[1].trim());
                                if (indexEnd >= order.startIndex) {
                                    int indexBegin = Integer.parseInt(loc[0].trim());
                                    if (indexBegin <= indexEnd) {
                                        indexBegin = indexBegin > order.startIndex ? indexBegin : order.startIndex;
                                        for (int j = indexBegin; j <= indexEnd; j++) {
                                            // Range numbers are one-based while needDownload takes
                                            // a zero-based index, so chapter j is looked up as j -
                                            // 1.
                                            if (((CatalogBook) book).needDownload(j - 1)) {
                                                isPay = true;
                                                break;
                                            }
                                        }
                                    }
                                    // Leaves the outer loop as well once a chapter needing
                                    // download is found, since one is enough to require an order.
                                    if (isPay) {
                                        break;
                                    }
                                }
                            }
                        }
                        needOrder = isPay;
                    } catch (Exception e) {
                        needOrder = true;
                    }
                } else {
                    needOrder = true;
                }
                if (needOrder) {
                    ChapterFeeManager.getInstance().orderChapPack(1, "", order, getFeeCallback(), getIdeaPresenter());
                } else {
                    if (mControl != null && mControl.isShowing(900000008)) {
                        mControl.dissmiss(900000008);
                    }
                    openFeePage(0, true);
                }
            }
        }
    }

    /**
     * Starts a download from the first chapter at or after the current one that still needs
     * downloading. If a download for the book is already running, only a toast is shown.
     */
    private void downloadChapters() {
        BookItem bi = book.getBookItem();
        int bookID = bi.mBookID;
        boolean idDownloading = false;
        if (bi.mType == 24) {
            // Type 24 books may be queued under either the main or the alternate key, so both are
            // checked before another download is started.
            idDownloading = BookshelfDictManager.getInstance().isDownloading(EpubKeyHelper.getKey(bookID + ""))
                    || BookshelfDictManager.getInstance().isDownloading(EpubKeyHelper.getAltKey(bookID + ""));
        } else {
            idDownloading = Ebk3Manager.getInstance().isDownloading(bi.mFile);
        }
        if (idDownloading) {
            APP.showToast(R.string.chap_download_ing);
            return;
        } else {
            APP.showToast("开始下载");
        }
        if (book instanceof SerialEpubBook || book instanceof CatalogBook) {
            int startIndex;
            if (bi.mType == 24) {
                // Type 24 books are handled as CatalogBook. If no chapter needs downloading,
                // startIndex ends at getChapterCount().
                for (startIndex = book.getCurrentChapIndex(); startIndex < book.getChapterCount(); startIndex++) {
                    if (((CatalogBook) book).needDownload(startIndex)) {
                        break;
                    }
                }
                ChapPackFeeInfo order = new ChapPackFeeInfo();
                order.bookId = bookID;
                order.bookName = bi.mName;
                // Converts the zero-based index to the one-based number the order uses. For
                // example, if zero-based chapter 4 is the first one missing, startIndex is 5.
                order.startIndex = startIndex + 1;
                String url = URL.URL_EBK3_KEY_DOWNLOAD + bookID;
                url = URL.appendURLParam(url);
                ChapterFeeManager.getInstance().orderChapPack(1, url, order, getFeeCallback(), getProgressListener());
            } else {
                for (startIndex = book.getCurrentChapIndex(); startIndex < book.getChapterCount(); startIndex++) {
                    if (((SerialEpubBook) book).needDownload(startIndex)) {
                        break;
                    }
                }
                // Same zero-based to one-based shift for the Ebk3 download. The download runs up
                // to book.getChapterCount().
                startIndex = startIndex + 1;
                // Completion is routed to onDownloadComplete, which shows a toast only on success.
                Ebk3Manager.getInstance().setDownloadListener(new Ebk3DownloadListener() {
                    @Override
                    public void onEventProgress(Ebk3DownloadInfo info, boolean success) {
                        onDownloadComplete(success);
                    }
                });
                Ebk3Manager.getInstance().download(bookID, startIndex, bi.mFile, book.getChapterCount());
            }
        }
    }

    /**
     * Shows the success toast on the UI thread of the current activity. A failure shows nothing,
     * and the call is dropped when no activity is current.
     */
    public void onDownloadComplete(final boolean success) {
        if (APP.getCurrActivity() == null) {
            return;
        }
        APP.getCurrActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    APP.showToast(R.string.chap_download_success);
                }
            }
        });
    }

    /**
     * Runs only for epub books while a batch order is pending. It returns without ordering when a
     * download task already exists under either key, so the same pack is never requested twice.
     */
    private void requestChapPackDownload() {
        if (!isEpubBook() || isBatchOrderPending == false) {
            return;
        }
        if (book == null) {
            return;
        }

        String code = EpubKeyHelper.getKey(getBookId3());
        if (BookshelfDictManager.getInstance().getDownloadTask(code) != null) {
            return;
        }
        code = EpubKeyHelper.getAltKey(getBookId3());
        if (BookshelfDictManager.getInstance().getDownloadTask(code) != null) {
            return;
        }

        int startIndex;
        // Same rule as downloadChapters: the first chapter still missing from the current one
        // onward, sent as a one-based startIndex.
        for (startIndex = book.getCurrentChapIndex(); startIndex < book.getChapterCount(); startIndex++) {
            if (((CatalogBook) book).needDownload(startIndex)) {
                break;
            }
        }
        ChapPackFeeInfo order = new ChapPackFeeInfo();
        order.bookId = getBookIdNumber();
        order.bookName = getBookName2();
        order.startIndex = startIndex + 1;
        String url = URL.URL_EBK3_KEY_DOWNLOAD + getBookId3();
        url = URL.appendURLParam(url);
        ChapterFeeManager.getInstance().orderChapPack(1, url, order, getFeeCallback(), getIdeaPresenter());
    }

    /**
     * Always returns null, so no page ad item is supplied.
     */
    @Override
    public JNIHtmlItem onLoadPageAdHtml(int pageType, int index, RectF rectf, RectF rectf2, int z, boolean insertAd) {
        return null;
    }

    @Override
    public void onNightChanged() {
    }

    private void claimReward(String url, final AlertDialog dialog, final int type) {
        final HttpChannel channel = new HttpChannel();
        // Cancelling the progress dialog cancels the request, so no event handler runs for it
        // afterwards.
        APP.showProgressDialog("\u9886\u53d6\u4e2d...", new APP.CancelCallback() {
            @Override
            public void onCancel(Object data) {
                channel.cancel();
            }
        });
        // Event 0 closes both the progress dialog and the reward dialog. Event 5 with a String
        // body shows the "msg" field from it and starts the reward query. Any other event is
        // ignored, and the progress dialog stays up.
        channel.setOnHttpEventListener(new HttpEventListener2() {
            @Override
            public void onHttpEvent(HttpEvent event, int eventType, final Object data) {
                if (eventType != 0) {
                    if (eventType == 5) {
                        APP.hideProgressDialog();
                        if (data != null && data instanceof String) {
                            // The toast, the dialog and the reward query are posted to the
                            // application handler instead of running inside the HTTP callback.
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        APP.showToast(new JSONObject((String) data).optString("msg"));
                                        dialog.cancel();
                                        RewardManager.getInstance().queryReward(book.getBookItem().mBookID, type, new TaskCallback() {
                                            @Override
                                            public void onComplete(Task task, boolean success, Object result) {
                                                APP.hideProgressDialog();
                                                if (success) {
                                                    APP.sendMessage(90073, Integer.valueOf(type));
                                                } else {
                                                    APP.sendMessage(90072, book.getBookItem().mBookID, type);
                                                }
                                            }
                                        }, true);
                                    } catch (Exception e) {
                                        // a malformed response is ignored
                                    }
                                }
                            });
                        }
                    }
                } else {
                    APP.hideProgressDialog();
                    dialog.cancel();
                }
            }
        });
        channel.request(URL.appendURLParam(url));
    }

    private boolean hidePopups(boolean animate) {
        boolean popupHidden = PopupManager.getInstance().hidePopup(animate);
        // Both results are taken into locals first, so hasPendingOverlay runs even when a popup
        // was already hidden; "||" on the calls would skip it.
        boolean overlayHandled = hasPendingOverlay();
        return popupHidden || overlayHandled;
    }

    /** A pop-up window of the reader is showing over the page. */
    private boolean hasPendingOverlay() {
        return mControl != null && mControl.hasShowWindow();
    }

    public String getCurrentBookId() {
        String bookId3 = getBookId3();
        // A "0" from getBookId3 falls back to the bookId field.
        if ("0".equals(bookId3)) {
            return bookId;
        }
        return bookId3;
    }

    public void playAudioChapters(final BookBrowserAudioBean audio, boolean animated) {
        // The flag is set even for unusable audio data, so refreshAudioLayout will not ask the
        // presenter again for this book.
        if (!audioInfoRequested) {
            audioInfoRequested = true;
        }
        // Audio is rejected when it is null, its bookId is empty or not above zero, or its name is
        // blank. A bookId that is not numeric makes Integer.valueOf throw.
        if (audio == null || TextUtils.isEmpty(audio.bookId) || Integer.valueOf(audio.bookId).intValue() <= 0 || StringUtils.isBlank(audio.bookName)) {
            hideAudioLayout();
            hasAudioInfo = false;
            return;
        }
        // When no layout exists yet, the audio is not stored and hasAudioInfo keeps its old value.
        if (audioLayout != null) {
            hasAudioInfo = true;
            audioBean = audio;
            audioLayout.setData(audio);
            audioLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAudioClubPage(audio);
                }
            });
            audioLayout.setOnPlayBtnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The play button pauses when playing. Otherwise it needs a network (net type
                    // -1 shows an error toast), tries to resume, and only then asks the presenter
                    // to start playback.
                    if (audio.isPlaying()) {
                        audioLayout.pause();
                        return;
                    }
                    if (Device.getNetType() == -1) {
                        APP.showToast(R.string.tip_net_error);
                        return;
                    }
                    if (audioLayout.resumePlay(mPresenter)) {
                        return;
                    }
                    mPresenter.playAudioChapters(audio, true);
                }
            });
            if (canShowAudioBar()) {
                showAudioLayout(animated);
            }
        }
    }

    private void openAudioClubPage(BookBrowserAudioBean audio) {
        String detailUrl = "plugin://pluginwebdiff_djbookstore/ClubDetailFragment?id=" + audio.bookId + "&name=" + audio.bookName + "&reqType=" + 26 + "&tryPlay=" + audio.canAutoPlay();
        DyncPlugin.openPage(getActivity(), detailUrl, null, -1, true);
    }

    private void createAudioLayout() {
        audioLayout = new BookBrowserAudioLayout(getContext());
        // -2 is WRAP_CONTENT. The bar sits 30% of the display height above the bottom; on a 1920
        // px display the margin is 576 px.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
        params.leftMargin = params.rightMargin = Util.dipToPixel2(20);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.bottomMargin = (int) (PluginRely.getDisplayHeight() * 0.3F);
        audioLayout.setLayoutParams(params);
        ((ViewGroup) rootView).addView(audioLayout);
        // The bar is added invisible so it is laid out but only shown by showAudioLayout.
        audioLayout.setVisibility(View.INVISIBLE);
    }

    private void showAudioLayout(boolean animated) {
        // A bar without a parent, for example one left from an earlier view, is replaced by a new
        // one.
        if (audioLayout == null || audioLayout.getParent() == null) {
            createAudioLayout();
        }
        if (audioLayout.getVisibility() == View.VISIBLE) {
            audioLayout.setAlpha(1);
        } else {
            if (!animated) {
                audioLayout.setAlpha(1);
                audioLayout.setVisibility(View.VISIBLE);
            } else {
                // One animator is created and reused, a 300 ms fade from 0 to 1.
                if (animator == null) {
                    animator = ValueAnimator.ofFloat(0, 1);
                    animator.setDuration(300);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // If the reader leaves the first page while fading in, the bar is
                            // hidden at once.
                            if (!isAtBookStart()) {
                                hideAudioLayout();
                                return;
                            }
                            float alpha = (float) animation.getAnimatedValue();
                            audioLayout.setAlpha(alpha);
                        }
                    });
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // ValueAnimator also calls onAnimationEnd after cancel, so a hidden
                            // bar gets alpha 1 here. The next animated show sets alpha back to 0
                            // before starting.
                            audioLayout.setAlpha(1);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                }
                // A running fade is not restarted, so repeated calls do not flash the bar back to
                // transparent.
                if (!animator.isRunning()) {
                    audioLayout.setAlpha(0);
                    audioLayout.setVisibility(View.VISIBLE);
                    animator.start();
                }
            }
        }
    }

    private void hideAudioLayout() {
        // The fade is cancelled before hiding so no later update sets alpha on the hidden bar.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }

        // stop is only called on a visible bar; a bar that was created and is still invisible is
        // left as it is.
        if (audioLayout != null && audioLayout.getVisibility() == View.VISIBLE) {
            audioLayout.stop();
            audioLayout.setVisibility(View.GONE);
        }
    }

    private void refreshAudioLayout(boolean animated) {
        if (getView() == null) {
            return;
        }
        // Only books with resource type 0 get the audio bar, and never a book whose id resolves to
        // "0".
        if (book == null || book.getBookItem() == null || book.getBookItem().mResourceType != 0) {
            return;
        }
        if (canShowAudioBar()) {
            String bookId = getCurrentBookId();
            if ("0".equals(bookId)) {
                return;
            }
            // Audio info is loaded once. Later refreshes use the stored result to show or hide the
            // bar.
            if (audioInfoRequested) {
                if (hasAudioInfo) {
                    showAudioLayout(animated);
                } else {
                    hideAudioLayout();
                }
            } else {
                mPresenter.loadBookAudio(bookId, animated);
            }
        } else {
            hideAudioLayout();
        }
    }

    private boolean isAudioBarReady() {
        return audioInfoRequested && hasAudioInfo && audioBean != null;
    }

    private boolean canShowAudioBar() {
        // isAtBookStart checks layoutCore for null first, so reading mIsAutoScrolling after it
        // cannot hit a null layoutCore.
        return isAtBookStart() && !layoutCore.mIsAutoScrolling
                && ConfigMgr.getInstance().getReadConfig().mBookEffectMode != 3
                && ConfigMgr.getInstance().getReadConfig().mScreenDirection == 0;
    }

    private boolean isAtBookStart() {
        // The start of the book means chapter and page index both at or below 0 with no earlier
        // page.
        return layoutCore != null && layoutCore.getChapIndexCur() <= 0 && layoutCore.getPageIndexCur() <= 0 && !layoutCore.hasPrevPage();
    }

    /**
     * Unlike canShowAudioBar, this does not require the first page. It does require an opened book
     * and no guide on screen.
     */
    private boolean isReadyForAudioBar() {
        return layoutCore != null && layoutCore.isBookOpened()
                && (guideHelper == null || !guideHelper.isShowing())
                && !layoutCore.mIsAutoScrolling
                && ConfigMgr.getInstance().getReadConfig().mBookEffectMode != 3
                && ConfigMgr.getInstance().getReadConfig().mScreenDirection == 0;
    }

    private void schedulePostCheckAudio() {
        LOG.D("READING_postCheckShowAudio", "postCheckShowAudio");
        // At most one check is pending at a time.
        if (audioCheckPosted || rootView == null || !isReadyForAudioBar()) {
            return;
        }
        audioCheckPosted = true;
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Readiness is checked again after the 200 ms delay because the state can change
                // meanwhile.
                if (isReadyForAudioBar()) {
                    refreshAudioLayout(true);
                }
                // The flag is cleared even when the check fails, so later calls can post again.
                audioCheckPosted = false;
            }
        }, 200);
    }

    private void onMenuItem(MenuPanel.Item item) {
    }

    private void onStateChanged(String key, boolean enabled, boolean animate) {
    }

    private void resetState() {
    }

    private boolean shouldIntercept() {
        return false;
    }

    private final void onMessageArea(JNIMessageStrs strs, Rect rect) {
    }

    private boolean isFinishing() {
        return getActivity() == null || getActivity().isFinishing();
    }

    private void showGift(GiftManager.GiftInfo gift) {
        APP.showToast(TextUtils.isEmpty(gift.defaultComment) ? gift.giftName : gift.defaultComment);
    }

    private boolean isShelfPromptSuppressed() {
        return mOpenFailed;
    }

    /** 90007: the first page was reached; 90008: the last page, which opens the read-end page. */
    private void onPageTurn(boolean last) {
        if (last) {
            showReadEndPage(book.getBookItem() != null && book.getBookItem().mBookOverStatus == 1);
        } else {
            onReachFirstPage();
        }
    }

    /** 90012/90013: the page changed to {@code pageIndex} of the chapter. */
    private void onPageChanged(int pageIndex) {
        refreshPatchState();
        if (galleryManager != null) {
            galleryManager.onPageChanged();
        }
        if (!mControl.hasShowMenu()) {
            updateReadProgress();
        }
    }

    /** Saves the current page as the position the book opens at. */
    private void updateReadProgress() {
        book.setCurPosition(0.0F, 0.0F);
    }

    private void turnPage(boolean prev) {
        layoutCore.onKey(prev ? LayoutCore.KEY_CODE_PREV_PAGE : LayoutCore.KEY_CODE_NEXT_PAGE, LayoutCore.KEY_ACTION_DOWN);
    }

    private void applyPatchInfo(JNIChapterPatchItem patch) {
        isEnabled = patch != null;
    }

    /** Called by the presenter when a bought chapter has no preview to load: the chapter opens again. */
    public void reloadChapter(int chapterIndex) {
        openChapterForced(book.getBookItem().mBookID, chapterIndex + 1);
    }

}
