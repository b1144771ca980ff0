/*
 * Builds and drives the menu overlay shown over comic reading: a bottom panel with a chapter seek
 * bar, previous/next chapter buttons and a grid of menu items, a title bar of action icons, a
 * floating jump-reminder box and an optional add-to-bookshelf button. Callers must set the menu
 * list, column count, bookshelf flag, listeners, padding flag and initial progress before build,
 * because build reads those fields once to create and wire the views. Clicks are not handled here:
 * they are forwarded by integer tag or MenuItem to the registered listeners. Enter and close
 * animations share an animating flag. A finished enter animation may shake the gift icon, at most
 * once per book per day.
 */
package com.torbedor.iReader.ui.window;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.NightShadowLinearLayout;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.guide.GuideView;
import com.torbedor.iReader.point.UIPointFrameLayout;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtils;
import com.torbedor.iReader.tools.ScreenUtil;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.ImageView_TH;
import com.torbedor.iReader.ui.extension.view.listener.ViewListener;
import com.torbedor.iReader.ui.view.widget.CustomGridLayout;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Hosts the menu views and keeps references to the widgets that later setters update, such as the
 * night-mode item, the danmu item, the seek bar and the jump-reminder texts.
 */
@SuppressLint("ViewConstructor")
public class WindowCartoonRead extends WindowBase {

    private ImageView_TH nightImage;
    private TextView nightText;

    private ImageView danmuImage;
    private TextView danmuText;

    /**
     * Number of grid columns; build divides by it, so it must be set to a positive value before
     * build.
     */
    private int columnCount;
    /**
     * Items for the bottom grid, indexed in order; build reads its size and throws if it was never
     * set.
     */
    private ArrayList<MenuItem> menuItems;

    private ImageView shareImage;
    private ImageView backImage;
    private ImageView downloadImage;
    private ImageView moreImage;
    private ImageView giftImage;
    /**
     * Set while an enter or close animation runs, so that repeated calls are ignored; the enter
     * listener clears it when the slide-in ends.
     */
    private boolean animating = false;
    private NightShadowLinearLayout jumpRemindLayout;
    /**
     * Progress values are stored multiplied by this factor, so chapter position 3 becomes 300 on
     * the seek bar.
     */
    public final int MAX_PROGRESS_PERCENT = 100;//进度值的放大倍数
    /**
     * Step applied by the seek bar's left and right aliquot buttons; build copies it, so later
     * changes do not reach an existing seek bar.
     */
    protected int mMuilt = 1;
    /**
     * Scaled current progress; -1 until initWindowReadProgress or setProgressParam supplies a
     * value.
     */
    protected int mCurProgress = -1;
    private SeekBar progressSeekBar;
    private Line_SeekBar lineSeekBar;
    private Activity activity;

    private ImageView addBookshelfImage;
    /**
     * Read only in build to decide whether the add-to-bookshelf button is created.
     */
    private boolean addBkVisible;

    private View morePointView;
    private ImageView resetImage;
    private TextView nextChapterText;
    private TextView preChapterText;
    private TextView chapterNameText;
    private TextView pagePercentText;
    private ListenerSeekBtnClick seekBtnClickListener;

    protected String mBookId;
    protected boolean mIsGiftSwitchOn;

    private IWindowMenu windowMenu;
    private ListenerSeek seekListener;
    private WindowMenu_Bar.IRedPointListener redPointListener;
    private PlayTrendsView.OnAudioShowClickListener audioShowClickListener;
    private ViewListener viewListener;
    private boolean nightMode;
    private ListenerBright brightListener;
    private ListenerMenuBar menuBarListener;
    /**
     * When above zero, the catalogue item (mId 1) is inflated with a red-point layout that shows
     * this count.
     */
    public int cataPointCount = 0;
    private GuideView guideHelper;
    private PopupWindow guidePopup;
    private PopupWindow downloadGuidePopup;
    private Runnable pendingRunnable;
    private AlphaAnimation remindFadeInAnimation;
    /**
     * Selects the 40dp rather than the 60dp bookshelf offset and adds the right screen inset to
     * the bottom panel; it must be set before build to affect the initial layout.
     */
    private boolean needAdjustPadding = false;
    private PlayTrendsView audioPlayView;
    public interface MenuOpenCloseListener {
        void menuOpen();

