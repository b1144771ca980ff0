/*
 * Shows a bottom dialog of share-card templates for a reading excerpt or idea, or skips straight
 * to the share sheet for a book review, and builds the share request from a freshly rendered card.
 * The constructor runs initViews, which reads the argument Bundle into fields, wires the buttons
 * and pager, and creates the template pages (four for ideas, one for reviews). getPages fills
 * every page and starts loadCover, whose download callback later sets the cover and the blurred
 * backdrop through updateCover. For a note-type idea, show first posts the note text to a check
 * endpoint. When the check comes back, onNoteChecked puts the text on the cards and calls show
 * again. A single QR bitmap and the note-check flags are shared state read by several of these
 * paths.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.vellelor.iReader.dj.zhdu.R;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.BlurCallback;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.SharePageView;
import com.torbedor.iReader.View.box.NightShadowImageView;
import com.torbedor.iReader.account.AccountIdeaSync;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.BitmapHelper;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.QrCodeEncoder;
import com.torbedor.iReader.tools.StringUtils;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DashTextView;
import com.torbedor.iReader.ui.view.MultiShapeView;
import com.torbedor.iReader.ui.view.StarView;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.widget.ImageBlur;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class UIShareCard extends Dialog implements ShareTabView.ShareTabListener
{

	// ================================================= Fields =================================================
	public static final String TITLE_KEY = "Title";
	public static final String BOOK_NAME_KEY = "BookName";
	public static final String BOOK_ID_KEY = "BookId";
	public static final String DIGEST_KEY = "Digest"; // 摘记内容
	public static final String IDEA_KEY = "Idea"; // 想法内容
	public static final String IDEA_TYPE_KEY = "IdeaType";
	public static final String AUTHOR_KEY = "Author"; // 作者名
	public static final String BOOK_URL_KEY = "BookUrl"; // 书的地址
	public static final String IMAGE_URL_KEY = "ImageUrl"; // 书的封面网络地址
	public static final String IMAGE_PATH_KEY = "ImagePath"; // 图书的封面本地Cache地址
	public static final String VOTE_NUM_KEY = "VoteNum"; // 点评星级
	public static final String CHAPTER_ID_KEY = "ChapterId"; // 章节id
	private static final int DEFAULT_FLAG = 1;

	public enum ShareContentType {
		SHARE_TYPE_IDEA, // 想法分享
		SHARE_TYPE_COMMENT // 点评分享
	}

	private Activity activity; // 当前context
	private FrameLayout rootLayout; // 根布局
	private LinearLayout buttonLayout;
	private ViewPager viewPager; // viewpager
	private SharePageView sharePage; // 分享大图模板
	private TextView cancelButton, confirmButton; // 取消分享按钮,分享按钮
	private ShareTabView tabView; // 模板tab
	private ShareAdapter pagerAdapter; // adapter
	private List<View> pages; // 分享模板页面
	/**
	 * Filled by loadArguments from the Bundle. For idea shares ideaText starts empty and only gets
	 * the note text after the note check passes.
	 */
	private String bookId, ideaText, imagePath, digest, bookname, imageUrl, author, shareImageUrl;
	private int windowAnimation, windowGravity, pageType, ideaType;
	/**
	 * Built once by createQrCode and then reused for every page and for the share card.
	 */
	private Bitmap qrBitmap;
	private ShareTabView.ShareTabListener shareListener;
	private Bundle arguments; // 参数收集
	private ShareContentType contentType; // 分享内容类型：想法分享，评论分享
	private CharSequence ideaSpanned;
	private boolean nightMode;
	/**
	 * Set false by updateCover when no cached cover bitmap exists and the default cover is shown
	 * instead.
	 */
	private boolean coverLoaded = true;// 图片加载成功
	/**
	 * True only when an idea share carries ideaType 2, which routes show() through the note check.
	 */
	private boolean isIdeaNote = false;
	/** 是否正在请求笔记校验的接口 */
	private boolean noteChecking = false;
	/** 是否请求过了笔记校验的接口 */
	private boolean noteCheckRequested = false;
	/**
	 * Holds the note text while the check runs. It is copied into ideaText only when the server
	 * returns 1.
	 */
	private String noteText;

	// ================================================= Methods =================================================

	public UIShareCard(Activity activity, int pageType, ShareTabView.ShareTabListener listener, Bundle args, ShareContentType contentType) {
		// The fields must be assigned before initViews, because initViews and the methods it calls
		// read contentType, arguments and activity.
		super(activity, R.style.DialogYesDimEnabled);
		this.activity = activity;
		this.windowAnimation = R.style.Animation_menuAnim;
		this.windowGravity = Gravity.BOTTOM;
		this.pageType = pageType;
		this.shareListener = listener;
		this.arguments = args;
		this.contentType = contentType;

		initViews(activity);
	}

	/***
	 * 构建参数Bundle
	 * 
	 * @param chapterId 章节id
	 */
	public static Bundle buildArguments(String title, String bookName, String bookId, String chapterId, String idea, String digest, String author, String bookUrl, String imageUrl, String imagePath, int voteNum, int ideaType) {
		Bundle bundle = new Bundle();
		// Null or empty strings are stored as "" so readers can skip null checks. chapterId is the
		// one value stored exactly as passed.
		bundle.putString(UIShareCard.TITLE_KEY, StringUtils.isEmpty(title) ? "" : title);
		bundle.putString(UIShareCard.BOOK_NAME_KEY, StringUtils.isEmpty(bookName) ? "" : bookName);
		bundle.putString(UIShareCard.BOOK_ID_KEY, StringUtils.isEmpty(bookId) ? "" : bookId);
		bundle.putString(UIShareCard.CHAPTER_ID_KEY, chapterId);
		bundle.putString(UIShareCard.IDEA_KEY, StringUtils.isEmpty(idea) ? "" : idea);
		bundle.putString(UIShareCard.DIGEST_KEY, StringUtils.isEmpty(digest) ? "" : digest);
		bundle.putString(UIShareCard.AUTHOR_KEY, StringUtils.isEmpty(author) ? "" : author);
		bundle.putString(UIShareCard.BOOK_URL_KEY, StringUtils.isEmpty(bookUrl) ? "" : bookUrl);
		bundle.putString(UIShareCard.IMAGE_URL_KEY, StringUtils.isEmpty(imageUrl) ? "" : imageUrl);
		bundle.putString(UIShareCard.IMAGE_PATH_KEY, StringUtils.isEmpty(imagePath) ? "" : imagePath);
		bundle.putInt(UIShareCard.VOTE_NUM_KEY, voteNum);
		bundle.putInt(UIShareCard.IDEA_TYPE_KEY, ideaType);
		return bundle;
	}

	private void initViews(Context context) {
		// 布局
		LayoutInflater lift = LayoutInflater.from(activity);
		FrameLayout layout = (FrameLayout) lift.inflate(R.layout.share_card, null);
		setContentView(layout);
		rootLayout = layout;
		// button
		buttonLayout = (LinearLayout) layout.findViewById(R.id.share_btn_layout);
		tabView = (ShareTabView) layout.findViewById(R.id.share_book_tabhost);
		// 取消button
		cancelButton = (TextView) layout.findViewById(R.id.tv_cancel);
		// 分享button
		confirmButton = (TextView) layout.findViewById(R.id.tv_share);
		viewPager = (ViewPager) layout.findViewById(R.id.share_book_viewpager);
		// 预加载
		viewPager.setOffscreenPageLimit(4);
		// 获取夜间模式
		nightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
		// In night mode the shadow view is hidden.
		layout.findViewById(R.id.view_shadow).setVisibility(nightMode ? View.GONE : View.VISIBLE);
		if (contentType == null) {// 沒有设置内容类型默认为想法
			contentType = ShareContentType.SHARE_TYPE_IDEA;
		} else if (contentType == ShareContentType.SHARE_TYPE_COMMENT) {
			// Review shares never display this dialog; show() hands the single page to UIShare
			// instead, so the root layout stays hidden.
			rootLayout.setVisibility(View.GONE);
		}
		// Arguments must be loaded before getPages, because fillPage reads ideaText, digest,
		// bookname and author from the fields.
		loadArguments();
		bindListeners();
		pagerAdapter = new ShareAdapter(getPages());
		viewPager.setAdapter(pagerAdapter);
	}

	/**
	 * bind listeners of tab & ok & cancel button;
	 */
	private void bindListeners() {
		// tab switch
		tabView.setOnTabClickListener(this);
		// cancel button
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EventMapData data = new EventMapData();
				data.page_type = "reading";
				data.page_name = bookname;
				data.page_key = bookId;
				data.cli_res_type = "cancel_share";
				data.block_type = "window";
				data.block_name = "划线主题弹窗";
				Util.clickEvent(data);

                // Cancelling also recycles the shared Share instance after the dialog closes.
                dismiss();
                Share.getInstance().recycle();
			}
		});
		// confirm button
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EventMapData data = new EventMapData();
				data.page_type = "reading";
				data.page_name = bookname;
				data.page_key = bookId;
				data.cli_res_type = "card_share";
				data.block_type = "window";
				data.block_name = "划线主题弹窗";
				Util.clickEvent(data);
				// While the note check is in flight, sharing is blocked, because ideaText may
				// still change when the result arrives.
				if (noteChecking) {
					APP.showToast(R.string.share_note_is_checking);
					return;
				}

				UIShare share = new UIShare(activity);
				// The request is built at click time, so it reflects the template currently shown
				// in the pager.
				share.setShareData(null, buildShareRequest());
				share.show();
				share.setOnShareListener(new UIShare.OnShareListener() {
					@Override
					public void onShareSelected(int position) {
						EventMapData data = new EventMapData();
						data.page_type = "reading";
						data.page_name = bookname;
						data.page_key = bookId;
						data.cli_res_type = "share";
						data.block_type = "window";
						data.block_name = "分享弹窗";
						ArrayMap<String, String> ext = new ArrayMap<String, String>();
						ext.put("share_type", ShareUtil.getShareType(position));
						data.ext = ext;
						Util.clickEvent(data);
						// The card dialog closes only once a share target is picked. If the share
						// sheet is cancelled, the card stays open.
						dismiss();
					}

					@Override
					public void onShareCancelled() {
						EventMapData data = new EventMapData();
						data.page_type = "reading";
						data.page_name = bookname;
						data.page_key = bookId;
						data.cli_res_type = "cancel_share";
						data.block_type = "window";
						data.block_name = "分享弹窗";
						Util.clickEvent(data);
					}
				});
				ArrayMap<String, String> map = new ArrayMap<String, String>();
				String curChapterId = arguments.getString(CHAPTER_ID_KEY);
				map.put("bid", TextUtils.isEmpty(bookId) ? "" : bookId);
				map.put("cid", TextUtils.isEmpty(curChapterId) ? "" : curChapterId);
				// Reviews report "pic". Otherwise the type depends on whether ideaText is
				// non-empty, which for notes means the check passed.
				if (contentType != null && contentType == ShareContentType.SHARE_TYPE_COMMENT) {// 点评
					map.put("type", "pic");
				} else {
					map.put("type", TextUtils.isEmpty(ideaText) ? "shuzhai" : "xiangfa");
				}
				// The template id is the pager position, from 0 to 3 for ideas.
				map.put("tpl_id", String.valueOf(viewPager.getCurrentItem()));
				BEvent.event("cpl_share", map);
			}
		});
		// tab click switch
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageSelected(int position) {
				EventMapData data = new EventMapData();
				data.page_type = "reading";
				data.page_name = bookname;
				data.page_key = bookId;
				data.cli_res_type = "line_theme";
				data.cli_res_id = String.valueOf(position);
				data.cli_res_name = "style-" + position;
				Util.clickEvent(data);
				// Keeps the tab strip in step when the user swipes between templates.
				tabView.selectTab(position);
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private void loadArguments() {
		bookId = arguments.getString(BOOK_ID_KEY);
		ideaText = arguments.getString(IDEA_KEY);
		imagePath = arguments.getString(IMAGE_PATH_KEY);
		digest = arguments.getString(DIGEST_KEY);
		bookname = arguments.getString(BOOK_NAME_KEY);
		imageUrl = arguments.getString(IMAGE_URL_KEY);
		author = arguments.getString(AUTHOR_KEY);
		ideaType = arguments.getInt(IDEA_TYPE_KEY);

		if (ShareContentType.SHARE_TYPE_IDEA == contentType) {

			// ideaType 2 marks a note. Its text is held back in noteText until the server check in
			// show() approves it.
			if (2 == ideaType) {
				noteText = ideaText;
				isIdeaNote = true;
			}

			// Every idea share starts with an empty idea area. Non-note ideas therefore render as
			// excerpts only.
			ideaText = "";
		} else if (ShareContentType.SHARE_TYPE_COMMENT == contentType) {
			if (!StringUtils.isEmpty(ideaText)) {
				// Review text is HTML, so it is parsed once here; showIdea prefers the parsed
				// form.
				ideaSpanned = ZyEditorHelper.fromHtml(ideaText);
			}

		}
	}

	public MessageReqNote buildShareRequest() {
		// Each call renders a new off-screen card, so the shared image never comes from a
		// night-mode page.
		sharePage = new SharePageView(getContext());
		int index = 0;
		if (contentType == ShareContentType.SHARE_TYPE_COMMENT) {
			// Reviews always use template 2, the blurred-cover layout; ideas use the template
			// currently in the pager.
			index = 2;
		} else {
			index = viewPager.getCurrentItem();
		}
		sharePage.initPage(true, contentType == ShareContentType.SHARE_TYPE_COMMENT, false, index);
		int DefaultIdx = index;

		fillPage(sharePage, false, DefaultIdx); // 填充模板
		// justShareImage=true updates only the share card, not the pager pages, when the posted
		// runnable runs.
		updateCover(false, true);
		MessageReqNote req = ShareUtil.getReqFromBundle(sharePage, arguments);
		// Stored so that a later cover download can re-render the share card and overwrite this
		// image file.
		shareImageUrl = req.mImageURL;
		return req;
	}

	public void show() {
	    // Review shares bypass this dialog entirely and open UIShare with the single prepared
	    // page. Without pages there is nothing to show.
	    if( contentType == ShareContentType.SHARE_TYPE_COMMENT ) {
	        if( pages == null || pages.size() < 1 ) {
	            return;
            }
            UIShare share = new UIShare(activity);
            share.setShareData(pages.get(0), buildShareRequest());
            share.show();
            return;
        }

		if (!isShowing()) {
			// The window is made full screen and anchored at the bottom before the dialog first
			// appears.
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.height = WindowManager.LayoutParams.MATCH_PARENT;
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.gravity = windowGravity;
			getWindow().setAttributes(params);
			if (windowAnimation != 0) {
				getWindow().setWindowAnimations(windowAnimation);
			}

			if (ShareContentType.SHARE_TYPE_IDEA == contentType) {
				// The delay lets the pages lay out, so the guide below can read view bounds. The
				// runnable aborts if the dialog has already closed.
				viewPager.postDelayed(new Runnable() {
					public void run() {
						if (!isShowing()) {
							return;
						}

						// The guide overlay is shown only once per install, tracked by the
						// "guideNew13" flag.
						if (!SPHelperTemp.getInstance().getBoolean("guideNew13", false)) {
							final FrameLayout frameLayout = new FrameLayout(activity);
							NightShadowImageView effectView = new NightShadowImageView(activity);
							effectView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							effectView.setImageResource(R.drawable.guide_idea_share_center);

							frameLayout.setOnTouchListener(new View.OnTouchListener() {
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									if (frameLayout.getParent() != null) {
										BookSHUtil.removeFromParent(frameLayout);
									}
									// Returning false lets the first touch that dismisses the
									// guide still reach the views underneath.
									return false;
								}
							});

							FrameLayout.LayoutParams itemLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, Util.dipToPixel2(APP.getAppContext(), 64));
							View viewdd = pages.get(viewPager.getCurrentItem()).findViewById(R.id.share_book_scroll_layout);

							int tab_top = 0;
							int scrollHeight = 0;
							// If less than 10dp is left between the scroll area and the buttons,
							// the guide is centered. Otherwise it is centered on the scroll area.
							// For example, with a pager top of 100, a scroll top of 20, a scroll
							// height of 400 and a guide height of 128, topMargin = 100 + 20 + 200
							// - 64 = 256.
							if (buttonLayout.getTop() - viewPager.getTop() - viewdd.getBottom() < Util.dipToPixel2(APP.getAppContext(), 10)) {
								itemLayoutParams.gravity = Gravity.CENTER;
							} else {
								// 居中显示
								tab_top = viewdd.getTop();
								scrollHeight = viewdd.getHeight();
								itemLayoutParams.topMargin = viewPager.getTop() + tab_top + scrollHeight / 2 - itemLayoutParams.height / 2;
								itemLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
							}
							frameLayout.addView(effectView, itemLayoutParams);
							rootLayout.addView(frameLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
							SPHelperTemp.getInstance().setBoolean("guideNew13", true);
						}

						// 想法
						if (isShowing() && !isIdeaNote) {

							// Non-note ideas get the privacy toast once, tracked by the
							// "privateNoe" flag.
							if (!SPHelperTemp.getInstance().getBoolean("privateNoe", false)) {
								APP.showToast(R.string.share_note_private);
								SPHelperTemp.getInstance().setBoolean("privateNoe", true);
							}

						}

					}
				}, 250);
			}


		}

		// Cancelling or dismissing over the TXT reader closes the navigation bar again.
		setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (activity != null && activity instanceof Activity_BookBrowser_TXT) {
					SystemBarUtil.closeNavigationBar(activity);
				}
			}
		});
		
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (activity != null && activity instanceof Activity_BookBrowser_TXT) {
					SystemBarUtil.closeNavigationBar(activity);
				}
			}
		});


		// The first show of a note starts the check and returns without showing. onNoteChecked
		// calls show() again once noteCheckRequested is true, so the second pass falls through to
		// super.show().
		if (isIdeaNote && !TextUtils.isEmpty(noteText)) {
			if (!noteCheckRequested) {
				APP.showProgressDialog("");
				checkNote();
				return;
			} else {
				APP.hideProgressDialog();
			}
		}

		// Clears any progress dialog from a previous check before the dialog appears.
		APP.hideProgressDialog();
		super.show();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Forwards dialog input to the host activity, so the activity sees touches, keys and
		// trackball events made inside the dialog.
		notifyUserInteraction();
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		notifyUserInteraction();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		notifyUserInteraction();
		return super.dispatchTrackballEvent(ev);
	}

	// ============================ shutdown ============================
	private void notifyUserInteraction() {
		activity.onUserInteraction();
	}

	@Override
	public void onTabSelected(int index) {
		// Steps the pager one page at a time toward the tapped tab. For example, from page 1, tab
		// 3 gives delta 2 and direction +1, so the pager moves to 2 and then 3. Tapping the
		// current tab gives delta 0, and nothing moves.
		int delta = index - viewPager.getCurrentItem() % 4;
		int direction = 0;
		if (delta > 0) {
			direction = 1;
		} else {
			direction = -1;
			delta = -delta;
		}
		for (int i = 0; i < delta; i++) {
			viewPager.setCurrentItem(viewPager.getCurrentItem() + direction);
		}
	}

	public List<View> getPages() {
		if (pages == null) {
			pages = new ArrayList<View>();
			// Built lazily and only once. Reviews get one page using template 2; ideas get pages 0
			// to 3, each using its own index as the template.
			int nums = contentType == ShareContentType.SHARE_TYPE_COMMENT ? 1 : 4;
			for (int i = 0; i < nums; i++) {
				SharePageView page = new SharePageView(activity);
				int index = 0;
				if (contentType == ShareContentType.SHARE_TYPE_COMMENT) {
					index = 2;
				} else {
					index = i;
				}
				page.initPage(false, contentType == ShareContentType.SHARE_TYPE_COMMENT, nightMode, index);
				if (contentType == ShareContentType.SHARE_TYPE_COMMENT) {
					// The review page drops its scroll padding.
					page.findViewById(R.id.share_book_scroll_layout).setPadding(0, 0, 0, 0);
				}
				fillPage(page, nightMode, index);
				pages.add(page);
			}
			// The cover load starts once, right after all pages exist.
			loadCover();// 加载封面
		}
		return pages;
	}

	private void refreshPages(boolean nightMode) {
		if (TextUtils.isEmpty(imagePath)) {
			// Falls back to a cache file named after the hash of the cover URL, the same rule
			// loadCover uses.
			imagePath = PATH.getCacheDir() + imageUrl.hashCode();
		}

		for (int i = 0; i < pages.size(); ++i) {
			// Re-fills each existing page in place, using the page position as the template index.
			fillPage((SharePageView) pages.get(i), UIShareCard.this.nightMode, i);
		}

	}

	private void fillPage(SharePageView pageView, boolean nightMode, int index) {
		if (pageView == null) {
			return;
		}

		if (contentType == ShareContentType.SHARE_TYPE_COMMENT) {
			int votNum = arguments.getInt(VOTE_NUM_KEY);
			setCommentScore(pageView, votNum);
		} else {
			// Title prefix order: nickname, then user name, then "我". "的摘录" is used when there is
			// no idea text, and "的读书手札" when there is.
			String key = TextUtils.isEmpty(Account.getInstance().getFNick()) ? TextUtils.isEmpty(Account.getInstance().getUserName()) ? "我" : Account.getInstance().getUserName() : Account.getInstance().getFNick();
			String title = TextUtils.isEmpty(ideaText) ? key + "的摘录" : key + "的读书手札";
			String pic = Account.getInstance().getUserAvatar();
			// The date comes from server time, not the device clock.
			String date = Util.getDateStr(new Date(Util.getServerTime()));
			showUserInfo(pageView, pic, title, date);
		}
		showIdea(pageView, index);
		showDigest(pageView, digest);
		showBookInfo(pageView, bookname, author);
		showQrCode(pageView, index);
	}

	/**
	 * 创建整个分享页的二维码
	 */
	private Bitmap createQrCode(String qrContent, String logoPath, int ids) {
		// Only the first call encodes. Later calls return the cached bitmap whatever content or
		// index they pass.
		if (qrBitmap == null) {
			try {
				int w = Util.dipToPixel(getContext(), 50);
				int h = Util.dipToPixel(getContext(), 50);
				int codeColor = getContext().getResources().getColor(R.color.fcfcfc);
				int codeBitmapColor = getContext().getResources().getColor(R.color.item_h1_text_color);
				// A 50dp square code at the lowest error-correction level.
				qrBitmap = QrCodeEncoder.encode(qrContent, w, h, codeColor, codeBitmapColor, null, logoPath, ErrorCorrectionLevel.L);
			} catch (Throwable e) {
				// Any failure is swallowed and qrBitmap stays null, so this call returns null and
				// the next call tries again.
				e.printStackTrace();
			}
		}

		return qrBitmap;

	}

	/**
	 * 加载封面
	 */
	private void loadCover() {
		if (pages == null || pages.size() < 1) {
			return;
		}

		if (TextUtils.isEmpty(imagePath)) {
			// The same cache-path rule as refreshPages, so both look at the same file.
			imagePath = PATH.getCacheDir() + imageUrl.hashCode();
		}
		if (!FILE.isExist(imagePath)) {
			String url = imageUrl;

			// With no cover URL but a known book id, the cover is fetched through the
			// cover-download endpoint keyed by bid.
			if (StringUtils.isBlank(imageUrl) && !StringUtils.isBlank(bookId)) {
				// 空的url需要通过bid获取封面下载地址
				url = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + bookId);
			}

			HttpChannel ch = new HttpChannel();
			ch.setOnHttpEventListener(new HttpEventListener2() {
				@Override
				public void onHttpEvent(HttpEvent event, int eventType, Object param) {
					// Event types 0 and 7 both trigger a full cover refresh, including
					// re-rendering the share image. Other events are ignored.
					switch (eventType) {
					case 0:
						updateCover(true, false);
						break;
					case 7:
						updateCover(true, false);
						break;
					}
				}
			});
			ch.getUrlFile(url, imagePath);
		} else {
			// A cached cover file is applied at once, with no share-image rewrite.
			updateCover(false, false);
		}

	}

	/**
	 * 显示封面
	 */
	private void updateCover(final boolean refreshQrPath, final boolean justShareImage) {
		IreaderApplication.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				coverLoaded = true;
				// Reads the cached cover from imagePath. If there is none, coverLoaded becomes
				// false and the default cover drawable is used.
				Bitmap bookCover = VolleyLoader.getInstance().get(imagePath, 0, 0);
				if (null == bookCover) {
					coverLoaded = false;
					bookCover = VolleyLoader.getInstance().get(getContext(), R.drawable.img_book_cover_default);
				}
				// justShareImage skips the pager pages and updates only the off-screen share card.
				if (!justShareImage) {
					for (int i = 0, length = pages.size(); i < length; i++) {
						((MultiShapeView) pages.get(i).findViewById(R.id.id_book)).setImageBitmap(bookCover);
						createQrCodeAndBlur(((SharePageView) pages.get(i)).getBlurCallback(), imagePath, i);
					}
				}

				if (sharePage != null) {
					((MultiShapeView) sharePage.findViewById(R.id.id_book)).setImageBitmap(bookCover);
					createQrCodeAndBlur(sharePage.getBlurCallback(), imagePath, viewPager.getCurrentItem());
					// After a download, the share card is rendered to a bitmap again and saved
					// over the request's image path, so the shared image includes the real cover.
					if (refreshQrPath && !TextUtils.isEmpty(shareImageUrl)) {
						Bitmap shareImage = BitmapHelper.createViewBitmap(sharePage);
						BitmapHelper.saveBitmap(shareImage, shareImageUrl);
					}
				}
			}
		});
	}

	/**
	 * 显示点评星级
	 * 
	 * @param pageView
	 */
	private void setCommentScore(SharePageView pageView, int votenum) {
		if (pageView != null) {
			// 隐藏首页user
			pageView.userInfoLayout.setVisibility(View.GONE);
			// 摘要
			pageView.digestView.setVisibility(View.VISIBLE);
			StarView star = ((StarView) pageView.findViewById(R.id.id_share_comment));
			star.setScore(5.0f, votenum);
		}
	}

	/**
	 * user info
	 */
	private void showUserInfo(SharePageView pageView, String picUrl, String title, String time) {
		if (pageView != null) {
			// 隐藏摘要布局
			pageView.digestView.setVisibility(View.GONE); // 摘要
			// 显示首页user
			pageView.userInfoLayout.setVisibility(View.VISIBLE); // user info
			MultiShapeView cover = (MultiShapeView) (pageView.findViewById(R.id.id_user_cover));
			Util.setCover(cover, picUrl);
			((TextView) pageView.findViewById(R.id.id_user_name)).setText(title);// 读书手札或摘录标题
			((TextView) pageView.findViewById(R.id.id_share_time)).setText(time); // 时间
		}
	}

	private void showIdea(SharePageView pageView, int index) {
		if (pageView != null) {
			DashTextView tvIdea = (DashTextView) pageView.findViewById(R.id.id_book_idea);
			if (StringUtils.isEmpty(ideaText)) {
				pageView.ideaLayout.setVisibility(View.GONE);
			} else {
				// Parsed HTML from reviews or checked notes takes precedence over the raw text.
				if (ideaSpanned == null) {
					tvIdea.setText(ideaText);
				} else {
					tvIdea.setText(SpannableStringBuilder.valueOf(ideaSpanned));
				}

				// Template 3 adds 6.6dp of bottom padding under the idea text.
				if (index == 3) {
					tvIdea.setPadding(0, 0, 0, Util.dipToPixel(getContext(), 6.6f));
				}

				pageView.ideaLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	private void showDigest(SharePageView pageView, String digest) {
		if (pageView != null) {
			if (!TextUtils.isEmpty(digest)) {
				pageView.digestView.setVisibility(View.VISIBLE);
				pageView.digestView.setText(digest);
			} else {
				pageView.digestView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 显示书名和作者
	 */
	private void showBookInfo(SharePageView pageView, String bookName, String authorName) {
		if (pageView != null) {
			((TextView) pageView.findViewById(R.id.id_book_name)).setText(bookName);
			((TextView) pageView.findViewById(R.id.id_book_author)).setText(authorName);
		}
	}

	/**
	 * show qr code
	 */
	private void showQrCode(SharePageView pageView, final int index) {
		if (pageView != null) {
			boolean needBg = false;
			if (!ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
				if (index == 3) {
					needBg = true;
				}
			}
			ImageView mIvQrCode = (ImageView) pageView.findViewById(R.id.id_iv_qr_code);
			loadQrImage(mIvQrCode, index, needBg);
		}
	}

	private void loadQrImage(ImageView mIvQrCode, int ids, boolean needBg) {
		StringBuilder sb = new StringBuilder(URL.URL_SHARE_BASE);
		// The book-specific share path is appended only for a real book id; empty or "0" leaves
		// just the base URL.
		if (!TextUtils.isEmpty(bookId) && !bookId.equals("0")) {
			sb.append("/share/");
			sb.append(bookId);
			sb.append("?shareUsr=");
			sb.append(Account.getInstance().getUserName());
			sb.append("&isCode=1&logCa=share_show");
			sb.append("&p2=");
			sb.append(Device.PLATFORM_REQUEST);
		}
		String shareUrl = sb.toString();
		// The logo path is derived from the share URL's hash, so the same URL maps to the same
		// cache file.
		String logoImgPath = PATH.getCacheDir() + shareUrl.hashCode() + "_dr";
		int padding = Util.dipToPixel(getContext(), 1);
		// 1dp padding on each side, with the right side one pixel narrower.
		mIvQrCode.setPadding(padding, padding, padding - 1, padding);
		mIvQrCode.setBackgroundColor(getContext().getResources().getColor(R.color.fcfcfc));
		// Because of the createQrCode cache, every page shows the bitmap built for the first URL
		// encoded.
		mIvQrCode.setImageBitmap(createQrCode(shareUrl, logoImgPath, ids));
	}

	/**
	 * 模糊化处理
	 * 
	 * @param callback
	 * @param imagePath
	 * @param position
	 */
	private void createQrCodeAndBlur(final BlurCallback callback, String imagePath, int position) {
		// Only template 2 and reviews use a blurred cover backdrop; other positions do nothing
		// here.
		if (position == 2 || contentType == ShareContentType.SHARE_TYPE_COMMENT) {
			Bitmap bitmap = VolleyLoader.getInstance().get(imagePath, 0, 0);
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.share_book_default_cover_icon);
			}
			// The cover is shrunk to 30x40 before blurring with radius 5. Blurring the small
			// bitmap is cheap, and stretching it back up adds extra softness.
			final Bitmap bmp = ImageBlur.blur(getContext(), Bitmap.createScaledBitmap(bitmap, 30, 40, true), 5);
			IreaderApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					if (callback != null && bmp != null) {
						callback.onBlurred(bmp);
					}
				}
			});
		}
	}

	private void checkNote() {
		// Both flags are set before posting. noteChecking blocks the confirm button, and
		// noteCheckRequested lets the next show() skip the check.
		noteChecking = true;
		noteCheckRequested = true;
		String url = URL.appendURLParam(URL.URL_SHARE_NOTE_CHECK);
		ArrayMap<String, String> param = new ArrayMap<String, String>();
		param.put("content", noteText);
		// The note text is sent together with the shared account parameters as the form body.
		AccountIdeaSync.putCommonParams(param);
		PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {
			@Override
            public <T> void onHttpEvent(int eventIndex,  Object obj, Object... extobjs) {
                // Every callback event clears the in-flight flag, even events that are otherwise
                // ignored.
                noteChecking = false;
                switch (eventIndex) {
                    case 0:
						onNoteCheckFailed();
                        break;
                    case 5:
                        // Event 5 with a String payload is parsed as JSON. A non-zero "code"
                        // counts as failure; otherwise "body" holds the verdict.
                        if (obj instanceof String) {
                            JSONObject json = JSON.parseObject((String) obj);
                            if (json != null) {
                                int code = json.getIntValue("code");
                                if (code != 0) {
                                    onNoteCheckFailed();
                                } else {
                                    int result = json.getIntValue("body");
									onNoteChecked(result);
                                }
                            }
                        } else {
							onNoteCheckFailed();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
		try {
			// buildQuery encodes the parameters as a form string for the POST.
			PluginRely.postUrlString(false, url, listener, null, buildQuery(param));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			onNoteCheckFailed();
		}

	}

	private static String buildQuery(Map<String, String> param) {
		// Builds key=value pairs joined by "&". Entries with an empty key or value are skipped,
		// and values are URL-encoded. For example, {content:"a b", x:""} gives "content=a+b".
		StringBuilder sb = new StringBuilder(10);
		sb.setLength(0);

		for (Map.Entry<String, String> entry : param.entrySet()) {
			if (entry == null) {
				continue;
			}
			String keyStr = entry.getKey();
			String valueStr = entry.getValue();
			if (TextUtils.isEmpty(keyStr) || TextUtils.isEmpty(valueStr)) {
				continue;
			}
			sb.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue()) + "&");
		}
		String paramStr = sb.toString();
		if (paramStr.length() < 1) {
			return "";
		}
		// Drops the trailing "&". An empty map, or one with only empty values, returns "".
		return paramStr.substring(0, paramStr.length() - 1);

	}

	private void onNoteChecked(final int checkResult) {
		IreaderApplication.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only a body of 1 passes. Any other value leaves the cards without idea text and
				// shows a rejection toast.
				boolean canShare = checkResult == 1;
				ideaText = canShare ? noteText : "";
				if (!StringUtils.isEmpty(ideaText)) {
					ideaSpanned = ZyEditorHelper.fromHtml(ideaText);
				}
				refreshPages(false);
				pagerAdapter.notifyDataSetChanged();
				if (!canShare) {
					APP.showToast(R.string.share_note_check_not_pass);
				}

				// Calls show() again now that noteCheckRequested is true, so the dialog appears
				// with the refreshed pages.
				show();
			}
		});

	}

	private void onNoteCheckFailed() {
		// Resetting the flag makes the next show() run the check again instead of showing
		// unchecked state.
		noteCheckRequested = false;
		IreaderApplication.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				APP.hideProgressDialog();
			}
		});
		PluginRely.showToast(R.string.share_note_check_fail);
		// Closes the card if it is already visible, because the note text could not be verified.
		if (isShowing()) {
			dismiss();
		}
	}
}
