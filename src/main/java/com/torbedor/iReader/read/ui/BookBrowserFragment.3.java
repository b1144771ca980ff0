package com.torbedor.iReader.read.ui;
import android.content.Intent;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.ad.AdManager;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.ExperienceOpenBookManager;
import com.torbedor.iReader.adThird.GDTActionHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.ShelfAnimTarget;
import com.torbedor.iReader.core.ebk3.Ebk3Manager;
import com.torbedor.iReader.core.ebk3.Ebk3Session;
import com.torbedor.iReader.core.serializedEpub.EpubKeyHelper;
import com.torbedor.iReader.idea.ActionPanel;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.online.OnlineBookManager;
import com.torbedor.iReader.plugin.DictPlugin;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.EpubBook;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.OpenErrorInfo;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowHelper;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowReadFont;
import com.torbedor.iReader.voice.media.VoiceMediaManager;
import com.torbedor.report.ReportAdapter;
import com.torbedor.report.report.ReportField;
import advert.AdInfo;
import bookstatus.EbkStatusHelper;
import booktag.BehaviorTagManager;
import booktag.BookTagManager;
import app.feeinfo.FeeInfo;
import gift.GiftManager;
import ideas.IdeaCache;
import ideas.IdeaManager;
import openlog.OpenLogCollector;
import openlog.OpenLogFilter;
import trace.ReadTrace;
import java.lang.reflect.Field;
import org.json.JSONObject;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIEventCallback,
				   JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserView
{
	/**
	 * Global flag shared by every instance. Set to true whenever reading settings come back from
	 * the config screens (request codes 17, 18 and 9).
	 */
	public static boolean sNightMode;
	public static boolean isDebugMode;

	private static int AD_STATE_SHOWN = 1;

	public ReadBook book;
	public LayoutCore layoutCore;
	private AdProxy adProxy;
	private String adUrl;
	public BookView bookView;
	private DictPlugin pluginHelper;


	private FrameLayout mAdContainer;
	private BookPageHelper downloadView;

	private ActionPanel ideaDialog;

	public String bookPath;
	private String bookId;

	private boolean mNoCloseResult, mNoShelfPrompt, mOpenFailed;

	private AbsWindow autoScrollWindow;


	private boolean bookOpened;
	private boolean bookOpened2;

	private boolean mPendingState, mNeedReadPreview;
	public boolean isAutoScroll;
	private Activity_BookBrowser_TXT txtActivity;
	private FeeInfo feeInfo;

	private boolean mCanReadPreview = true;


	private OpenErrorInfo mOpenErrorInfo = new OpenErrorInfo();

	/**
	 * -1 means no chapter index is cached yet.
	 */
	private int chapterIndexCache = -1;
	private boolean isFinishedFlag;


	private View.OnKeyListener keyListener;

	private JNIDividePageCallback dividePageCallback;

	// 全局画廊浏览组件
	private GalleryManager galleryManager;

	private ImagePreviewWindow imageViewer;


	private WindowWebView cityWebView;
	private CommonWindow cityWindow;

	private WindowCustomBackgroundTheme themeWindow;

	private boolean autoPlayNext = false;


	private long mStartTime;


	private boolean isFinishOnCancel;

	private HighLighter highLighter;


	// 保存当前章节索引，因为可能根据该值播放
	private int playNextIndex = -1;

	private PageController mReadPageHelper;

	private ViewHighLight highLightView;

	private TtsController ttsController;

	private boolean mIsExperience;

	private KeyHandler bookPresenterHelper;
	private MenuHandler lifecycleHelper;

	private AdInfo mAdInfo;

	private boolean mPrepared;
	private boolean mResumed;
	private boolean mLayoutDone = false;
	private int mDefaultSpacing = Util.dipToPixel2(6);
	boolean mRestored = false;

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

	private float brightness;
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
				tryStartSerializedOrder(autoPlayNext, playNextIndex);
				if (data != null && data.getBooleanExtra("from_login", false)) {
					onLoginResult(0);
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
			initTouchListeners();
			isDebugMode = true;
			bookView.requestRender();
			bookView.requestLayout();
			break;
		// Unlike 17/18, this also re-applies the custom theme and syncs its selection into the
		// font window (900000001).
		case 9:
			applyReadConfig();
			initTouchListeners();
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
			ArrayMap<String, String> str = DeviceInfor.getBaseParams(getActivity());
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

			// Nothing is torn down if neither the core nor this fragment ever opened the book.
			if (layoutCore != null && !layoutCore.isBookOpened() && !bookOpened) {
				return;
			}
			if (handleExitCacheDialog() == true) {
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
						DBAdapter.getInstance().deleteBook(bookItem.mID);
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
				animTarget.bookId = item.mBookID;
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

		EpubKeyHelper.release(getAdId());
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
					// 11 records the confirm click and closes without adding. 12 and 13 add to the
					// shelf, then close. Any other event just closes.
					case 11:
						ArrayMap<String, String> map = new ArrayMap<String, String>();
						map.put("page_type", "reading");
						map.put("page_key", String.valueOf(book.getBookItem().mBookID));
						map.put("cli_res_type", "confirm");
						map.put("block_type","window");
						map.put("block_name", "加入书架弹窗");
						BEvent.clickEvent(map,true,null);
						GDTActionHelper.reportAddToWishlist();
						closeBook2();
						return;
					case 12:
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



}