        void menuClose();
    }

    /**
     * Leaves mBookId null and the gift switch false, so build removes the gift icon and no shake
     * is attempted.
     */
    public WindowCartoonRead(Activity context, AttributeSet attrs) {
        super(context, attrs);
        activity = context;
    }

    public WindowCartoonRead(Activity context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        activity = context;
    }

    /**
     * The only constructor that records a book id and gift switch, which the gift-icon logic
     * needs.
     */
    public WindowCartoonRead(Activity context, String bookId, boolean isGiftSwitchOn) {
        super(context);
        activity = context;
        mIsGiftSwitchOn = isGiftSwitchOn;
        mBookId = bookId;
    }

    public void setAddBkVisible(boolean visible) {
        addBkVisible = visible;
    }

    public void setIWindowMenu(IWindowMenu listener) {
        windowMenu = listener;
    }

    public void setMenus(ArrayList<MenuItem> menus) {
        menuItems = menus;
    }

    public void setCol(int col) {
        columnCount = col;
    }

    /**
     * Scaled seek-bar bounds, filled by initWindowReadProgress or setProgressParam and passed to
     * lineSeekBar.init in build.
     */
    protected int mMaxValue;
    protected int mMinValue;

    @SuppressLint("InflateParams")
    @Override
    public void build(int drawbleId) {
        enableAnimation();
        super.build(drawbleId);
        // buttom
        LinearLayout.LayoutParams item_param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        item_param.weight = 1;
        item_param.height = (int) this.getResources().getDimension(R.dimen.menu_setting_lineitem_height_75);
        // Rows are the ceiling of item count over columns, e.g. 7 items in 3 columns give 7/3 = 2
        // plus 1 for the remainder, so 3 rows.
        int rows;
        int count = menuItems.size();
        rows = menuItems.size() / columnCount;
        if (menuItems.size() % columnCount != 0) rows += 1;

        // 滚动条布局
        ViewGroup mViewGroup = (ViewGroup) mInflater.inflate(R.layout.cartoon_pop_adjust_view, null);
        lineSeekBar = (Line_SeekBar) mViewGroup.findViewById(R.id.read_jump_group_id);
        // The left aliquot steps back by mMuilt and the right one steps forward by the same
        // amount.
        Aliquot mLeftAliquot = new Aliquot(0, 0, 1);
        Aliquot mRightAliquot = new Aliquot(0, 0, 0);
        mLeftAliquot.mAliquotValue = -mMuilt;
        mRightAliquot.mAliquotValue = mMuilt;
        progressSeekBar = (SeekBar) mViewGroup.findViewById(R.id.disable_skbProgress);
        // Uses the already scaled bounds, so initWindowReadProgress, which only stores values, is
        // the way to set progress before build; setProgressParam and setProgress touch lineSeekBar
        // and need build to have run.
        lineSeekBar.init(mMaxValue, mMinValue, mCurProgress, mLeftAliquot, mRightAliquot, true);
        // 隐藏滑块
        progressSeekBar.setThumb(new ColorDrawable(Color.TRANSPARENT));
        progressSeekBar.setEnabled(false);
        lineSeekBar.setListenerSeek(seekListener);
        // 下一章、上一章
        lineSeekBar.setListenerBtnSeek(seekBtnClickListener);
        nextChapterText = (TextView) mViewGroup.findViewById(R.id.read_next_Chap);
        preChapterText = (TextView) mViewGroup.findViewById(R.id.read_pre_Chap);
        // Both chapter buttons share chapterClickListener as it stands at this moment, and the
        // tags let that single listener tell Pre from Next.
        nextChapterText.setOnClickListener(chapterClickListener);
        preChapterText.setOnClickListener(chapterClickListener);
        preChapterText.setTag("Pre");
        nextChapterText.setTag("Next");
        Util.setContentDesc(preChapterText, "pre_chapter_button");
        Util.setContentDesc(nextChapterText, "next_chapter_button");
        // Position in the bottom area: the seek panel goes first and the menu grid below it.
        int position = 0;
        addButtom(mViewGroup, position);
        position++;

        CustomGridLayout mCustomGridLayout = new CustomGridLayout(APP.getAppContext());
        mCustomGridLayout.setColumnNumber(columnCount);
        mCustomGridLayout.setPadding(0, 0, 0, Util.dipToPixel(APP.getAppContext(),
                17));
        for (int i = 0; i < rows; i++) {
            // The inner loop fills one row, and j < count stops the last partial row, e.g. with 7
            // items and 3 columns row 2 only creates index 6.
            for (int j = columnCount * i; j < columnCount * (i + 1) && j < count; j++) {
                View item = createMenuItemView(menuItems.get(j));
                // The view id is the item's list index, while the MenuItem itself travels in the
                // tag that menuItemClickListener reads.
                item.setId(j);
                item.setOnClickListener(menuItemClickListener);
                mCustomGridLayout.addView(item);
            }
        }
        addButtom(mCustomGridLayout, position);
        // title
        ViewGroup title_view = (ViewGroup) mInflater.inflate(R.layout.cartoon_read_menu_head, null);
        backImage = (ImageView) title_view.findViewById(R.id.read_back);
        moreImage = (ImageView) title_view.findViewById(R.id.read_more);
        morePointView = title_view.findViewById(R.id.redpoint_more);

        shareImage = (ImageView) title_view.findViewById(R.id.menu_head_item_share);
        downloadImage = (ImageView) title_view.findViewById(R.id.menu_head_item_download);
        downloadPointLayout = (UIPointFrameLayout) title_view.findViewById(R.id.point_down_num);
        audioPlayView = (PlayTrendsView) title_view.findViewById(R.id.audio_playentry_read_cartoon);
        giftImage = (ImageView) title_view.findViewById(R.id.menu_head_item_gift);
        initMenuHeadState();
        // 设定监听事件
        backImage.setOnClickListener(headClickListener);
        moreImage.setOnClickListener(headClickListener);
        downloadImage.setOnClickListener(headClickListener);
        giftImage.setOnClickListener(headClickListener);
        shareImage.setOnClickListener(headClickListener);
        // 设定事件类型
        backImage.setTag(33);
        moreImage.setTag(36);
        downloadImage.setTag(34);
        giftImage.setTag(38);
        shareImage.setTag(23);
        addTitleBar(title_view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The reminder box starts hidden and is shown through setRemindVisible; setReadJumpRemind
        // wires its reset button and the text views that setChapName and setPagePercent update.
        jumpRemindLayout = (NightShadowLinearLayout) inflate(getContext(), R.layout.read_jump_remind, null);
        ImageView jumpReset = (ImageView) jumpRemindLayout.findViewById(R.id.read_jump_reset);
        TextView percentDesc = (TextView) jumpRemindLayout.findViewById(R.id.read_chap_currJump);
        TextView chapName = (TextView) jumpRemindLayout.findViewById(R.id.read_chap_Name);
        jumpRemindLayout.setRxRy(Util.dipToPixel(getResources(), 6), Util.dipToPixel(getResources(), 6));
        jumpRemindLayout.setVisibility(View.GONE);
        setReadJumpRemind(jumpRemindLayout, jumpReset, chapName, percentDesc);
        RelativeLayout.LayoutParams paramsJumpLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel(getResources(), 58));
        paramsJumpLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        paramsJumpLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        paramsJumpLayout.leftMargin = Util.dipToPixel2(20);
        paramsJumpLayout.rightMargin = paramsJumpLayout.leftMargin;

        //漫画阅读固定高度
        int cartoonFixHeight = Util.dipToPixel(getContext(), 138);
        if (DeviceInfor.isCanImmersive(APP.getAppContext())
                && ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive) {
            paramsJumpLayout.bottomMargin = cartoonFixHeight + DeviceInfor.getNavigationBarHeight(APP.getCurrActivity());
        } else {
            paramsJumpLayout.bottomMargin = cartoonFixHeight;
        }
        addView(jumpRemindLayout, paramsJumpLayout);

		/*
         * add bookshelf button
		 */
        if (addBkVisible) {
            addBookshelfImage = new ImageView(getContext());
            addBookshelfImage.setImageDrawable(getAddBookshelfIcon());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // Top offset is 40dp or 60dp plus the menu head height; updateIvAddBookshelf
            // recomputes the same formula, so both must change together.
            params.topMargin = (needAdjustPadding ? Util.dipToPixel2(getContext(), 40) : Util.dipToPixel2(getContext(), 60)) + getResources().getDimensionPixelSize(R.dimen.window_menu_head_height);
            addBookshelfImage.setLayoutParams(params);
            addBookshelfImage.setOnClickListener(headClickListener);
            addBookshelfImage.setTag(18);
            addView(addBookshelfImage, params);
        }
        // Extends the bottom panel's right padding by the screen's right inset when padding
        // adjustment was requested.
        if (needAdjustPadding && getBottomView() != null) {
            getBottomView().setPadding(getBottomView().getPaddingLeft(), getBottomView().getPaddingTop(),
                    getPaddingRight() + ScreenUtil.rightInset, getBottomView().getBottom());
        }

        // 后台不开关礼物的情况下，前台始终不可见
        if (!mIsGiftSwitchOn) {
            giftImage.setVisibility(View.GONE);
            LinearLayout ll_menu_bar = (LinearLayout) findViewById(R.id.ll_menu_bar);
            ll_menu_bar.removeView(giftImage);
        } else {
            giftImage.setVisibility(View.GONE);
        }
    }

