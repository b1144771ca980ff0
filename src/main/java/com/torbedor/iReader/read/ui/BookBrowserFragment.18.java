package com.torbedor.iReader.read.ui;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.AdController;
import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.idea.ActionPanel;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.IdeaBean;
import com.torbedor.iReader.read.Book.HighlightableBook;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.BitmapUtils;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtils;
import com.torbedor.iReader.tools.ListLayoutUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.WindowIdea;
import contract.IdeaContract;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIEventCallback,
		JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {
	public static boolean sNightMode;
	public static boolean sNeedRefresh;


	public 		ConfigChanger 		configChanger;
	public 		BookView            	bookView;
	public 		LayoutCore          	layoutCore;
	private 	AdController 			configListener;

	public 		boolean 				isAutoScroll;
	private 	boolean 				ideaListShown = false;
	private 	boolean 				bookOpened;
	private 	boolean 				pendingRefresh;
	private 	Rect 					highlightRect;
	private 	int 					lastIndex = -1;


	private 	BookHighLight       		bookHighLight;
	private 	long 					bookLoadTime;
	private 	HighLighter         		highLighter;
	public 		ReadBook 				book;

	private 	int 					ideaPageIndex = 1;
	private 	IdeaManager 			ideaManager;
	private 	ActionPanel 		ideaDialog;

	private static int AD_STATE_SHOWN = 1;

	class ExtraKeys {
		static final String KEY_BEFORE_CLOSE = "before_close";
		static final String KEY_CALLBACK = "callback";
		static final String KEY_DATA = "data";
		static final String KEY_LOCATION = "location";
	}

	static class ButtonBrightnessHelper {
		/**
		 * The field is cached only after a successful lookup. A failed lookup returns false and is
		 * tried again on the next call.
		 */
		private static Field buttonBrightnessField;
		static boolean isButtonBrightnessSupported() {
			if(buttonBrightnessField != null) {
				return true;
			}
			try {
				Class layoutParamsClass = Class.forName("android.view.WindowManager$LayoutParams");
				buttonBrightnessField = layoutParamsClass.getField("buttonBrightness");
				return true;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
			return false;
		}

		static void setButtonBrightness(WindowManager.LayoutParams layoutParams, float brightness) {
			// This does nothing until isButtonBrightnessSupported has found the field.
			if(buttonBrightnessField == null) {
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

	class CancelFinishListener implements APP.CancelCallback {

		@Override
		public void onCancel(Object tag) {
			// The book is closed before the activity finishes.
			closeBook(2);
			getActivity().finish();
		}
	}

	public interface IdeaListCallback {
		public void onLoadStart();

		public void onIdeasReady(ListView lv, ArrayList<IdeaBean> data);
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
						bookLoadTime  = bookBid = bookHighLight.id;
						// An id of -1 means the insert did not return a row. The highlight is
						// looked up again by book id plus the start and end positions. If found,
						// its id and remark are written back.
						if(bookBid == -1){
							//有可能添加失败，下面重试
							String uniqueID = book.getBookItem().mBookID + "_" + layoutCore.getHighlightPosition(true) + layoutCore.getHighlightPosition(false);
							BookHighLight tempHigh = DBAdapter.getInstance().queryHighLightByUnique(book.getBookItem().mBookID, uniqueID);
							if(tempHigh != null){
								bookHighLight.id = bookBid = tempHigh.id;
								if(bookHighLight != null){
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
			refreshIdeas();
		}
	}

}
