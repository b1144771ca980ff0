/*
 * Builds the reading screen's top menu bar plus floating pieces around it: a jump-reminder strip
 * near the bottom and an optional add-to-bookshelf button. Setters such as setBookVip,
 * setAddBkVisible and setRelationTingVisible only store flags that build reads, so they must be
 * called before build; the hide helpers null-check their views and do nothing before build. The
 * header buttons and the bookshelf button share one click listener that forwards the view's
 * integer tag and the bar's top edge to the ListenerMenuBar. Enter and close animations pass the
 * bottom bar's height to a MenuOpenCloseListener, and opening may shake the gift icon once per
 * book per calendar day, tracked in a small file.
 */
package com.torbedor.iReader.ui.window;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.View.box.NightShadowLinearLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtils;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import privilege.PrivilegeManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@SuppressLint("ViewConstructor")
public class ReadMenu_Bar extends WindowReadMenu {
    /**
     * Chooses VIP or plain TTS and cache icons in build.
     */
    private boolean bookVip;
    protected boolean mIsAddBookShelfVisible;
    protected boolean mIsRelationTingVisible;
    private ImageView giftView; 
    private ImageView shareView; 
    private ImageView tingView; 
    
    private ImageView backView;
    private ImageView moreView;
    private Button packageOrderButton;
    private Button magazineHistoryButton;// 期刊link
    private ImageView ttsView;
    private ImageView cacheView;
    private NightShadowLinearLayout jumpRemindLayout;
    private ImageView resetView;

    private ObjectAnimator giftAnimator;

    
    private PlayTrendsView audioEntryView;
    private ImageView bookShelfView;
    // 页面按钮监听器
    private ListenerMenuBar menuBarListener;
    // 亮度条监听器
    private ListenerBright brightListener;
    private PlayTrendsView.AudioShowClickListener audioShowClickListener;
    private WindowMenu_Bar.IRedPointListener redPointListener;
    //判断夜间模式
    private boolean nightChecked;

    /**
     * Path, inside the internal cache directory, of a file of comma-separated "bookId=millis"
     * entries recording when the gift shake last played for each book.
     */
    public static final String EXTRA_GUIDE_SEND_GIFT = PATH.getCacheDirInternal() + ".key_send_gift_history";
    private View moreRedPoint;
    //听书红点
    private View ttsRedPoint;

    public ReadMenu_Bar(Activity activity, AttributeSet attrs, int defStyleAttr) {
        super(activity, attrs, defStyleAttr);
    }

    public ReadMenu_Bar(Activity activity, AttributeSet attrs) {
        super(activity, attrs);
    }

    public ReadMenu_Bar(Activity activity) {
        super(activity);
    }
    /**
     * A bookId above zero marks an online book, which enables the share button and the gift
     * animation; 0 or a negative id is treated as local.
     */
    public ReadMenu_Bar(Activity activity, int bookId, boolean isNotCover, boolean isGiftSwitchOn) {
        super(activity);
        mBookId = bookId;
        mIsOnlineBook = (mBookId > 0);
        mIsNotCover = isNotCover;
        mIsGiftSwitchOn = isGiftSwitchOn;
    }

    public void setAddBkVisible(boolean visible) {
        mIsAddBookShelfVisible = visible;
    }

    public void setRelationTingVisible(boolean visible) {
        mIsRelationTingVisible = visible;
    }

    /**
     * 更多按钮隐藏
     */
    public void GoneMore() {
        if (moreView != null) {
            moreView.setVisibility(View.GONE);
        }
    }

    /**
     * TTS隐藏
     */
    public void goneTTS() {
        if (ttsView != null) {
            ttsView.setVisibility(View.GONE);
        }
    }

    /**
     * packageOrder
     */
    public void GonePackOrder() {
        if (packageOrderButton != null) {
            packageOrderButton.setVisibility(View.GONE);
        }
    }

    public void VISIBLEPackOrder() {
        if (packageOrderButton != null) {
            packageOrderButton.setVisibility(View.GONE);
        }
    }

