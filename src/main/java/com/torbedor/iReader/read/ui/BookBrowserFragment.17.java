package com.torbedor.iReader.read.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.IdeaBean;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.ListLayoutUtil;
import com.torbedor.iReader.tools.ScreenUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.widget.IdeaListView;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowIdea;
import color.ColorUtil;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIEventCallback,
		JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {
	private AbsWindow currentWindow;
	private boolean isPageIdeaWindowShown;
	private boolean uiStateFlag;
	private boolean isIdeaLoading = false;
	private IdeaManager ideaManager;

	private boolean bookOpened;

	private int ideaPageIndex = 1;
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
				fragmentRef.get().refreshIdeas();
			}
		}
	}

	class ExtraKeys {
		final static String KEY_CALLBACK = "callback";
		final static String KEY_DATA = "data";
		final static String KEY_BEFORE_CLOSE = "before_close";
		final static String KEY_LOCATION = "location";
	}

	/**
	 * Looks up the buttonBrightness field once by reflection and caches it in a static. Call
	 * isButtonBrightnessSupported before setButtonBrightness, which does nothing while the field
	 * has not been found.
	 */
	static class ButtonBrightnessHelper {
		private static Field buttonBrightnessField;

		/**
		 * 通过反射查找 WindowManager.LayoutParams 的 buttonBrightness 字段，找不到时返回false
		 */
		static boolean isButtonBrightnessSupported() {
			// A field found earlier is reused, so only the first call pays for the reflective
			// lookup.
			if (buttonBrightnessField != null) {
				return true;
			}

			try {
				Class<?> layoutClass = Class
						.forName("android.view.WindowManager$LayoutParams");
				buttonBrightnessField = layoutClass.getField("buttonBrightness");
				return true;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
			// Either lookup failure is printed and reported as unsupported rather than thrown.
			return false;
		}

		static void setButtonBrightness(WindowManager.LayoutParams lp, float brightness) {
			if (buttonBrightnessField == null) {
				return;
			}
			try {
				buttonBrightnessField.setFloat(lp, brightness);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isAutoScroll;

	public LayoutCore layoutCore;
	public BookView bookView;

	private long mStartTime;

	public com.torbedor.iReader.read.Book.ReadBook book;
	public static boolean isDebugMode;

	/**
	 * Translates Android key events into the layout core's key codes and actions.
	 */
	class ReadKeyListener implements View.OnKeyListener {
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
			// While a window is shown, volume keys return false so they are not consumed here and
			// fall through to default handling.
			if (mControl.hasShowWindow()) {
				switch (keyCode) {
					case KeyEvent.KEYCODE_VOLUME_UP:
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						return false;
					default:
						break;
				}
			}

			int jniKeyCode = Util.getJNIKeyEventCode(keyEvent);
			int jniKeyAction = Util.getJNIKeyEventAction(keyEvent);
			return layoutCore.onKey(jniKeyCode, jniKeyAction);
		}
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
		int screenWidth = ScreenUtil.getScreenSize()[0];
		int marginScreenWidth = screenWidth + getResources().getDimensionPixelSize(R.dimen.padding_margin_15);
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
				refreshIdeas();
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


	/**
	 * Receives the start of an idea load and the loaded list for a given ListView.
	 */
	public interface IdeaListCallback {
		void onLoadStart();

		void onIdeasReady(ListView listView, ArrayList<IdeaBean> ideaBeanList);
	}

}
