/*
 * Hosts an input bar and an emoji panel under it, and keeps the panel height matched to the
 * measured soft keyboard so the two can be swapped without the content jumping. One of the
 * initControlBar methods must run first: it picks the full-screen or with-edit layout, binds the
 * controls and sets editorMode, and until then setVisibility keeps the view GONE. A global layout
 * listener feeds checkKeyboardHeight, which compares the visible window height between layout
 * passes to detect the keyboard opening or closing. From that it stores the height, resizes the
 * panel through setEditorHeight and calls switchMode. The host activity must forward onResume,
 * onPause, onMultiWindowModeChanged and onConfigurationChanged so the listener, focus and heights
 * follow the page state.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.StringUtils;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.bean.BookInsertInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotLayoutConfig;
import com.torbedor.iReader.ui.view.widget.editor.emot.ZyEditorEmotView;
import com.torbedor.net.HttpChannel;

/**
 * 编辑框
 * 
 */
public class ZyEditorView extends FrameLayout implements View.OnClickListener
{

	/**
	 * 编辑框布局，1:全屏，2:带输入框
	 */
	private static final int LAYOUT_FULLSCREEN = 1;
	private static final int LAYOUT_WITH_EDIT = 2;

	/**
	 * In MODE_KEYBOARD the soft keyboard is hidden and the emoji panel is shown, so the switch
	 * button offers the keyboard. In MODE_EMOT the keyboard is shown and the button offers emoji.
	 */
	private static final int MODE_KEYBOARD = 1;
	private static final int MODE_EMOT = 2;

	/**
	 * Milliseconds to wait before the second showSoftInput attempt when the first one returns
	 * false.
	 */
	private static final int SHOW_DELAY = 400;

	private ImageView switchButton;
	private TextView submitView;
	private TextView countView;
	private ImageView insertImgView;
	private ImageView insertBookView;
	private View styleView;
	private ImageView boldView;
	private ImageView redView;
	private View adjustStub;
	private ZyEditorEmotView emotView;
	private ZyEditText editText;
	private View controlBar;

	private InputMethodManager inputMethodManager;
	private Context context;
	private ZyEditorHelper.IInteractListener interactListener;
	private ZyEditorHelper.IUIListener uiListener;

	/**
	 * 入口
	 */
	private int entrance;
	private String sourceId;
	private String sourceName;

	/**
	 * 键盘高度，导航栏高度，导航栏高度上限
	 */
	private int keyboardHeight;
	private int navigationBarHeight;
	private int maxNavigationHeight;

	/**
	 * 当前面板模式；编辑框布局：-1 未初始化，1 全屏，2 带输入框
	 */
	private int currentMode;
	private int editorMode;

	/**
	 * Limit measured with getLengthFormated. Going over it only recolours the counter and blocks
	 * checkSubmit; typing is not stopped here.
	 */
	private int maxLength;

	/**
	 * 字数统计颜色
	 */
	private int countNormalColor;
	private int countOverColor;

	/**
	 * 图标颜色
	 */
	private int iconTintColor;

	private String lastHint;

	/**
	 * 是否显示了界面 (用于过滤键盘高度改变回调)
	 */
	private boolean uiShown;

	/**
	 * 键盘高度监听
	 */
	private ViewTreeObserver observer;
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

	/**
	 * 页面状态
	 */
	private boolean paused;
	private boolean inMultiWindow;

	private boolean imgAuthorized;
	private String imgAuthMessage;

	private boolean pending;

	private HttpChannel httpChannel;

	/**
	 * 可见窗口高度记录
	 */
	private int windowHeight;
	private int savedWindowHeight;

	/**
	 * 输入框最大字符数提示
	 */
	@VersionCode(750)
	private String maxLengthHint;

	public ZyEditorView(Context context)
	{
		super(context);
		init(context);
	}

