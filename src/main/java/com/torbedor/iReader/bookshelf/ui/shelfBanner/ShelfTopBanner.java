/*
 * Bookshelf top banner that combines a horizontal RecyclerView pager, a dot indicator, a
 * placeholder image for empty data, and a welfare text row with its own click listener. setDatas
 * hands the list to a BannerPagerAdapter. Through BannerPageHelper, it then starts on the first
 * item of the middle copy when looping, which needs looping wanted and more than one item.
 * Auto-scroll reposts an AutoScrollTask every interval to advance one page, and touches pause it
 * until release.
 */
package com.torbedor.iReader.bookshelf.ui.shelfBanner;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.tools.Util;

import java.lang.ref.WeakReference;
import java.util.List;

public class ShelfTopBanner extends LinearLayout {
    private BannerViewPager viewPager;
    private BannerIndicatorView indicatorView;
    private List<IMultiData> datas;

    private BannerPagerAdapter pagerAdapter;
    private BannerPageHelper pagerHelper;
    private AutoScrollTask autoScrollTask;
    private ImageView defaultHolderImage;
    /**
     * Auto-scroll period in milliseconds; the -1 default, or any value of 0 or less, keeps
     * auto-scroll from starting.
     */
    private long autoScrollInterval = -1;
    /**
     * True while an AutoScrollTask is posted.
     */
    private boolean autoScrolling;
    private boolean canLoop = true;
    /** Looping as set by the attribute or {@link #setCanLoop}; canLoop adds the data's size to it. */
    private boolean loopWanted = true;

    /**
     * Set while auto-scroll is meant to run, so that a release after a touch restarts it.
     */
    private boolean autoScrollPending = false;
    private TextView welfareDesText;
    private TextView welfareText;
    private View signLine;
    private View.OnClickListener welfareClickListener;

    public ShelfTopBanner(Context context) {
        this(context, null);
    }