    public void setCacheGone() {
        if (cacheView != null) {
            cacheView.setVisibility(View.GONE);
        }
    }
	
	
    /**
     * Inflates the header, picks icons, wires each button to the shared listener with a numeric
     * tag, then adds the jump reminder and optional bookshelf button to this layout before
     * applying the visibility flags.
     */
    @Override
    public void build(int bid) {
        super.build(bid);
        ViewGroup view_bar = (ViewGroup) mInflater.inflate(R.layout.read_menu_head, null);
        backView = (ImageView) view_bar.findViewById(R.id.read_back);
        moreView = (ImageView) view_bar.findViewById(R.id.read_more);
        packageOrderButton = (Button) view_bar.findViewById(R.id.menu_head_item_packageOrder);
        magazineHistoryButton = (Button) view_bar.findViewById(R.id.menu_head_magazine_history);
        ttsView = (ImageView) view_bar.findViewById(R.id.menu_head_item_tts);
        cacheView = (ImageView) view_bar.findViewById(R.id.menu_head_item_cache);
        giftView = (ImageView) view_bar.findViewById(R.id.menu_head_item_gift);
        shareView = (ImageView) view_bar.findViewById(R.id.menu_head_item_share);
        moreRedPoint = view_bar.findViewById(R.id.redpoint_more);
        ttsRedPoint = view_bar.findViewById(R.id.redpoint_tts);
                
        // Plain icons appear only when the book is not VIP and no privilege is available; if
        // either holds, both icons switch to their VIP versions.
        if(!bookVip && !PrivilegeManager.getInstance().isPrivilegeAvailable(false)){
        	ttsView.setImageResource(R.drawable.img_tts);
        	cacheView.setImageResource(R.drawable.offline_cache);
        }else{
        	ttsView.setImageResource(R.drawable.img_tts_vip);
        	cacheView.setImageResource(R.drawable.offline_cache_vip);
        }
        //听书入口红点
        if (null != redPointListener) {
            // Passes 9, the same number used below as the TTS button's tag, so the listener can
            // decide on the TTS red dot.
            redPointListener.onViewShow(9, ttsRedPoint);
        }
        audioEntryView = (PlayTrendsView) view_bar.findViewById(R.id.audio_playentry_read_txt);
        onReserved();
        tingView = (ImageView) view_bar.findViewById(R.id.menu_head_item_ting);

        backView.setOnClickListener(x);
        moreView.setOnClickListener(x);
        packageOrderButton.setOnClickListener(x);
        magazineHistoryButton.setOnClickListener(x);
        ttsView.setOnClickListener(x);
        cacheView.setOnClickListener(x);
        giftView.setOnClickListener(x);
        shareView.setOnClickListener(x);
        tingView.setOnClickListener(x);

        // The click listener casts each tag to Integer without checking, so every view wired to it
        // needs an Integer tag.
        backView.setTag(1);
        moreView.setTag(4);
        packageOrderButton.setTag(6);
        magazineHistoryButton.setTag(10);
        ttsView.setTag(9);
        cacheView.setTag(24);
        giftView.setTag(38);
        shareView.setTag(23);
        tingView.setTag(39);

        addTitleBar(view_bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Any failure while building the jump reminder is swallowed, which can leave
        // jumpRemindLayout and resetView null; setResetButtonStatus checks resetView for null.
        try {
            jumpRemindLayout = (NightShadowLinearLayout) inflate(getContext(), R.layout.read_jump_remind, null);
            // Rounds the strip's corners with a 6dp radius on both axes.
            jumpRemindLayout.setRxRy(Util.dipToPixel(getResources(), 6), Util.dipToPixel(getResources(), 6));
            jumpRemindLayout.setVisibility(GONE);
            resetView = (ImageView) jumpRemindLayout.findViewById(R.id.read_jump_reset);
            TextView currJump = (TextView) jumpRemindLayout.findViewById(R.id.read_chap_currJump);
            TextView currChapName = (TextView) jumpRemindLayout.findViewById(R.id.read_chap_Name);
            setReadJumpRemind(jumpRemindLayout, resetView, currChapName, currJump);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Util.dipToPixel(getResources(), 58));
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.leftMargin = Util.dipToPixel2(20);
            lp.rightMargin = Util.dipToPixel2(20);
            // Sits 149dp above the bottom; when immersive mode is supported and enabled the
            // navigation bar height is added, e.g. at density 2 that is 298px plus a 96px bar,
            // giving 394px.
            int bottomMargin = Util.dipToPixel(getContext(), 149);
            if (DeviceInfor.isCanImmersive(APP.getAppContext()) && ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive) {
                bottomMargin += DeviceInfor.getNavigationBarHeight(APP.getCurrActivity());
            }
            lp.bottomMargin = bottomMargin;
            addView(jumpRemindLayout, lp);
        } catch (Throwable e) {
            // 跳转提示布局创建失败时忽略
        }

        if (mIsAddBookShelfVisible) {
            bookShelfView = new ImageView(getContext());
            bookShelfView.setImageDrawable(getAddBookShelfDrawable());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            // Places the button one header height plus 60dp below the top, aligned to the right
            // edge.
            int addBookShelfMargin = getResources().getDimensionPixelSize(R.dimen.window_menu_head_height) + Util.dipToPixel2(getContext(), 60);
            lp.topMargin = addBookShelfMargin;

            bookShelfView.setLayoutParams(lp);
            bookShelfView.setOnClickListener(x);
            bookShelfView.setTag(18);
            addView(bookShelfView, lp);
        }

        Util.setContentDesc(view_bar, "window_title_bar");
        Util.setContentDesc(backView, "back_button");
        Util.setContentDesc(moreView, "more_button");
        Util.setContentDesc(ttsView, "TTS");
        Util.setContentDesc(packageOrderButton, "order");
        Util.setContentDesc(resetView, "progress_restore_button");

        // 礼物按钮控制
        if (!mIsGiftSwitchOn) {
            // With the switch off the icon is also detached from ll_menu_bar, which is looked up
            // on this view after addTitleBar has run.
            giftView.setVisibility(View.GONE);
            LinearLayout linearLayoutManBar = (LinearLayout)findViewById(R.id.ll_menu_bar);
            linearLayoutManBar.removeView(giftView);

        } else {
            giftView.setVisibility(View.GONE);
        }

        // 判断是否为在线书籍 分享 控制按钮
        if (mIsOnlineBook) {
            // Share appears only for online books.
            shareView.setVisibility(View.VISIBLE);
        } else {
            shareView.setVisibility(View.GONE);
        }

        // 伴听 控制按钮
        if (mIsRelationTingVisible) {
            tingView.setVisibility(View.VISIBLE);
        } else {
            tingView.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the flag locally as well as passing it to the superclass.
     */
    @Override
    public void setNightCheck(boolean isChecked) {
        super.setNightCheck(isChecked);
        nightChecked = isChecked;
    }

    public void setBookVip(boolean isBookVip){
    	bookVip = isBookVip;
    }
    
    /**
     * 设置亮度监听
     *
     * @param l
     */
    public void setListenerBright(ListenerBright l) {
        brightListener = l;
    }

    /**
     * 随着白天、黑夜切换重新加载
     */
    public void refreshWhenNightChanged() {
        // Only currently visible views are refreshed; the bookshelf and idea icons get a freshly
        // chosen drawable, while header and bottom-bar children are just invalidated, one level
        // deep.
        if (jumpRemindLayout != null && jumpRemindLayout.getVisibility() == View.VISIBLE) {
            jumpRemindLayout.invalidate();
        }
        if (bookShelfView != null && bookShelfView.getVisibility() == View.VISIBLE) {
            bookShelfView.setImageDrawable(getAddBookShelfDrawable());
        }
        if (null != mIdeaEntranceView && (mIdeaEntranceView.getVisibility() == View.VISIBLE)) {
            mIdeaEntranceView.setImageDrawable(getIdeaEntranceDrawable());
        }
        if (mTitleBarLayout != null && mTitleBarLayout.getVisibility() == View.VISIBLE) {
            int count = mTitleBarLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                mTitleBarLayout.getChildAt(i).invalidate();
            }
        }
        if (mButtomLayout != null && mButtomLayout.getVisibility() == View.VISIBLE) {
            int count = mButtomLayout.getChildCount();
            for (int i = 0; i < count; i ++) {
                mButtomLayout.getChildAt(i).invalidate();
            }
        }
    }

    public boolean isGiftShown() {
        return giftView != null && giftView.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns early for local books, for a GONE gift icon, or when the shake already ran today for
     * this book; markGiftSentToday is checked last, so the history file is read and rewritten only
     * when the first two checks pass.
     */
    private void playGiftAnimation() {
        if (!mIsOnlineBook) {
            return;
        }
        if (giftView.getVisibility() == View.GONE) {
            return;
        }
        if (!markGiftSentToday(mBookId)) {
            return;
        }
        // Cancels a still-running shake so two animators never drive the icon at once.
        if (giftAnimator != null) {
            giftAnimator.cancel();
            giftAnimator = null;
        }
        int offset = getResources().getDimensionPixelOffset(R.dimen.item_book_shadow_top);
        // Shakes left, right, left by the dimension offset and back to 0, over 300ms after a 200ms
        // delay; an offset of 4px gives translationX 0, -4, 4, -4, 0.
        giftAnimator = ObjectAnimator.ofFloat(giftView, "translationX", 0, -offset, offset, -offset, 0);
        giftAnimator.setDuration(300);
        giftAnimator.setStartDelay(200);
        giftAnimator.start();
    }

    /**
     * Returns true and records the current time at the front when the book has no entry for today,
     * false when it does; the file is rewritten on every call, even when nothing changed.
     */
    private boolean markGiftSentToday(int bookId) {
        String willWriteContent = FILE.read(EXTRA_GUIDE_SEND_GIFT);
        List<String> dataList = new ArrayList<>();
        // Empty or whitespace-only content yields an empty list rather than one blank entry.
        if (!StringUtils.isEmpty(willWriteContent) && !StringUtils.isEmpty(willWriteContent.trim())) {
            String[] data = willWriteContent.split(",");
            dataList.addAll(Arrays.asList(data));
        }
        boolean shouldRecord = true;
        // Only the first entry for this book is examined; a stale one is removed and the loop
        // exits at once through break, so the list is not modified while iteration continues.
        for (String s : dataList) {
            String[] data = s.split("=");
            if (data.length == 2 && data[0].equals(String.valueOf(bookId)) && !StringUtils.isEmpty(data[1])) {
                if (!isToday(Long.parseLong(data[1]))) {
                    dataList.remove(s);
                } else {
                    shouldRecord = false;
                }
                break;
            }
        }
        if (shouldRecord) {
            // Keeps at most 100 entries: a list of 100 drops index 99, the oldest end, before the
            // new entry goes to index 0. For book 12, "12=yesterday,7=today" becomes
            // "12=now,7=today".
            if (dataList.size() >= 100) {
                dataList.remove(99);
            }
            dataList.add(0, bookId + "=" + System.currentTimeMillis());
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dataList.size(); i++) {
            if (i != 0) {
                sb.append(",");
            }
            sb.append(dataList.get(i));
        }
        FILE.writeFile(sb.toString().getBytes(), EXTRA_GUIDE_SEND_GIFT);
        return shouldRecord;
    }

    /**
     * Compares yyyy-MM-dd renderings in the default time zone, so "today" means the same calendar
     * date on the device clock, not the last 24 hours.
     */
    public boolean isToday(long time) {
        Date date = new Date(time);
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date).equals(sdf.format(new Date()));
    }

    @Override
    public void onEnterAnimation() {
        // Ignored while an animation is running, as flagged by the superclass's animing field.
        if (animing) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top);

        super.onEnterAnimation();
        onStartTitleAnimation(animation);

        jumpRemindLayout.setVisibility(GONE);

        // Posted so it runs after the bottom bar has been laid out; reading getMeasuredHeight
        // right away could give 0 before the first measure.
        mButtomLayout.post(new Runnable() {
            @Override
            public void run() {
                int buttomBarHeight = mButtomLayout.getMeasuredHeight();
                // Called without a null check, so setMenuOpenCloseListener must run before the
                // menu opens or closes.
                menuOpenCloseListener.menuOpen(buttomBarHeight);

                playGiftAnimation();

            }
        });

        if (bookShelfView != null) {
            Animation addBookshelfAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
            bookShelfView.startAnimation(addBookshelfAnimation);
        }
    }