    /**
     * False before build or whenever the icon is hidden or gone.
     */
    public boolean isGiftShown() {
        return giftImage != null && giftImage.getVisibility() == View.VISIBLE;
    }

    private ObjectAnimator giftAnimator;

    /**
     * Runs after the enter animation; it needs a book id and a visible gift icon, and
     * checkGiftGuideShownToday both limits it to once per book per day and records today's stamp.
     */
    private void shakeGiftIcon() {
        if (StringUtils.isEmpty(mBookId) || giftImage.getVisibility() == View.GONE) {
            return;
        }

        if (!checkGiftGuideShownToday(mBookId))
            return;

        // Cancelling the previous animator first keeps two shakes from fighting over translationX.
        if (giftAnimator != null) {
            giftAnimator.cancel();
            giftAnimator = null;
        }
        int offset = getResources().getDimensionPixelOffset(R.dimen.item_book_shadow_top);
        // Moves the icon left, right, left and back to rest by one shadow offset, over 300ms after
        // a 200ms delay.
        giftAnimator = ObjectAnimator.ofFloat(giftImage, "translationX",
                new float[]{0f, -offset, offset, -offset, 0f});
        giftAnimator.setDuration(300);
        giftAnimator.setStartDelay(200);
        giftAnimator.start();
    }

