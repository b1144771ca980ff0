package com.torbedor.iReader.read.ui;
import android.annotation.TargetApi;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v4.util.ArrayMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.EntranceRouter;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.reflect.TypefaceManager;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.adThird.GDTActionHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.dict.DictWrapper;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.guide.GuideView;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.plugin.PluginManager2;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Book.EpubBook;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.task.BookTaskManager;
import com.torbedor.iReader.tools.DisplayInsets;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowReadHighlight;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIEventCallback,
		JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback
		{
	class ExtraKeys {
		final static String KEY_BEFORE_CLOSE = "before_close";
		final static String KEY_LOCATION = "location";
		final static String KEY_DATA = "data";
		final static String KEY_CALLBACK = "callback";
	}

	public static final String DICT_FILE_NAME = "dict.utf8.xdb";

	public static final String DICT_DIR = "dict";

	public static boolean isDebugMode;
	private static int pendingFlag;

	private BookHighLight bookHighLight;
	private int bottomOffset;
	private AbsWindow currentWindow;
	private ReadMenu_Bar readMenuBar;
	public boolean isAutoScroll;

	private PluginManager2 dictPlugin;
	private IAdView adView;
	private GalleryManager galleryManager;
	private GuideView guideHelper;
	private boolean menuOpened;
	private boolean firstShow = true;
	private boolean bookClosed = false;
	private ArrayMap<String, String> bookMetaMap = new ArrayMap<>();
	private boolean fontSwitched = false;
	private IdeaManager ideaManager;
	public MotionEvent lastMotionEvent = null;
	private IdeaRefreshListener ideaCallback;
	private int ideaPageIndex = 1;
	private int currentIdeaId = -1;
	private JNINavigationCallback navigationCallback;
	private JNIDividePageCallback dividePageCallback;
	private int bookPosition;
	private TtsController ttsController;

	private int chapterIndex;
	private BookTaskManager readTask;
	private BookTaskManager ttsTask;
	private int adCounter;
	private ViewHighLight highLightView;
	private HighLighter highLighter;
	private int displayTopInset = 0;
	private int chapterIndexCache = -1;
	private boolean adShown = false;
	public BookView bookView;
	public LayoutCore layoutCore;
	public String bookPath;
	public ReadBook book;
	public ConfigChanger configChanger;
	private boolean isPaused;
	private long mStartTime;
	private boolean mIsExperience;
	private boolean needRefresh;
	private Rect visibleRect;

	private static class IdeaRefreshListener implements IdeaManager.IdeaChangeListener {
		private WeakReference<BookBrowserFragment> fragmentRef;

		public IdeaRefreshListener(BookBrowserFragment target) {
			fragmentRef = new WeakReference<BookBrowserFragment>(target);
		}

		@Override
		public void onIdeaListChanged(boolean isDataBaseChange, ArrayList<Integer> ideaIds) {

			// The weak reference keeps the idea manager from holding the fragment alive. Once the
			// fragment or its layout core is gone, changes are ignored.
			if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().layoutCore == null)
				return;

			// Only a change touching the chapter currently shown triggers a relayout.
			if (!ideaIds.contains(fragmentRef.get().currentIdeaId))
				return;

			// The layout core applies the config change before the idea marks are refreshed on top
			// of it.
			fragmentRef.get().layoutCore.applyConfigChange();

			fragmentRef.get().refreshIdeas();
		}
	}

	class ReadKeyListener implements View.OnKeyListener {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// While a window is shown, volume keys return false so they pass on to the window. All
			// other keys still go to the layout core.
			if (mControl.hasShowWindow()) { // 只有在非window情况下才能接收音量事件的。其余情况都是由window接收的。
				switch (keyCode) {
					case KeyEvent.KEYCODE_VOLUME_UP:
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						// 正在显示window，过滤掉音量操作。
						return false;
				}

			}
			int Key = Util.getJNIKeyEventCode(event);
			int action = Util.getJNIKeyEventAction(event);
			return layoutCore.onKey(Key, action);
		}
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
			highlight.setDictText(word, pkgName);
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

	static class ButtonBrightnessHelper {

		private static Field sAttr;

		static boolean isButtonBrightnessSupported() {
			if (sAttr != null) {
				return true;
			}
			try {
				// Looked up by reflection and cached on success. A failed lookup is not cached, so
				// it is retried on every call.
				sAttr = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
				return true;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
			return false;
		}

		static void setButtonBrightness(WindowManager.LayoutParams lp, float brightness) {
			// Does nothing unless an earlier isButtonBrightnessSupported call found the field.
			if (sAttr == null) {
				return;
			}
			try {
				sAttr.setFloat(lp, brightness);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

}