    @Override
    public void onCloseAnimation() {
        if (animing) {
            return;
        }
        // Read straight away here, since the bar was measured while the menu was open.
        int buttomBarHeight = mButtomLayout.getMeasuredHeight();
        menuOpenCloseListener.menuClose(buttomBarHeight);
        Animation animationTop = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top);
        super.onCloseAnimation();
        // The superclass's mAnimationListener receives the end of the top slide-out.
        animationTop.setAnimationListener(mAnimationListener);
        onCloseTitleAnimation(animationTop);
        // Fades the jump reminder out over 200ms instead of hiding it at once.
        ObjectAnimator animator = ObjectAnimator.ofFloat(jumpRemindLayout, "alpha", 1, 0);
        animator.setDuration(200);
        animator.start();
        if (mIdeaEntranceView != null) {
            mIdeaEntranceView.setAlpha(0xFF);
        }

        if (bookShelfView != null) {
            Animation addBookshelfAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
            bookShelfView.startAnimation(addBookshelfAnimation);
        }

        // Stops a gift shake still running when the menu closes.
        if (giftAnimator != null) {
            giftAnimator.cancel();
        }
    }

    /**
     * 设置头的位置
     *
     * @param paddingTop
     */
    public void setBarPadding(int paddingTop) {
        mTitleBarLayout.setPadding(0, paddingTop, 0, 0);
    }

    private OnClickListener x = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int tag = (Integer) v.getTag();

            // The header's top plus its top padding, where the visible bar content starts; top 0
            // with padding 60 gives 60.
            int barTop = mTitleBarLayout.getTop() + mTitleBarLayout.getPaddingTop();
            if (menuBarListener != null) {
                // Rapid repeat clicks are not forwarded, but the bookshelf slide-out below still
                // runs.
                if (!Util.inQuickClick()) {
                    menuBarListener.onMenuBar(getId(), tag, 0, barTop);
                }
            }

            // Tag 18 is the add-to-bookshelf button: it slides out, keeps its end position through
            // setFillAfter, then is removed.
            if (tag == 18 && bookShelfView != null) {
                Animation addBookshelfAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
                addBookshelfAnimation.setFillAfter(true);

                addBookshelfAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Removal is posted to the application handler instead of running inside
                        // the animation callback, and the field is cleared so the refresh, enter
                        // and close code skip the button.
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                BookSHUtil.removeFromParent(bookShelfView);
                                bookShelfView = null;
                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                bookShelfView.startAnimation(addBookshelfAnimation);
            }
        }
    };

    /**
     * 设置点击事
     *
     * @param l
     */
    public void setListenerMenuBar(ListenerMenuBar l) {
        menuBarListener = l;
    }

    /**
     * 设置点击事
     *
     * @param l
     */
    public void setAudioShowClickListener(PlayTrendsView.AudioShowClickListener l) {
        audioShowClickListener = l;
    }

    public void setIRedPointListener(WindowMenu_Bar.IRedPointListener l) {
        redPointListener = l;
    }

    /**
     * Used by both the open and the close animation.
     */
    private MenuOpenCloseListener menuOpenCloseListener;

    public void setMenuOpenCloseListener(MenuOpenCloseListener l) {
        menuOpenCloseListener = l;
    }

    public interface MenuOpenCloseListener {
        public void menuOpen(int height);

        public void menuClose(int height);
    }
    private void onReserved() {

    }

    /**
     * 是否是期刊
     */
    public void isMagazine(boolean isMagazinek) {
        if (magazineHistoryButton == null) {
            return;
        }
        if (!isMagazinek) {
            magazineHistoryButton.setVisibility(View.GONE);
        } else {
            magazineHistoryButton.setVisibility(View.GONE);
        }
    }

    private Drawable getAddBookShelfDrawable() {
        // Follows the general config's night flag, not the nightChecked field.
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            return getResources().getDrawable(R.drawable.menu_add_to_bookshelf_night);
        } else {
            return getResources().getDrawable(R.drawable.menu_add_to_bookshelf);
        }
    }

    public void setResetButtonStatus(boolean isAutoScroll) {
        // isShown is false if the button or any ancestor is hidden, so nothing changes while the
        // jump reminder is hidden.
        if (resetView != null && resetView.isShown()) {
            if (isAutoScroll) {
                resetView.setBackgroundResource(R.drawable.menu_read_seek_back);
            } else {
                resetView.setBackgroundResource(R.drawable.menu_read_seek_back2);
            }
        }
    }
}