    /**
     * 检测当天是否显此提示
     *
     * @param bid
     */
    private boolean checkGiftGuideShownToday(String bid) {
        boolean show = true;
        String readGuide = FILE.read(ReadMenu_Bar.EXTRA_GUIDE_SEND_GIFT);
        List<String> idStamps = new ArrayList<String>();
        // An empty or blank file yields an empty list, so the first call for any book returns
        // true.
        if (!StringUtils.isEmpty(readGuide) && !StringUtils.isEmpty(readGuide.trim())) {
            idStamps.addAll(Arrays.asList(readGuide.split(",")));
        }

        for (String idStampStr : idStamps) {
            String[] idStamp = idStampStr.split("=");
            // A stamp that Long.parseLong cannot read throws NumberFormatException out of this
            // method.
            if (idStamp.length == 2 && idStamp[0].equals(bid) && !StringUtils.isEmpty(idStamp[1])) {
                // A stamp from an earlier day is dropped so a fresh one can be prepended; the loop
                // breaks right after, so removing during iteration stops there.
                if (!isToday(Long.parseLong(idStamp[1]))) {
                    idStamps.remove(idStampStr);
                    show = true;
                } else {
                    show = false;
                }
                break;
            }
        }
        // Caps the list near 100 by dropping index 99 before prepending, e.g. with 100 entries it
        // drops one and adds one, staying at 100.
        if (show) {
            if (idStamps.size() >= 100) {
                idStamps.remove(99);
            }
            // Example: a file holding b1=t1,b2=t2 with b2 stamped yesterday becomes b2=now,b1=t1.
            idStamps.add(0, bid + "=" + System.currentTimeMillis());
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < idStamps.size(); i++) {
            if (i != 0) {
                sb.append(",");
            }
            sb.append(idStamps.get(i));
        }

        FILE.writeFile(sb.toString().getBytes(), ReadMenu_Bar.EXTRA_GUIDE_SEND_GIFT);
        return show;
    }