	public ZyEditorView(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public ZyEditorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context)
	{
		this.context = context;

		// Start from the stored keyboard height so the panel can be sized before the keyboard has
		// been measured on this screen.
		keyboardHeight = ZyEditorHelper.getKeyboardHeight();

		countNormalColor = getResources().getColor(R.color.color_59222222);
		countOverColor = getResources().getColor(R.color.color_FFE8554D);

		iconTintColor = getResources().getColor(R.color.color_80FFFFFF);

		maxNavigationHeight = ZyEditorHelper.getNavigationHeight(this.context);
		// One extra dip of tolerance. updateNavigationHeight treats any reported navigation bar
		// taller than this as 0.
		maxNavigationHeight += Util.dipToPixel2(1);

		addView(LayoutInflater.from(this.context).inflate(R.layout.zyeditor_layout, null),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		emotView = (ZyEditorEmotView) findViewById(R.id.zyeditor_emot_layout);

		paused = false;
		inMultiWindow = false;
		// -1 marks "no layout chosen yet"; setVisibility refuses to show the view until an
		// initControlBar call replaces it.
		editorMode = -1;
	}

	/**
	 * Sets the mode and then does the opposite on the keyboard. Keyboard mode hides the soft input
	 * and lets emotView show its emoji content; emot mode raises the soft input. The switch icon
	 * uses the full-screen variant when editorMode is 1.
	 */
	private void switchMode(int mode)
	{
		currentMode = mode;

		if (MODE_KEYBOARD == currentMode)
		{
			switchButton.setImageResource(1 == editorMode ? R.drawable.zyeditor_switch_keyboard_fullscreen : R.drawable.zyeditor_switch_keyboard);
			emotView.onSwitchToEmot();
			hideKeyboard();
		} else if (MODE_EMOT == currentMode)
		{
			showKeyboard();
			switchButton.setImageResource(1 == editorMode ? R.drawable.zyeditor_switch_emot_fullscreen : R.drawable.zyeditor_switch_emot);
			emotView.onSwitchToKeyboard();
		}
		// In multi-window the panel height depends on the mode, so it is recomputed on every
		// switch. Otherwise it is only restored when the emoji panel is needed but has been
		// collapsed to 0.
		if (isInMultiWindowMode() || (MODE_KEYBOARD == currentMode && 0 == emotView.getLayoutParams().height))
		{
			setEditorHeight(getEditorHeight());
		}
	}

	private void toggleMode()
	{
		if (MODE_KEYBOARD == currentMode)
		{
			switchMode(MODE_EMOT);
		} else
		{
			switchMode(MODE_KEYBOARD);
			EditorStats.trackEmotSwitch(entrance, isIdeaInBook());
		}
	}

	/**
	 * 书内发点
	 *
	 * @return
	 */
	public boolean isIdeaInBook()
	{
		// True exactly when a submit button was bound and is visible. In the full-screen layout
		// that happens only when showBook was passed.
		return null != submitView && submitView.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onClick(View view)
	{
		if (view == switchButton)
		{
			// The switch button uses a shorter 200 ms debounce than the other buttons, which use
			// Util's default.
			if (Util.inQuickClick(200))
			{
				return;
			}
			toggleMode();
		} else if (view == submitView)
		{
			if (Util.inQuickClick())
			{
				return;
			}
			if (!checkSubmit())
			{
				return;
			}
			if (null != interactListener)
			{
				interactListener.submit(this, editText.getTextFormated());
			}
		} else if (view == adjustStub)
		{
			// The adjust stub is the area above the with-edit bar, so tapping it dismisses the
			// editor.
			setVisibility(View.INVISIBLE);
		} else if (view == insertImgView)
		{
			if (Util.inQuickClick())
			{
				return;
			}
			if (!checkImgLimit())
			{
				return;
			}
			if (null != interactListener)
			{
				interactListener.insertImg(this);
			}
		} else if (view == insertBookView)
		{
			if (Util.inQuickClick())
			{
				return;
			}
			if (!checkBookLimit())
			{
				return;
			}
			if (null != interactListener)
			{
				interactListener.insertBook(this, editText.getBookIds());
			}
		} else if (view == styleView)
		{
			if (Util.inQuickClick())
			{
				return;
			}
			expandStyleButtons();
		} else if (view == boldView)
		{
			if (Util.inQuickClick())
			{
				return;
			}
			toggleBold();
		} else if (view == redView)
		{
			if (Util.inQuickClick())
			{
				return;
			}
			toggleRed();
		} else if (view == editText)
		{
			// Tapping the text brings the keyboard back if a back press collapsed it while in emot
			// mode.
			restoreKeyboard();
		}
	}

	@Override
	public void setVisibility(int visibility)
	{
		// Without an initControlBar call the child views are not bound, so showing is refused and
		// the view stays GONE.
		if (-1 == editorMode)
		{
			super.setVisibility(View.GONE);
			return;
		}
		super.setVisibility(visibility);
		if (View.VISIBLE == visibility)
		{
			// Reset so uiListener.show fires once, at the first keyboard detection after this
			// show.
			uiShown = false;
			ShelfAdapter.reset();
			checkMultiWindow();
			updateNavigationHeight();
			// currentMode is set before getEditorHeight because that method reads it. In
			// multi-window or full-screen landscape this gives a 0 panel height while the keyboard
			// opens.
			currentMode = MODE_EMOT;
			setEditorHeight(getEditorHeight());
			editText.requestFocus();
			switchMode(MODE_EMOT);
			EditorStats.trackShow(entrance, isIdeaInBook());
		} else
		{
			editText.clearFocus();
			hideKeyboard();
			if (null != uiListener)
			{
				uiListener.hide();
			}
		}
	}

	/**
	 * Does nothing unless onPause ran while visible, which sets paused.
	 */
	public void onResume()
	{
		if (!paused)
		{
			return;
		}
		updateNavigationHeight();
		paused = false;
		int delay = 0;
		if (View.VISIBLE == getVisibility())
		{
			if (0 < emotView.getLayoutParams().height)
			{
				if (MODE_EMOT == currentMode)
				{
					// The layout listener is re-attached 500 ms later, after the 200 ms
					// focus-and-keyboard restore below. The layout passes caused by the keyboard
					// reappearing therefore happen before checkKeyboardHeight is listening again.
					delay = 500;
					postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							editText.requestFocus();
							switchMode(currentMode);
						}
					}, 200);
				} else
				{
					editText.requestFocus();
				}
			}
		}
		postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				addLayoutListener();
			}
		},delay);
	}

	public void onPause()
	{
		if (View.VISIBLE == getVisibility())
		{
			paused = true;
			// Draft text is cached per entrance before the page leaves the foreground.
			editText.saveCache(entrance);
			removeLayoutListener();
			// Only an open keyboard is hidden here. An open emoji panel is left as it is.
			if (MODE_EMOT == currentMode && 0 < emotView.getLayoutParams().height)
			{
				hideKeyboard();
			}
		}
	}

	public void onMultiWindowModeChanged(boolean in)
	{
		// On entering, the last full-window visible height is saved. setEditorHeight below zeroes
		// windowHeight, so on leaving the saved value is restored only after that call.
		inMultiWindow = in;
		if (inMultiWindow)
		{
			savedWindowHeight = windowHeight;
		}
		if (View.VISIBLE == getVisibility())
		{
			int h = getEditorHeight();
			setEditorHeight(h);
			// Refocus and re-run the mode when the keyboard was up with a non-empty panel, or when
			// getEditorHeight returned -1, so the keyboard follows the new window size.
			if (MODE_EMOT == currentMode && 0 < emotView.getLayoutParams().height
					|| -1 == h)
			{
				editText.requestFocus();
				switchMode(currentMode);
			}
		}
		if (!inMultiWindow)
		{
			windowHeight = savedWindowHeight;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		if (View.VISIBLE == getVisibility())
		{
			if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation)
			{
				// In landscape an open keyboard is raised again after rotation.
				if (MODE_EMOT == currentMode && 0 < emotView.getLayoutParams().height)
				{
					showKeyboard();
				}
			} else
			{
				// In portrait, keyboard mode showing the panel at its default height, outside
				// multi-window, takes the measured keyboard height instead.
				if (MODE_KEYBOARD == currentMode && !isInMultiWindowMode()
						&& EmotLayoutConfig.defaultHeight == emotView.getLayoutParams().height)
				{
					setEditorHeight(getEditorHeight());
				}
			}
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// The listener is removed before the super call, while the view's tree observer is still
		// the one it was registered on.
		removeLayoutListener();
		super.onDetachedFromWindow();
		hideKeyboard();
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// While paused the listener stays off; onResume adds it back with a delay.
		if (!paused)
		{
			addLayoutListener();
		}
	}

	private void showKeyboard()
	{
		if (null == context)
		{
			return;
		}
		if (null == inputMethodManager)
		{
			// The input method service is fetched once from the application context and cached in
			// the field.
			inputMethodManager = (InputMethodManager) APP.getAppContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		try
		{
			// showSoftInput returns false when the keyboard could not be shown yet, for example
			// before the edit text has window focus. A single delayed retry follows, and runtime
			// errors from the input method are swallowed.
			if (!inputMethodManager.showSoftInput(editText, 0))
			{
				// 首次显示失败时延迟重试
				editText.postDelayed(new Runnable()
				{

					@Override
					public void run()
					{
						inputMethodManager.showSoftInput(editText, 0);
					}
				}, SHOW_DELAY);
			}

		} catch (RuntimeException e)
		{
		}
	}

	private void hideKeyboard()
	{
		if (null == context)
		{
			return;
		}
		if (null == inputMethodManager)
		{
			inputMethodManager = (InputMethodManager) APP.getAppContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		// Hiding is only requested while the input method is active for some view.
		if (inputMethodManager.isActive())
		{
			inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	private void checkKeyboardHeight()
	{
		// Multi-window sizes are driven by mode, not by the measured keyboard, so measuring is
		// skipped there.
		if (View.VISIBLE != getVisibility() || isInMultiWindowMode())
		{
			return;
		}
		Rect r = new Rect();
		getRootView().getWindowVisibleDisplayFrame(r);

		// dh first holds the visible window height. It then becomes the change since the previous
		// pass: previous minus current, so positive means the window shrank.
		int dh = r.bottom - r.top;
		int hh = getRootView().getHeight();

		// windowHeight is 0 right after any setEditorHeight call. This pass then only records a
		// baseline. The full visible height stands in as the "change", so a keyboard-free window,
		// larger than 80% of the root, is ignored.
		if (0 == windowHeight)
		{
			windowHeight = dh;
			dh = windowHeight;
		} else
		{
			dh = windowHeight - dh;
			windowHeight = r.bottom - r.top;
		}

		// 变化不足根视图1/4或超过80%时忽略
		if (Math.abs(dh) * 4 < hh)
		{
			return;
		}
		if (dh > (hh * 0.8))
		{
			return;
		}
		if (dh > 0) {
			// The keyboard height is recomputed from the root rather than taken from the change.
			// In the example that is 2000 − 1100 = 900, minus a 60 px status bar and a 0
			// navigation bar, giving 840.
			dh = hh - windowHeight;

			int statusBarHeight = 0;
			if (ZyEditorHelper.isLandscape()) {
				// In landscape the status bar is subtracted only when the reader config shows
				// system bars.
				if (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
					statusBarHeight = PluginRely.getStatusBarHeight();
				}
			} else {
				statusBarHeight = PluginRely.getStatusBarHeight();
			}
			if (0 == navigationBarHeight) {
				updateNavigationHeight();
			}
			dh = dh - statusBarHeight - navigationBarHeight;
			// A new height is saved through ZyEditorHelper and the panel is resized to it. The
			// panel is only resized when the value differs, which avoids a layout loop from this
			// listener.
			if (dh != keyboardHeight) {
				keyboardHeight = dh;
				ZyEditorHelper.setKeyboardHeight(keyboardHeight);
				setEditorHeight(getEditorHeight());
			}
			if (MODE_EMOT != currentMode) {
				switchMode(MODE_EMOT);
			}
			// The position passed is the visible height minus the bar plus the status bar, with
			// the keyboard height; this is reported once per show.
			if (!uiShown && null != uiListener) {
				uiListener.show(r.bottom - r.top - controlBar.getHeight() + statusBarHeight,
						keyboardHeight);
				uiShown = true;
			}
		} else {
			// Window grew, so the keyboard closed. Full-screen collapses the panel to 0, the
			// with-edit layout hides entirely, and both happen only when emotView allows
			// collapsing.
			if (emotView.canCollapse()) {
				if (LAYOUT_FULLSCREEN == editorMode) {
					setEditorHeight(0);
				} else {
					setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	private void addLayoutListener()
	{
		// Views get a new ViewTreeObserver when attached. A stale one is dropped, together with
		// any listener registered on it, before the current one is taken.
		if (null == observer || getViewTreeObserver() != observer)
		{
			removeLayoutListener();
			observer = getViewTreeObserver();
		}
		// The null check keeps at most one listener registered. removeLayoutListener clears the
		// field, so after removal the next call registers again.
		if (null == layoutListener)
		{
			layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					checkKeyboardHeight();
				}
			};
			observer.addOnGlobalLayoutListener(layoutListener);
		}
	}

	private void removeLayoutListener()
	{
		if (null != layoutListener)
		{
			if (null != observer && observer.isAlive())
			{
				// API 16 renamed the removal method; older releases only have
				// removeGlobalOnLayoutListener.
				if (Build.VERSION.SDK_INT >= 16)
				{
					observer.removeOnGlobalLayoutListener(layoutListener);
				}
				else
				{
					observer.removeGlobalOnLayoutListener(layoutListener);
				}
			}
			// Cleared even when the observer is no longer alive, so a later addLayoutListener
			// registers a fresh listener.
			layoutListener = null;
		}
	}

	private void checkMultiWindow()
	{
		// The flag can only be raised here from the current ActivityBase. Clearing it is left to
		// onMultiWindowModeChanged.
		if (!inMultiWindow && null != APP.getCurrActivity() &&
				APP.getCurrActivity() instanceof ActivityBase)
		{
			inMultiWindow = ((ActivityBase) APP.getCurrActivity()).isInMultiWindow();
		}
	}

	public boolean isInMultiWindowMode()
	{
		return inMultiWindow;
	}

	/**
	 * 获取新的编辑框高度
	 *
	 * @return
	 */
	private int getEditorHeight()
	{
		// 分屏或全屏横屏时，键盘面板高度为0，表情面板使用默认高度
		if (isInMultiWindowMode() || LAYOUT_FULLSCREEN == editorMode && ZyEditorHelper.isLandscape())
		{
			// In emot mode the keyboard is up and the panel is 0. In keyboard mode the panel takes
			// EmotLayoutConfig.defaultHeight, since no keyboard height applies there.
			return MODE_EMOT == currentMode ?
					0 : EmotLayoutConfig.defaultHeight;
		} else
		{
			return ZyEditorHelper.getKeyboardHeight();
		}
	}

	/**
	 * 获取导航栏高度
	 */
	private void updateNavigationHeight()
	{
		// Reset first, so landscape, multi-window, a non-activity context or an exception all give
		// 0.
		navigationBarHeight = 0;
		if (ZyEditorHelper.isLandscape() || isInMultiWindowMode())
		{
			return;
		}
		if (context instanceof Activity)
		{
			try
			{
				navigationBarHeight = Util.getNavigationBarHeight(getContext());
				if (navigationBarHeight > maxNavigationHeight)
				{
					// A value above maxNavigationHeight (helper height + 1 dip) is treated as no
					// navigation bar.
					navigationBarHeight = 0;
				}
			} catch (Exception e){}
		}
	}

	/**
	 * 设置高度
	 *
	 * @param h 面板高度，-1时只调整控制栏边距
	 */
	private void setEditorHeight(int h)
	{
		// Zeroing windowHeight makes the next checkKeyboardHeight pass re-baseline instead of
		// reading this resize as a keyboard change.
		windowHeight = 0;
		if (-1 == h)
		{
			if (LAYOUT_WITH_EDIT == editorMode)
			{
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) controlBar.getLayoutParams();
				// Only the with-edit layout reacts to -1: the bar is lifted by a 400 dip bottom
				// margin and the panel is left unchanged.
				lp.bottomMargin = Util.dipToPixel2(APP.getAppContext(), 400);
			}
			return;
		}
		// The requested height becomes the current keyboard height, including 0 when the panel
		// collapses.
		keyboardHeight = h;

		// 漫画沉浸模式下为导航栏留出底部间距
		int navigationPadding = 0;
		// The navigation-bar padding is added below the panel only for a cartoon activity with
		// immersive mode on and a known navigation bar height.
		if (0 < navigationBarHeight && null != APP.getCurrActivity()
				&& APP.getCurrActivity() instanceof ActivityCartoon
				&& ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive)
		{
			navigationPadding = navigationBarHeight;
			emotView.setPadding(0,0,0, navigationPadding);
		} else
		{
			if (0 < emotView.getPaddingBottom())
			{
				emotView.setPadding(0,0,0,0);
			}
		}

		h = keyboardHeight + navigationPadding;
		if (emotView.getLayoutParams().height != h)
		{
			emotView.getLayoutParams().height = h;
			// Full-screen sizes this view to bar plus panel. The with-edit layout instead clears
			// any bottom margin left by the -1 case.
			if (LAYOUT_FULLSCREEN == editorMode)
			{
				getLayoutParams().height = controlBar.getLayoutParams().height + h;
			} else
			{
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) controlBar.getLayoutParams();
				if (lp.bottomMargin > 0)
				{
					lp.bottomMargin = 0;
				}
			}
			// A visible panel is refreshed to lay out its content; a collapsed one just requests
			// layout.
			if (h > 0)
			{
				emotView.refresh();
			} else
			{
				requestLayout();
			}
		}
	}

	/**
	 * 触发插入表情
	 */
	public void clickEmot(EmotPackInfo packInfo, EmotInfo emotInfo)
	{
		EditorStats.trackEmotClick(entrance, isIdeaInBook(), emotInfo);
		// The helper decides whether the emoji may be used for this source and entrance. Only then
		// is its save format built and inserted; for entrance 3 inputEmot gets true.
		if (ZyEditorHelper.checkItemClick(packInfo, emotInfo, sourceId, sourceName, entrance))
		{
			ZyEditorHelper.EmotSaveFormat formatInfo = new ZyEditorHelper.EmotSaveFormat();
			formatInfo.emotId = emotInfo.id;
			formatInfo.packId = packInfo.id;
			formatInfo.name = emotInfo.name;
			formatInfo.width = packInfo.show_width;
			formatInfo.height = packInfo.show_height;
			formatInfo.type = packInfo.type;
			formatInfo.strChar = emotInfo.sticker_str;
			editText.inputEmot(formatInfo, 3 == entrance);
		}
	}

	public void delEmot()
	{
		editText.delEmot();
	}

	public void inputBookItem(int bookId, String bookName, String author, String pic)
	{
		BookInsertInfo bookInfo = new BookInsertInfo();
		bookInfo.bookId = bookId;
		bookInfo.bookName = bookName;
		bookInfo.author = author;
		bookInfo.pic = pic;
		editText.inputBookItem(bookInfo);
	}

	public void inputImg(String path, String pageTag)
	{
		editText.inputImg(path, pageTag);
	}

	/**
	 * 传入埋点参数
	 *
	 * @param sourceId
	 * @param sourceName
	 * @param entrance
	 */
	public void initBEvent(String sourceId, String sourceName, int entrance)
	{
		this.sourceId = sourceId;
		this.sourceName = sourceName;
		this.entrance = entrance;
		emotView.initBEvent(sourceId, sourceName, entrance);
	}

	/**
	 * 初始化全屏输入模式
	 * @param entrance	入口
	 * @param hint	外部传入的输入框
	 * @param maxLength	限制长度
	 * @param countView	字数统计
	 * @param interactListener	交互回调
	 * @param showBook	是否显示提交按钮
	 */
	public void initControlBar(int entrance, ZyEditText hint, int maxLength, TextView countView,
							   ZyEditorHelper.IInteractListener interactListener, boolean showBook)
	{
		// editorMode is set first because setVisibility and the height logic read it.
		this.editorMode = LAYOUT_FULLSCREEN;

		this.entrance = entrance;
		this.maxLength = maxLength;
		this.interactListener = interactListener;

		// In this layout the edit text comes from the caller, not from this view's own layout.
		editText = hint;

		controlBar = findViewById(R.id.zyeditor_controlbar_fullscreen);
		controlBar.setVisibility(View.VISIBLE);
		switchButton = (ImageView) findViewById(R.id.zyeditor_iv_switch_fullscreen);
		if (showBook)
		{
			submitView = (TextView) findViewById(R.id.zyeditor_tv_submit_fullscreen);
			findViewById(R.id.zyeditor_stub_submit).setVisibility(View.VISIBLE);
			submitView.setVisibility(View.VISIBLE);
		}

		this.countView = countView;
		this.countView.setText(String.format(getResources().getString(R.string.editor_count_default),
				String.valueOf(maxLength)));
		// Entrance 1 gets image, book and style controls. The image icon starts tinted and
		// imgAuthorized starts false until initAuthInsertImg reports otherwise. Entrance 98 gets
		// only the book control, and other entrances get neither.
		if (1 == entrance)
		{
			insertImgView = (ImageView) findViewById(R.id.zyeditor_iv_insert_img);
			insertImgView.setVisibility(View.VISIBLE);
			insertImgView.setColorFilter(iconTintColor);
			imgAuthorized = false;
			insertBookView = (ImageView) findViewById(R.id.zyeditor_iv_insert_book);
			insertBookView.setVisibility(View.VISIBLE);
			styleView = findViewById(R.id.zyeditor_iv_style);
			styleView.setVisibility(View.VISIBLE);
			boldView = (ImageView) findViewById(R.id.zyeditor_iv_style_bold);
			redView = (ImageView) findViewById(R.id.zyeditor_iv_style_red);

			editText.setZyUIUpdateListener(new ZyEditText.UIUpdateListener()
			{
				@Override
				public void onBoldUpdate(boolean enable)
				{
					updateBoldState(enable);
				}

				@Override
				public void onRedUpdate(boolean enable)
				{
					updateRedState(enable);
				}

				@Override
				public void onBookUpdate(boolean enable)
				{
					updateInsertBookTint(enable);
				}

				@Override
				public void onImgUpdate(boolean enable)
				{
					updateInsertImgTint(enable);
				}
			});
			// Called once so the edit text reports the cursor's current style and limits through
			// the listener just set.
			editText.updateCursor(false);
		} else if (98 == entrance)
		{
			insertBookView = (ImageView) findViewById(R.id.zyeditor_iv_insert_book);
			insertBookView.setVisibility(View.VISIBLE);

			editText.setZyUIUpdateListener(new ZyEditText.UIUpdateListener()
			{
				@Override
				public void onBoldUpdate(boolean enable)
				{

				}

				@Override
				public void onRedUpdate(boolean enable)
				{

				}

				@Override
				public void onBookUpdate(boolean enable)
				{
					updateInsertBookTint(enable);
				}

				@Override
				public void onImgUpdate(boolean enable)
				{

				}
			});

		}
		bindListeners();
	}

	// 插图权限，单独初始化
	public void initAuthInsertImg(boolean auth, String msg)
	{
		// Only meaningful for entrance 1, the only case that binds insertImgView.
		if (null == insertImgView)
		{
			return;
		}
		imgAuthorized = auth;
		if (imgAuthorized)
		{
			insertImgView.clearColorFilter();
		} else if (!StringUtils.isEmpty(msg))
		{
			// A denial with a message keeps the icon tinted and stores the text for checkImgLimit
			// to show.
			imgAuthMessage = msg;
		} else
		{
			onAuthRequired();
		}
	}

	/**
	 * 初始化带输入框的编辑框
	 * @param entrance	入口
	 * @param maxLength 限定长度
	 * @param interactListener 交互回调
	 */
	public void initControlBar(int entrance, int maxLength, ZyEditorHelper.IInteractListener interactListener)
	{
		this.editorMode = LAYOUT_WITH_EDIT;

		this.entrance = entrance;
		this.maxLength = maxLength;
		this.interactListener = interactListener;

		controlBar = findViewById(R.id.zyeditor_controlbar_withedit);
		adjustStub = findViewById(R.id.zyeditor_stubview_adjust);
		controlBar.setVisibility(View.VISIBLE);
		adjustStub.setVisibility(View.VISIBLE);

		editText = (ZyEditText) findViewById(R.id.zyeditor_et_input);
		editText.disableKeyEventEnter();
		switchButton = (ImageView) findViewById(R.id.zyeditor_iv_switch_withedit);
		submitView = (TextView) findViewById(R.id.zyeditor_tv_submit_withedit);
		// Entrance 3 uses its own submit text and binds no counter, so the text watcher skips
		// count updates there.
		if (3 != this.entrance)
		{
			countView = (TextView) findViewById(R.id.zyeditor_tv_count_withedit);
			submitView.setText(getResources().getString(R.string.editor_submit));
		} else
		{
			submitView.setText(getResources().getString(R.string.editor_danmu_submit));
		}

		bindListeners();
	}

	/**
	 * 初始化非全屏编辑框，可自定义提交文案和超长提示
	 *
	 * @param entrance
	 * @param maxLength
	 * @param showSwitch
	 * @param content
	 * @param content2
	 * @param interactListener
	 */
	@VersionCode(750)
	public void initControlBarNotFullScreen(int entrance, int maxLength, boolean showSwitch,
											String content, String content2,
											ZyEditorHelper.IInteractListener interactListener)
	{
		// Only entrance 99 uses the custom texts; every other entrance falls back to the plain
		// with-edit setup.
		if (99 != entrance)
		{
			initControlBar(entrance, maxLength, interactListener);
			return;
		}
		this.editorMode = LAYOUT_WITH_EDIT;

		this.entrance = entrance;
		this.maxLength = maxLength;
		this.interactListener = interactListener;

		controlBar = findViewById(R.id.zyeditor_controlbar_withedit);
		adjustStub = findViewById(R.id.zyeditor_stubview_adjust);
		controlBar.setVisibility(View.VISIBLE);
		adjustStub.setVisibility(View.VISIBLE);

		editText = (ZyEditText) findViewById(R.id.zyeditor_et_input);
		editText.disableKeyEventEnter();
		switchButton = (ImageView) findViewById(R.id.zyeditor_iv_switch_withedit);
		if (!showSwitch)
		{
			switchButton.setVisibility(View.GONE);
			// With the switch hidden, the right padding is set equal to the left padding.
			editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop(),
					editText.getPaddingLeft(), editText.getPaddingBottom());
		}

		submitView = (TextView) findViewById(R.id.zyeditor_tv_submit_withedit);
		if (StringUtils.isEmpty(content))
		{
			submitView.setText(getResources().getString(R.string.editor_submit));
		} else
		{
			submitView.setText(content);
		}
		// A custom over-length hint replaces the counter, and bindListeners then applies it
		// through setMaxLength. maxLengthHint must therefore be set before bindListeners runs.
		if (StringUtils.isEmpty(content2))
		{
			countView = (TextView) findViewById(R.id.zyeditor_tv_count_withedit);
		} else
		{
			maxLengthHint = content2;
		}

		bindListeners();
	}

	/**
	 * 获取输入框
	 * @return
	 */
	@VersionCode(750)
	public ZyEditText getViewEditText()
	{
		return editText;
	}

	/**
	 * 获取编辑框高度
	 * @return 不可见，高度为0
	 */
	@VersionCode(790)
	public int getControlBarHeight()
	{
		if (null != controlBar)
		{
			return controlBar.getHeight();
		}
		return 0;
	}

	public boolean isModeFullScreen()
	{
		return LAYOUT_FULLSCREEN == editorMode;
	}

	/**
	 * 标识变动时清空输入框并更新hint
	 * @param oldHint	用于比较的标识
	 * @param hint	新的hint
	 */
	public void updateEditTextHint(String oldHint, String hint)
	{
		if (null == editText)
		{
			return;
		}
		// The text is cleared and the hint replaced only when the key differs from the last one. A
		// null on either side always counts as a change.
		if (null == lastHint || null == oldHint || !oldHint.equals(lastHint))
		{
			lastHint = oldHint;
			editText.setText("");
			editText.setHint(hint);
		}
	}

	/**
	 * 设置编辑框显示隐藏回调
	 * @param uiListener
	 */
	public void setUIListener(ZyEditorHelper.IUIListener uiListener)
	{
		this.uiListener = uiListener;
	}


	@VersionCode(742)
	public void setInteractListener(ZyEditorHelper.IInteractListener interactListener)
	{
		this.interactListener = interactListener;
	}

	/**
	 * 绑定页面及回调监听
	 */
	private void bindListeners()
	{
		// switchButton is non-null only after one of the initControlBar methods; every caller runs
		// one of them first.
		switchButton.setOnClickListener(this);

		if (null != submitView)
		{
			submitView.setOnClickListener(this);
			// Submit starts disabled; the text watcher enables it once the text has non-whitespace
			// content.
			submitView.setEnabled(false);
		}
		if (null != adjustStub)
		{
			adjustStub.setOnClickListener(this);
		}
		if (null != insertImgView)
		{
			insertImgView.setOnClickListener(this);
		}
		if (null != insertBookView)
		{
			insertBookView.setOnClickListener(this);
		}
		if (null != styleView)
		{
			styleView.setOnClickListener(this);
		}
		if (null != boldView)
		{
			boldView.setOnClickListener(this);
		}
		if (null != redView)
		{
			redView.setOnClickListener(this);
		}

		emotView.setEntrance(this.entrance);

		if (3 == entrance) {
			editText.setMaxLength(maxLength, getResources().getString(R.string.editor_danmu_input_limits));
		} else if (99 == entrance
				&& !StringUtils.isEmpty(maxLengthHint)) {
			// 设置超长自定义提示
			editText.setMaxLength(maxLength, maxLengthHint);
		}

		editText.setOnClickListener(this);
		// 长按时恢复键盘
		editText.setZyOnLongClickListener(new ZyEditText.ZyLongClickListener()
		{
			@Override
			public boolean onZyLongClick(View view)
			{
				restoreKeyboard();
				return false;
			}
		});
		editText.setOnKeyListener(new OnKeyListener()
		{
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event)
			{
				// Back in keyboard mode with the emoji panel open closes the panel instead of the
				// page. Full-screen collapses it to 0 and with-edit hides the view.
				if (KeyEvent.ACTION_DOWN == event.getAction() && KeyEvent.KEYCODE_BACK == keyCode
						&& MODE_KEYBOARD == currentMode
						&& 0 < emotView.getLayoutParams().height)
				{
					// 返回键收起表情面板
					if (isModeFullScreen())
					{
						setEditorHeight(0);
						// The mode and icon are set by hand rather than through
						// switchMode(MODE_EMOT), which would raise the keyboard. restoreKeyboard
						// brings it back on the next tap.
						currentMode = MODE_EMOT;
						switchButton.setImageResource(LAYOUT_FULLSCREEN == editorMode ?
								R.drawable.zyeditor_switch_emot_fullscreen : R.drawable.zyeditor_switch_emot);
						emotView.onSwitchToKeyboard();
					} else
					{
						setVisibility(View.INVISIBLE);
					}
					return true;
				} else
				{
					return false;
				}
			}
		});
		editText.setZyTextWatcher(new ZyEditText.ZyTextWatcher()
		{
			@Override
			public void afterTextChanged(Editable gs)
			{
				if (null != submitView)
				{
					if (gs.toString().trim().length() == 0)
					{
						submitView.setEnabled(false);
					} else
					{
						submitView.setEnabled(true);
					}
				}

				if (null != countView)
				{
					int len = editText.getLengthFormated();
					if (LAYOUT_FULLSCREEN == editorMode)
					{
						// Full-screen shows used/limit, e.g. "135/140", turning to the over colour
						// past the limit.
						String count = len + "/" + maxLength;
						countView.setText(count);
						if (len > maxLength)
						{
							countView.setTextColor(countOverColor);
						} else
						{
							countView.setTextColor(countNormalColor);
						}
					} else
					{
						// With-edit shows the remainder only when it is under 11. Example with
						// limit 140: 135 used shows "5", 150 shows "-10" in the over colour, and
						// 300 (−160) shows "-99+".
						int textTip = maxLength - len;
						if (textTip < 11 && textTip >= 0)
						{
							countView.setVisibility(View.VISIBLE);
							countView.setText(String.valueOf(textTip));
							countView.setTextColor(countNormalColor);
						} else if (textTip < 0)
						{
							countView.setVisibility(View.VISIBLE);
							countView.setText(textTip >= - 99 ? String.valueOf(textTip) : "-99+");
							countView.setTextColor(countOverColor);
						} else
						{
							countView.setVisibility(View.GONE);
						}
						// 文本框高度撑开
						if (View.VISIBLE == countView.getVisibility()
								&& (0 == countView.getHeight()
								|| editText.getHeight() < countView.getHeight() + switchButton.getHeight()))
						{
							post(new Runnable()
							{
								@Override
								public void run()
								{
									int h =  countView.getHeight() + switchButton.getHeight();
									if (editText.getHeight() < h)
									{
										editText.setMinHeight(h);
									}
								}
							});
						}
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3)
			{
			}

			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3)
			{
			}
		});
	}

	/**
	 * 隐藏
	 */
	public void disapear()
	{
		// Hidden first so the keyboard and uiListener are handled by setVisibility, then the text
		// is cleared.
		setVisibility(View.INVISIBLE);
		editText.clearFocus();
		editText.setText("");
	}

	/**
	 * 提交成功后删除缓存
	 */
	public void submitSuccess()
	{
		editText.deleteCache(entrance);
	}

	/**
	 * 显示样式按钮
	 */
	private void expandStyleButtons()
	{
		EditorStats.trackStyleClick();
		styleView.setVisibility(View.GONE);
		boldView.setVisibility(View.VISIBLE);
		redView.setVisibility(View.VISIBLE);
		updateBoldState(editText.isCurCursorBold());
		updateRedState(editText.isCurCursorRed());
		// Bold slides in from 7 dip and red from 14 dip to the left, both fading in over 400 ms.
		int boldOffset = Util.dipToPixel2(7);
		int redOffset = Util.dipToPixel2(14);
		ObjectAnimator boldAlpha = ObjectAnimator.ofFloat(boldView, "alpha", 0.0f, 1.0f);
		ObjectAnimator boldSlide = ObjectAnimator.ofFloat(boldView, "translationX", - boldOffset, 0.0f);
		ObjectAnimator redAlpha = ObjectAnimator.ofFloat(redView, "alpha", 0.0f, 1.0f);
		ObjectAnimator redSlide = ObjectAnimator.ofFloat(redView, "translationX", - redOffset, 0.0f);
		AnimatorSet set = new AnimatorSet();
		set.setDuration(400);
		set.setInterpolator(new DecelerateInterpolator());
		set.play(boldAlpha).with(boldSlide).with(redAlpha).with(redSlide);
		set.start();
	}

	/**
	 * 插入book
	 *
	 * @param show true置灰，false正常状态
	 */
	private void updateInsertBookTint(boolean show)
	{
		if (View.VISIBLE == insertBookView.getVisibility())
		{
			// A null tag counts as false. The tint changes only when the requested state differs,
			// and the tag stores whether the icon is greyed.
			if ((null != insertBookView.getTag() && ((Boolean) insertBookView.getTag())) != show)
			{
				if (show)
				{
					insertBookView.setColorFilter(iconTintColor);
				} else
				{
					insertBookView.clearColorFilter();
				}
				insertBookView.setTag(show);
			}
		}
	}

	/**
	 * 插入img
	 *
	 * @param show true置灰，false正常状态
	 */
	private void updateInsertImgTint(boolean show)
	{
		// Until the image permission is granted the icon keeps its tint no matter what the edit
		// text reports.
		if (View.VISIBLE == insertImgView.getVisibility() && imgAuthorized)
		{
			if ((null != insertImgView.getTag() && ((Boolean) insertImgView.getTag())) != show)
			{
				if (show)
				{
					insertImgView.setColorFilter(iconTintColor);
				} else
				{
					insertImgView.clearColorFilter();
				}
				insertImgView.setTag(show);
			}
		}
	}

	private void updateBoldState(boolean select)
	{
		if (View.VISIBLE == boldView.getVisibility())
		{
			// A null tag always updates, so the first call sets the icon and background even for
			// false.
			if (null == boldView.getTag() || ((Boolean) boldView.getTag()) != select)
			{
				boldView.setImageResource(select ? R.drawable.zyeditor_style_bold_selected : R.drawable.zyeditor_style_bold);
				boldView.setBackgroundResource(select ? R.drawable.shape_zyeditor_controlbar_btn_selected
						: R.drawable.select_zyeditor_controlbar_btn);
				boldView.setTag(select);
			}
		}
	}

	private void updateRedState(boolean select)
	{
		if (View.VISIBLE == redView.getVisibility())
		{
			if (null == redView.getTag() || ((Boolean) redView.getTag()) != select)
			{
				redView.setImageResource(select ? R.drawable.zyeditor_style_red_selected : R.drawable.zyeditor_style_red);
				redView.setBackgroundResource(select ? R.drawable.shape_zyeditor_controlbar_btn_selected
						: R.drawable.select_zyeditor_controlbar_btn);
				redView.setTag(select);
			}
		}
	}

	/**
	 * 切换Bold样式
	 */
	private void toggleBold()
	{
		EditorStats.trackBoldClick();
		// The tag set by updateBoldState is the source of truth for whether bold is on.
		if (null != boldView.getTag() && ((Boolean) boldView.getTag()))
		{
			editText.clearStyleBold();
			updateBoldState(false);
		} else
		{
			editText.setStyleBold();
			updateBoldState(true);
		}
	}

	/**
	 * 切换红色样式
	 */
	private void toggleRed()
	{
		EditorStats.trackRedClick();
		if (null != redView.getTag() && ((Boolean) redView.getTag()))
		{
			editText.clearStyleColorRed();
			updateRedState(false);
		} else
		{
			editText.setStyleColorRed();
			updateRedState(true);
		}
	}

	/**
	 * 检查插入书籍数目限制
	 */
	private boolean checkBookLimit()
	{
		EditorStats.trackInsertBookClick();

		// A greyed book icon (tag true) means the edit text has reached its limit; the toast
		// states that limit as 3.
		if (null == insertBookView.getTag() || !((Boolean) insertBookView.getTag()))
		{
			return true;
		}
		APP.showToast(String.format(getResources()
				.getString(R.string.editor_insert_book_limits), String.valueOf(3)));
		return false;
	}

	/**
	 * 检查插入图片权限及数目限制
	 */
	private boolean checkImgLimit()
	{
		EditorStats.trackInsertImgClick();

		// Four cases: denied with a message shows that message; denied without one re-requests
		// permission only when the network check passes; granted and not greyed allows insertion;
		// granted but greyed reports the limit of 9.
		if (!imgAuthorized && !StringUtils.isEmpty(imgAuthMessage))
		{
			APP.showToast(imgAuthMessage);
		} else if (!imgAuthorized)
		{
			if (ZyEditorHelper.checkNet())
			{
				APP.showToast(R.string.editor_insertimg_auth_request);
				// 重新检测权限
				onAuthRequired();
			}
		} else if (null == insertImgView.getTag() || !((Boolean) insertImgView.getTag()))
		{
			return true;
		} else
		{
			APP.showToast(String.format(getResources()
					.getString(R.string.editor_insert_img_limits), String.valueOf(9)));
		}
		return false;
	}

	/**
	 * 点击发表，判断网络&输入字数等
	 */
	public boolean checkSubmit()
	{
		EditorStats.trackSubmitClick(entrance, isIdeaInBook());
		// The network is checked only when isIdeaInBook is false.
		if (!isIdeaInBook() && !ZyEditorHelper.checkNet())
		{
			return false;
		}
		if (editText.getLengthFormated() > maxLength)
		{
			APP.showToast(String.format(getResources()
					.getString(R.string.editor_input_limits), String.valueOf(maxLength)));
			return false;
		}
		// For entrance 1 every inserted image must be valid before submitting.
		if (1 == entrance && !editText.checkImgSpanValid())
		{
			APP.showToast(R.string.editor_submit_imgfail);
			return false;
		}
		return true;
	}

	private void restoreKeyboard()
	{
		// 键盘隐藏时拉起
		if (MODE_EMOT == currentMode && null != emotView.getLayoutParams()
				&& 0 == emotView.getLayoutParams().height)
		{
			setEditorHeight(getEditorHeight());
			showKeyboard();
		}
	}

	private void onAuthRequired()
	{
	}
}