    public ShelfTopBanner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShelfTopBanner(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ShelfTopBanner);
        // Attributes are read by styleable index: looping defaults to on, and the interval
        // defaults to -1, which leaves auto-scroll off until a positive period is given.
        canLoop = loopWanted = ta.getBoolean(1, true);
        autoScrollInterval = ta.getInteger(0, -1);
        ta.recycle();
        initViews(context);
    }

    private void initViews(Context context) {
        setOrientation(VERTICAL);
        View contentView = LayoutInflater.from(context).inflate(R.layout.include_banner_shelf_viewpager, this, true);
        viewPager = contentView.findViewById(R.id.id_bannerViewPager);
        indicatorView = contentView.findViewById(R.id.Id_indicator);
        defaultHolderImage = contentView.findViewById(R.id.Id_empty_View);
        welfareText = contentView.findViewById(R.id.welfare_tv);
        welfareDesText = contentView.findViewById(R.id.welfare_des_tv);
        signLine = contentView.findViewById(R.id.shelf_sign_line);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // 0.5 / density ms per pixel is 0.5 ms per dp at any density, so a 360dp
                        // page takes about 180 ms.
                        return 0.5f / displayMetrics.density;
                    }
                };
                linearSmoothScroller.setTargetPosition(position);
                startSmoothScroll(linearSmoothScroller);
            }
        };
        // The listener is read at click time, so setGetWelfListener can be called before or after
        // this.
        welfareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (welfareClickListener != null)
                    welfareClickListener.onClick(v);
            }
        });
        viewPager.setLayoutManager(layoutManager);
        // The helper must exist before initAdapter, which attaches it to the pager.
        pagerHelper = new BannerPageHelper();
        autoScrollTask = new AutoScrollTask(this);
        initAdapter();
    }

    public void setCanLoop(boolean canLoop) {
        this.canLoop = loopWanted = canLoop;
        if (pagerAdapter == null) {
            initAdapter();
        }
        // checkLoopable may lower canLoop again when the data has one item or fewer.
        checkLoopable();
        updateAutoScroll();
        pagerAdapter.setLoopEnabled(this.canLoop);
        // Stays on the same page: with looping the current adapter position is reused, and without
        // it the snapped page's data index becomes its position in the single copy.
        pagerHelper.scrollToPosition(this.canLoop ? pagerHelper.getCurrentPosition() : pagerHelper.getRealPosition(), false);
    }

    /**
     * 设置数据
     */
    public void setDatas(List<IMultiData> datas) {
        this.datas = datas;
        // Empty data shows the placeholder, hides the indicator and divider, stops auto-scroll and
        // gives the adapter the list with looping off.
        if (Util.isNull(datas)) {
            defaultHolderImage.setVisibility(View.VISIBLE);
            indicatorView.setVisibility(View.GONE);
            signLine.setVisibility(View.GONE);
            stopAutoScroll();
            pagerAdapter.setDatas(this.datas, false);
        } else {
            defaultHolderImage.setVisibility(View.GONE);
            indicatorView.setVisibility(View.VISIBLE);
            signLine.setVisibility(View.VISIBLE);
            if (pagerAdapter == null) initAdapter();
            // The loop state is settled before the indicator, adapter and auto-scroll use it, and
            // scrollToItem runs last so the adapter already holds the data.
            checkLoopable();
            indicatorView.setCount(this.datas.size(), 0);
            pagerAdapter.setDatas(this.datas, canLoop);
            updateAutoScroll();
            scrollToItem(0);
        }

    }

    /**
     * 开始滚动
     *
     * @param period 时间间隔
     */
    public void startAutoScroll(long period) {
        if (period <= 0) return;
        // Cancels a running task first so that a restart does not post a second one.
        if (autoScrolling) stopAutoScroll();
        checkLoopable();
        if (!canLoop) {
            return;
        }
        autoScrollPending = true;
        autoScrollInterval = period;
        autoScrolling = true;
        postDelayed(autoScrollTask, autoScrollInterval);
    }

    /**
     * 重新启动滚动
     */
    public void resumeAutoScroll() {
        startAutoScroll(this.autoScrollInterval);
    }

    /**
     * 停止滚动
     */
    public void stopAutoScroll() {
        cancelAutoScroll(false);
    }

    private void cancelAutoScroll(boolean p) {
        // The touch pause passes true and leaves autoScrollPending set; stopAutoScroll passes
        // false and clears it, so later touches do not restart scrolling.
        if ((!p) && autoScrollPending) {
            autoScrollPending = false;
        }
        if (autoScrolling) {
            autoScrolling = false;
            removeCallbacks(autoScrollTask);
        }
    }

    private void initAdapter() {
        pagerAdapter = new BannerPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        pagerHelper.attach(viewPager, indicatorView);
    }

    /**
     * 设置ViewPager默认的背景图
     *
     * @param bitmap 图片
     */
    public void setDefaultHolderBitmap(Bitmap bitmap) {
        if (defaultHolderImage != null) {
            defaultHolderImage.setImageBitmap(bitmap);
        }
    }

    private void checkLoopable() {
        // Loops when looping is wanted and the data has more than one item. Null data leaves it
        // unchanged.
        if (datas != null) {
            canLoop = loopWanted && datas.size() > 1;
        }
    }

    /**
     * resumeAutoScroll uses the stored interval, so with no positive interval nothing starts.
     */
    private void updateAutoScroll() {
        if (canLoop && !autoScrolling) {
            resumeAutoScroll();
        } else if (!canLoop && autoScrolling) {
            stopAutoScroll();
        }
    }

    public boolean isCanLoop() {
        return canLoop;
    }

    public void setPointViewVisible(boolean visible) {
        if (indicatorView != null) {
            indicatorView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setOnPageChangeListener(OnBannerPageChangeListener listener) {
        if (pagerHelper != null) {
            pagerHelper.setOnPageChangeListener(listener);
        }
    }

    public void setOnItemClickListener(OnBannerItemClickListener listener) {
        if (pagerAdapter != null) {
            pagerAdapter.setOnItemClickListener(listener);
        }
    }

    /**
     * Returns the data index of the snapped page, not its adapter position.
     */
    public int getCurrentPosition() {
        return pagerHelper.getRealPosition();
    }

    private void scrollToItem(int position) {
        // In loop mode the first page sits at the start of the middle copy: 4 items and position 0
        // give adapter position 4.
        final int realPosition = datas.size() * 1 + position;
        pagerHelper.setCurrentPosition(canLoop ? realPosition : position);
        viewPager.scrollToPosition(canLoop ? realPosition : position);
    }

    /**
     * Holds the banner only through a WeakReference, so a queued task whose banner has been
     * collected does nothing.
     */
    static class AutoScrollTask implements Runnable {
        private final WeakReference<ShelfTopBanner> ref;

        AutoScrollTask(ShelfTopBanner b) {
            ref = new WeakReference<>(b);
        }

        @Override
        public void run() {
            ShelfTopBanner banner = ref.get();
            if (banner != null && banner.pagerHelper != null && banner.autoScrolling) {
                int currentPosition = banner.pagerHelper.getCurrentPosition();
                // Advances one adapter position with a smooth scroll, and the helper's scroll
                // listener wraps it back: with 4 items, position 7 scrolls to 8, and since 8 >= 4
                // + 4 it jumps to 4.
                int nextPosition = currentPosition + 1;
                banner.pagerHelper.scrollToPosition(nextPosition, true);
                // Reposts itself with the same interval for as long as autoScrolling stays true.
                banner.postDelayed(banner.autoScrollTask, banner.autoScrollInterval);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // A press pauses auto-scroll, and a release, cancel or outside touch restarts it with the
        // same interval; the event is still passed on to the children.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (autoScrollPending)
                    cancelAutoScroll(true);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
                if (autoScrollPending)
                    startAutoScroll(autoScrollInterval);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setWelfDesText(String welfDes) {
        if (welfareDesText != null) welfareDesText.setText(welfDes);
    }

    public void setWelfText(String welfText) {
        if (welfareText != null) welfareText.setText(welfText);
    }

    public void setGetWelfListener(OnClickListener listener) {
        welfareClickListener = listener;
    }
}