    /**
     * Compares the calendar day of both instants as yyyy-MM-dd strings in the default time zone,
     * so the result flips at local midnight.
     */
    public boolean isToday(long time) {
        Date nowDate = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String targetDay = sdf.format(nowDate);
        String today = sdf.format(new Date());
        return targetDay.equals(today);
    }

    public void setChapName(String name) {
        if (chapterNameText != null)
            chapterNameText.setText(name);
    }

    /**
     * Shows the position as cur/total, e.g. 3/20; does nothing before build creates the text view.
     */
    public void setPagePercent(int cur, int total) {
        if (pagePercentText != null)
            pagePercentText.setText(cur + "/" + total);
    }

    public void setProgress(int progress) {
        // Scales the raw position by the same factor as the stored bounds, e.g. 5 becomes 500.
        lineSeekBar.setProgress(progress * MAX_PROGRESS_PERCENT);
    }

    /**
     * Updates both the stored bounds and the live seek bar, so it requires build to have created
     * lineSeekBar.
     */
    public void setProgressParam(int maxValue, int minValue, int curr) {
        mMaxValue = maxValue * MAX_PROGRESS_PERCENT;
        mMinValue = minValue * MAX_PROGRESS_PERCENT;
        mCurProgress = curr * MAX_PROGRESS_PERCENT;
        lineSeekBar.setSeekParam(mMaxValue, mMinValue, mCurProgress);
    }

    /**
     * Only stores scaled values and the step, so it is safe before build, which then passes them
     * to the seek bar.
     */
    public void initWindowReadProgress(int maxValue, int minValue, int curr, int muilt) {
        mMaxValue = maxValue * MAX_PROGRESS_PERCENT;
        mCurProgress = curr * MAX_PROGRESS_PERCENT;
        mMuilt = muilt;
        mMinValue = minValue * MAX_PROGRESS_PERCENT;
    }

    /**
     * Forwards the tag's action code, with the title bar's top plus its top padding as the y
     * anchor, to menuBarListener.
     */
    private OnClickListener headClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            int actionCode = (Integer) v.getTag();
            int y = mTitleBarLayout.getTop() + mTitleBarLayout.getPaddingTop();
            if (menuBarListener != null) {
                menuBarListener.onMenuBar(getId(), actionCode, 0, y);
            }

