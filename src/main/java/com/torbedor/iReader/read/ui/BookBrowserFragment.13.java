package com.torbedor.iReader.read.ui;

import android.graphics.Rect;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import bookdownload.BookDownloadManager;
import com.torbedor.ad.AdManager;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.UrlRouter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.View.box.NightShadowBookBrowserFrameLayout;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.core.ebk3.ChapterDownloadManager;
import com.torbedor.iReader.core.ebk3.MagazineCache;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import com.torbedor.iReader.guide.GuideView;
import com.torbedor.iReader.idea.ChapterIdeaConfig;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.ParagraphIdeaConfig;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.plugin.PluginHelper;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.ChapterBook;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.Book.SerializedEpubBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.task.BookTaskManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.PinchImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import readhistory.ReadHistoryManager;
import readrecord.ReadRecordFactory;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements
		JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {

	public static boolean isDebugMode;

	private static long sLastPageTurnTime = -1L;

	public static boolean sNightMode;

	public static final String DICT_DIR = "dict";

	public static final String DICT_FILE_NAME = "dict.utf8.xdb";

	private static int sDefaultFlag = -1;

	private BookHighLight bookHighLight;

	private long bookLoadTime;

	private boolean isDataLoaded;

	private String adUrl;

	private String tailAdId;

	private String bookId;

	private boolean isIdeaShown;

	private HighLighter highLighter;

	private Searcher searcher;

	private TtsController ttsController;

	private GalleryManager galleryManager;

	private int chapterIndex;

	private IdeaManager ideaManager;

	private IdeaChangeListener ideaCallback;

	private MagazineHelper magazineHelper;

	private LinkClickHandler linkHandler;

	private boolean hasMagazineRecord;

	private TextPopup textPopup;

	private ImagePreviewWindow imageViewer;

	private LinkPopupWindow linkPopup;

	private NightShadowBookBrowserFrameLayout nightShadowLayout;

	private String bookKey;

	private PageController pageController;

	private GuideView guideHelper;

	public boolean bookOpened;

	private IAdView adView;

	private boolean isOpenFinished;

	private boolean isWaitingChapter;

	private boolean isOpenCanceled;

	private boolean isBatchOrderPending;

	private int bookPosition;

	private boolean isPaused;

	private PluginHelper dictPlugin;

	private int downloadRetryCount;

	private Activity_BookBrowser_TXT txtActivity;

	private View rootView;

	private AbsWindow brightnessWindow;

	private BookTaskManager readTask;

	private BookTaskManager ttsTask;

	private IAdView adView2;

	public LayoutCore layoutCore;

	public ConfigChanger configChanger;

	public BookView bookView;

	public ReadBook book;

	private boolean isFinishOnCancel;

	private long mStartTime;

	private int scrollChapterIndex;

	public MotionEvent lastMotionEvent = null;

	public String bookType = "";

	private int currentIdeaId = -1;

	private int paddingPx = Util.dipToPixel2(6);

	private boolean readFeePageSwitch = true;

	private int bookEffectMode = BookBrowserFragment.sDefaultFlag;

	boolean isLoadingShown = false;

	private static class IdeaChangeListener implements IdeaManager.IdeaListListener {

		private WeakReference<BookBrowserFragment> fragmentRef;

		public IdeaChangeListener(BookBrowserFragment fragment) {
			fragmentRef = new WeakReference<BookBrowserFragment>(fragment);
		}

		@Override
		public void onIdeaListChanged(boolean isFullIdeaHeight, ArrayList<Integer> chapterIndexList) {
			// The fragment is held weakly so this listener does not keep it alive. Events that
			// arrive after the fragment is collected, or before the layout core exists, are
			// dropped.
			if (fragmentRef == null || fragmentRef.get() == null
					|| fragmentRef.get().layoutCore == null) {
				return;
			}

			BookBrowserFragment fragment = fragmentRef.get();
			// currentIdeaId is the current chapter index plus one. Only changes that include it
			// reapply the layout and refresh the ideas.
			if (chapterIndexList.contains(fragment.currentIdeaId)) {
				fragment.layoutCore.applyConfigChange();
				fragment.refreshIdeas();
			}
		}
	}

	class ExtraKeys {
		static final String KEY_CALLBACK = "callback";

		static final String KEY_DATA = "data";

		static final String KEY_BEFORE_CLOSE = "before_close";

		static final String KEY_LOCATION = "location";
	}

	private static class ExtendedIdeaViewHolder extends IdeaViewHolder {
		public TextView extraText;
	}

	static class ButtonBrightnessHelper {
		private static final String LAYOUT_PARAMS_FEATURE = "android.view.WindowManager$LayoutParams";

		private static final String LAYOUT_PARAMS_FIELD = "buttonBrightness";

		private static Field buttonBrightnessField;

		static boolean isButtonBrightnessSupported() {
			// A successful lookup is cached for later calls. A failed lookup leaves the field
			// null, so it is tried again on every call.
			if (buttonBrightnessField != null) {
				return true;
			}
			try {
				Class<?> c = Class.forName(LAYOUT_PARAMS_FEATURE);
				buttonBrightnessField = c.getField(LAYOUT_PARAMS_FIELD);
				return true;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
			return false;
		}

		/**
		 * This does nothing unless isButtonBrightnessSupported() has already found the field.
		 */
		static void setButtonBrightness(WindowManager.LayoutParams layoutParams, float brightness) {
			if (buttonBrightnessField == null) {
				return;
			}
			try {
				buttonBrightnessField.setFloat(layoutParams, brightness);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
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

	class CancelFinishListener implements APP.CancelCallback {
		@Override
		public void onCancel(Object o) {
			// The book is closed with result 2 before the activity finishes.
			BookBrowserFragment.this.closeBookWithResult(2);
			BookBrowserFragment.this.getActivity().finish();
		}
	}

	/**
	 * 阅读页kit按键监听，返回给jni
	 */
	class ReadKeyListener implements View.OnKeyListener {
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			// While a window is shown, volume keys return false and are not consumed here. Every
			// other key is translated and passed to the layout core.
			if (mControl.hasShowWindow()) {
				switch (keyCode) {
					case KeyEvent.KEYCODE_VOLUME_UP:
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						return false;
					default:
						break;
				}
			}
			int key = Util.getJNIKeyEventCode(event);
			int type = Util.getJNIKeyEventAction(event);
			return BookBrowserFragment.this.layoutCore.onKey(key, type);
		}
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
		if (isSerializedEpub()) {
			// For local serialized EPUBs the catalog is refreshed before the open check. For
			// online ones it is refreshed only after a successful open, further down.
			if (book.isLocalBook() && needAddCatalog()) {
				refreshCatalog();
				layoutCore.setCatalogStatus(((SerializedEpubBook) book).isBookOver());
				if (book.getBookItem() != null) {
					book.getBookItem().mBookOverStatus = ((SerializedEpubBook) book).isBookOver() ? 1 : 0;
				}
			}
		} else if (book.getBookItem() != null && book.getBookItem().mBookOverStatus == 1) {
			layoutCore.setCatalogStatus(true);
		}
		if (!isSerializedEpub() && book.isLocalBook()) {
			refreshCatalog();
		}
		boolean needLoad = !isNonEmptyId(getBookIdString());
		boolean opened = book.isOpenSuccess();
		if (needLoad) {
			loadReadData();
		}
		readFeePageSwitch = SPHelper.getInstance().getBoolean("readFeePageSwitch", true);
		if (!opened) {
			if (isSerializedEpub()) {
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
		updateLoadingState(false);
		if (isSerializedEpub() && !book.isLocalBook() && needAddCatalog()) {
			refreshCatalog();
			layoutCore.setCatalogStatus(((SerializedEpubBook) book).isBookOver());
			if (book.getBookItem() != null) {
				book.getBookItem().mBookOverStatus = ((SerializedEpubBook) book).isBookOver() ? 1 : 0;
			}
		}
		// Online serialized EPUBs load and show more ideas per chapter and per paragraph page
		// (5/5/20) than other books (1/1/4). These settings are static and shared globally.
		if (isSerializedEpub() && !book.isLocalBook()) {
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
		initChapterState();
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
		ttsTask.setBookId(bookId);
		readTask.setBookId(bookId);
		String chapterId = String.valueOf(getCurrentChapterId());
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
		// The update check runs only for online books with a nonzero id whose over-status is 0.
		if (book != null && book.getBookItem() != null && !book.isLocalBook() && book.getBookItem().mBookID != 0
				&& book.getBookItem().mBookOverStatus == 0) {
			checkBookUpdate();
		}
		prepareAds();
		loadAdView(adView);
		loadAdView(adView2);
		if (book != null && book.getBookItem() != null) {
			ReadHistoryManager.getInstance().addRecord(ReadRecordFactory.fromBookItem(book.getBookItem()));
		}
		mPresenter.requestReadData(getReadParam(), false);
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
		dismissPopups();
		closeToolWindows();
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
				loadTailAd(adId);
				return;
			}
			ArrayMap baseParams = DeviceInfor.getBaseParams(getActivity());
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
			ArrayMap baseParams = DeviceInfor.getBaseParams(getActivity());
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
		if (isTapToTurnPage()) {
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
		if (hasPopupShowing()) {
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
					mPresenter.reloadFee(String.valueOf(book.getBookItem().mBookID), chapterIdx);
					return;
				}
				String str1 = strs.str1;
				int chapterNumber = chapterIdx + 1;
				if (handleFeeAction(str1, chapterNumber)) {
					return;
				}
				if ("chapter_order".equals(strs.str1)) {
					buyChapter(book.getBookItem().mBookID, chapterIdx);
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
					showBatchOrder(0);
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
					if (BookBrowserPresenter.readOrderMap != null
							&& BookBrowserPresenter.readOrderMap.size() > 0) {
						ReadOrder order = BookBrowserPresenter.readOrderMap.get(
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
				ArrayMap baseParams = DeviceInfor.getBaseParams(getActivity());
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
						refreshIdeas();
					}
					return;
				}
				if (strs.str1.startsWith("iReaderComment://")) {
					openCommentPage();
					return;
				}
				// Custom links take precedence over the generic link handler.
				if (handleCustomLink(strs)) {
					return;
				}
				linkHandler.handleLink(getActivity(), book, strs.str1);
				// Video ads are reported after the link is handled, with report kind 1 and the
				// last ad string shown.
				if (strs.str1.startsWith("iReaderAdVideo://")) {
					ArrayMap baseParams = DeviceInfor.getBaseParams(getActivity());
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
		dismissPopups();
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
		showRemark(strs.str1, rect, null);
	}

	private final void onShowRemarkDirect(JNIMessageStrs strs, Rect rect) {
		showRemark(strs.str1, rect);
	}
}