            // 加入书架按钮：滑出后移除
            if (actionCode == 18 && addBookshelfImage != null) {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
                animation.setFillAfter(true);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Removal is posted to the application handler so it happens after the
                        // animation's end callback returns, not inside it.
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                BookSHUtil.removeFromParent(addBookshelfImage);
                                addBookshelfImage = null;
                            }
                        });
                    }
                });
                addBookshelfImage.startAnimation(animation);
            }
        }

    };

    /**
     * Reads the MenuItem stored in the view's tag by createMenuItemView and hands it to windowMenu
     * together with the view.
     */
    private OnClickListener menuItemClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            MenuItem item = (MenuItem) v.getTag();
            if (windowMenu != null)
                windowMenu.onClickItem(item, v);
        }
    };
    private UIPointFrameLayout downloadPointLayout;


    @SuppressLint("InflateParams")
    private View createMenuItemView(MenuItem item) {
        // Returns null for a null item, which the build loop would then dereference.
        if (item == null) {
            return null;
        }

        ViewGroup itemLayout = (LinearLayout) mInflater.inflate(R.layout.menu_item, null);
        // The catalogue item is inflated again with the red-point layout only when a positive
        // count is set.
        if (item.mId == 1 && cataPointCount > 0) {
            itemLayout = (LinearLayout) mInflater.inflate(R.layout.menu_item_red_point, null);
            UIPointFrameLayout point = (UIPointFrameLayout) itemLayout.findViewById(R.id.menu_item_point);
            point.setVisibility(View.VISIBLE);
            point.setPoint(cataPointCount);
        }

        TextView textView = (TextView) itemLayout.findViewById(R.id.menu_item_text);
        ImageView_TH imageView = (ImageView_TH) itemLayout.findViewById(R.id.menu_item_image);
        switch (item.mId) {
            case 1:
                Util.setContentDesc(itemLayout, "catalogue_button");
                break;
            case 4:
                Util.setContentDesc(itemLayout, "settings_button");
                break;
            // The night item's label and icon name the mode it switches to, and its views are kept
            // for setNightCheck; this writes mName and mImageId back into the shared MenuItem.
            case 14:
                if (!nightMode) {
                    item.mName = APP.getString(R.string.menu_setting_read_mode_night);
                    item.mImageId = R.drawable.menu_night_icon;
                    Util.setContentDesc(itemLayout, "night_mode_button");
                } else {
                    item.mName = APP.getString(R.string.menu_setting_read_mode_day);
                    item.mImageId = R.drawable.menu_day_icon;
                    Util.setContentDesc(itemLayout, "daylight_mode_button");
                }
                this.nightImage = imageView;
                this.nightText = textView;
                break;
            case 15:
                // The danmu item names the opposite of the current configured state, and its views
                // are kept for setCartoonDanmuCheck.
                if (ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened()) {
                    item.mName = APP.getString(R.string.close_danmu);
                    item.mImageId = R.drawable.menu_danmu_close;
                } else {
                    item.mName = APP.getString(R.string.open_danmu);
                    item.mImageId = R.drawable.menu_danmu_open;
                }
                this.danmuImage = imageView;
                this.danmuText = textView;
                break;
            default:
                break;
        }
        textView.setText(item.mName);
        imageView.setImageResource(item.mImageId);
        itemLayout.setTag(item);
        // Item visibility comes straight from the MenuItem, so hidden items still take a grid
        // slot.
        itemLayout.setVisibility(item.mVISIBLE);
        return itemLayout;
    }

    /**
     * Stores the flag even before build, so createMenuItemView later picks the matching label; in
     * night mode the item offers the day icon and text.
     */
    public void setNightCheck(boolean b) {
        this.nightMode = b;
        if (nightImage == null || nightText == null) {
            return;
        }
        View parent = (View) nightImage.getParent();
        if (nightMode) {
            nightImage.setImageResource(R.drawable.menu_day_icon);
            nightText.setText(R.string.menu_setting_read_mode_day);
            Util.setContentDesc(parent, "daylight_mode_button");
        } else {
            nightImage.setImageResource(R.drawable.menu_night_icon);
            nightText.setText(R.string.menu_setting_read_mode_night);
            Util.setContentDesc(parent, "night_mode_button");
        }
    }

    /**
     * A true argument shows the close-danmu labels; unlike setNightCheck it keeps no state and
     * does nothing before build.
     */
    public void setCartoonDanmuCheck(boolean b) {
        if (danmuImage == null || danmuText == null) {
            return;
        }
        if (b) {
            danmuImage.setImageResource(R.drawable.menu_danmu_close);
            danmuText.setText(R.string.close_danmu);
        } else {
            danmuImage.setImageResource(R.drawable.menu_danmu_open);
            danmuText.setText(R.string.open_danmu);
        }
    }

    public void setListenerBright(ListenerBright litener) {
        brightListener = litener;
    }

    /**
     * The fade-in runs only on a change from GONE to VISIBLE, so repeated VISIBLE calls do not
     * restart it; the animation object is created in onEnterAnimation.
     */
    public void setRemindVisible(int visible) {
        if (jumpRemindLayout != null) {
            if (jumpRemindLayout.getVisibility() == View.GONE && visible == View.VISIBLE) {
                jumpRemindLayout.startAnimation(remindFadeInAnimation);
            }
            jumpRemindLayout.setVisibility(visible);
        }
    }

    @Override
    public void onEnterAnimation() {
        // Ignores the call while an animation is already running, so a second tap cannot stack
        // slide-ins.
        if (animating) {
            return;
        }
        animating = true;
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clears the guard and starts the once-per-day gift shake only after the title bar
                // has finished sliding in.
                animating = false;
                Animation menuAni = new TranslateAnimation(0, 0,
                        Util.dipToPixel(getContext(), 170), 0);
                menuAni.setInterpolator(new OvershootInterpolator(2));
                menuAni.setDuration(500);
                shakeGiftIcon();
            }
        });

        super.onEnterAnimation();
        onStartTitleAnimation(animation);
        // A fresh 200ms fade-in is prepared for setRemindVisible, and the reminder box is hidden
        // at each entry until progress is dragged.
        remindFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        remindFadeInAnimation.setFillAfter(true);
        remindFadeInAnimation.setDuration(200);
        jumpRemindLayout.setVisibility(View.GONE);
        if (addBookshelfImage != null) {
            Animation addAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
            addBookshelfImage.startAnimation(addAnimation);
        }

    }

    @Override
    public void onCloseAnimation() {
        // Guide popups are dismissed before the animating check, so they close even when the close
        // animation itself is skipped.
        if (guidePopup != null) {
            guidePopup.dismiss();
        }
        if (downloadGuidePopup != null) {
            downloadGuidePopup.dismiss();
        }
        if (animating) {
            return;
        }
        animating = true;
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top);
        super.onCloseAnimation();
        animation.setAnimationListener(mAnimationListener);
        onCloseTitleAnimation(animation);
        // The reminder box fades out over 200ms alongside the title bar's slide-out.
        AlphaAnimation mFadeoutAnimation = new AlphaAnimation(1f, 0f);
        mFadeoutAnimation.setFillAfter(true);
        mFadeoutAnimation.setDuration(200);

        onCloseAnimation(jumpRemindLayout, mFadeoutAnimation);

        if (addBookshelfImage != null) {
            Animation addAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
            addBookshelfImage.startAnimation(addAnimation);
        }

    }

    /**
     * Adds top padding to the title bar, for example to clear a status bar.
     */
    public void setBarPadding(int top) {
        mTitleBarLayout.setPadding(0, top, 0, 0);
    }

    public void setListenerMenuBar(ListenerMenuBar listener) {
        menuBarListener = listener;
    }

    public void setListenerSeek(ListenerSeek listener) {
        seekListener = listener;
    }

    private OnClickListener chapterClickListener;

    @Override
    public void setOnClickListener(OnClickListener l) {
        chapterClickListener = l;
    }

    // ******************* 跳转框 ****************//
    public void setReadJumpRemind(View view, ImageView ImageView_reset, TextView chap_name, TextView percentView) {
        resetImage = ImageView_reset;
        chapterNameText = chap_name;
        pagePercentText = percentView;
        resetImage.setTag("Reset");
        resetImage.setOnClickListener(chapterClickListener);
    }

    public void setIRedPointListener(WindowMenu_Bar.IRedPointListener listener) {
        redPointListener = listener;
    }

    public void setAudioShowClickListener(PlayTrendsView.OnAudioShowClickListener audioShowClickListener) {
        this.audioShowClickListener = audioShowClickListener;
    }

    /**
     * Picks the night or day bookshelf icon from the general config at call time.
     */
    private Drawable getAddBookshelfIcon() {
        return ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? getResources().getDrawable(R.drawable.menu_add_to_bookshelf_night)
                : getResources().getDrawable(R.drawable.menu_add_to_bookshelf);
    }

    @SuppressLint("RtlHardcoded")
    private void showDownloadGuide() {
        View view = inflate(getContext(),
                R.layout.cartoon_menu_download_guide_layout, null);

        downloadGuidePopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        downloadGuidePopup.setBackgroundDrawable(new BitmapDrawable());

        // Measuring with zero specs gives the popup's natural size; h holds the measured width and
        // w the measured height.
        view.measure(0, 0);

        int h = view.getMeasuredWidth();
        int w = view.getMeasuredHeight();
        int[] location = new int[2];
        downloadImage.measure(0, 0);
        downloadImage.getLocationInWindow(location);
        int width = downloadImage.getWidth();
        downloadGuidePopup.setClippingEnabled(true);
        downloadGuidePopup.setFocusable(true);
        downloadGuidePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (guidePopup != null) {
                    guidePopup.dismiss();
                }
                if (downloadGuidePopup != null) {
                    downloadGuidePopup.dismiss();
                }
            }
        });

        // Places the popup so that 330/500 of its width sits left of the download icon's centre,
        // e.g. icon at x=600 and width 80 with a 500px popup gives 600 + 40 - 330 = 310, and 10dp
        // above the icon's bottom edge.
        downloadGuidePopup.showAtLocation(downloadImage, Gravity.TOP |Gravity.LEFT, location[0] + width / 2 - (h * 330 / 500),
                location[1] + downloadImage.getHeight() - Util.dipToPixel(APP.getAppContext(), 10));
    }

    /**
     * Redraws only the parts that are visible so they pick up the new night state; the bookshelf
     * icon is re-resolved, not just invalidated.
     */
    public void refreshWhenNightChanged() {
        // 阅读提示框
        if (jumpRemindLayout != null && jumpRemindLayout.getVisibility() == View.VISIBLE) {
            jumpRemindLayout.invalidate();
        }

        // 添加书架图标
        if (addBookshelfImage != null && addBookshelfImage.getVisibility() == View.VISIBLE) {
            addBookshelfImage.setImageDrawable(getAddBookshelfIcon());
        }

        // 顶部bar
        if (mTitleBarLayout != null && mTitleBarLayout.getVisibility() == View.VISIBLE) {
            int titleChildCount = mTitleBarLayout.getChildCount();
            for (int i = 0; i < titleChildCount; i++) {
                mTitleBarLayout.getChildAt(i).invalidate();
            }
        }

        // 底部bar
        if (mButtomLayout != null && mButtomLayout.getVisibility() == View.VISIBLE) {
            int bottomChildCount = mButtomLayout.getChildCount();
            for (int i = 0; i < bottomChildCount; i++) {
                mButtomLayout.getChildAt(i).invalidate();
            }
        }
    }

    public void setNeedAdjustPadding(boolean need) {
        needAdjustPadding = need;
    }

    /**
     * 更新加入书架入口位置
     */
    public void updateIvAddBookshelf() {
        if (addBookshelfImage != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) addBookshelfImage.getLayoutParams();
            if (params == null) {
                return;
            }

            int dimensionPixelSize = Util.dipToPixel2(getContext(), (needAdjustPadding ? 40 : 60));

            int topMargin = dimensionPixelSize + getResources().getDimensionPixelSize(R.dimen.window_menu_head_height);

            if (params.topMargin == topMargin) {
                return;
            }
            params.topMargin = topMargin;
            addBookshelfImage.setLayoutParams(params);
        }
    }

    private void initMenuHeadState(){

    }

    public void changeDownloadNum(int count) {

    }

    /**
     * The reset button's background depends on isNext, and the call does nothing before build has
     * wired the reminder box.
     */
    public void setResetButtonStatus(boolean isNext) {
        if (resetImage != null) {
            if (isNext) {
                resetImage.setBackgroundResource(R.drawable.menu_read_seek_back);

            } else {
                resetImage.setBackgroundResource(R.drawable.menu_read_seek_back2);
            }
        }
    }
}
