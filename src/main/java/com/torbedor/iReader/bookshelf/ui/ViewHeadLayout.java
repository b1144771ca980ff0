/*
 * A vertical header that holds one top banner with 16dp side margins; the banner slides with the
 * shelf and auto-plays only when fully revealed. updateTranslation sets both the banner's offset
 * and its autoplay. The other setters pass data, click handlers and welfare text to the banner,
 * and setDisable makes the layout intercept every touch.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.shelfBanner.IMultiData;
import com.torbedor.iReader.bookshelf.ui.shelfBanner.OnBannerItemClickListener;
import com.torbedor.iReader.bookshelf.ui.shelfBanner.ShelfTopBanner;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

import welfare.WelfareResult;

import java.util.List;

public class ViewHeadLayout extends LinearLayout {

    /**
     * Title bar plus head bottom height, plus the status bar when it is transparent; this is the
     * banner's full travel distance.
     */
    private int headerHeight;

    public Status status = Status.STATUS_BOOK;

    private ActivityBase activity;
    private ShelfTopBanner banner;

    /**
     * Milliseconds between banner pages, passed to startAutoScroll.
     */
    private static final int bannerInterval = 3000;
    private boolean disabled;

    public enum Status {
        STATUS_DEFAULT, STATUS_BOOK
    }

    public ViewHeadLayout(Context context) {
        super(context);
        init(context);
    }

    public ViewHeadLayout(Context context, AttributeSet attrs) {
        // attrs is not passed to the superclass, so XML attributes are not applied to this layout.
        super(context);
        init(context);
    }

    private void init(Context c) {
        // The context must be an ActivityBase; any other context makes this cast throw.
        activity = (ActivityBase) c;
        setOrientation(LinearLayout.VERTICAL);
        headerHeight = ViewShelfHeadParent.TITLE_BAR_HEIGHT + ViewShelfHeadParent.HEAD_BOTTOM_HEIGHT;

        if (activity.isTransparentStatusBarAble()) {
            headerHeight += Util.getStatusBarHeight();
        }
        banner = new ShelfTopBanner(c);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = Util.dipToPixel(PluginRely.getAppContext(), 16);
        params.rightMargin = Util.dipToPixel(PluginRely.getAppContext(), 16);
        banner.setBackgroundResource(R.drawable.shelf_top_banner_item_bg);
        addView(banner, params);
    }

    public void updateTranslation(float percent) {
        // Below 1 the banner pauses and is offset by that fraction; at or above 1 it plays and the
        // offset is clamped. With headerHeight 200, a percent of 0.5 gives 100px and 1.3 gives
        // 200px.
        if (percent < 1.0f) {
            setBannerPlaying(false);
        } else {
            setBannerPlaying(true);
            percent = 1f;
        }
        banner.setTranslationY((int) (headerHeight * percent));
    }

    public void setScrollRatio(float scrollRatio) {
    }

    public void resetToBookStatus() {
        status = Status.STATUS_BOOK;
    }

    public void onRecycle() {

    }

    private void setStatusDefault() {
        status = Status.STATUS_DEFAULT;
    }

    public void setBannerPlaying(boolean shouldAutoScrolling) {
        if (shouldAutoScrolling) {
            banner.startAutoScroll(bannerInterval);
        } else {
            banner.stopAutoScroll();
        }
    }

    public void setBannerDatas(List<IMultiData> datas) {
        if (this.banner != null) {
            this.banner.setDatas(datas);
        }
    }

    public void setBannerItemClickListener(OnBannerItemClickListener onBannerItemClickListener) {
        if (this.banner != null) {
            this.banner.setOnItemClickListener(onBannerItemClickListener);
        }
    }

    public void setGetWelfListener(OnClickListener l) {
        if (this.banner != null) {
            this.banner.setGetWelfListener(l);
        }
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When disabled, every touch is intercepted, so children such as the banner receive none.
        if(disabled){
            return true;
        }else{
            return super.onInterceptTouchEvent(ev);
        }
    }

    public void setDisable(boolean disable) {
        this.disabled = disable;
    }

    public void setWelfareInfo(WelfareResult b) {
        if (b != null && banner != null) {
            banner.setWelfDesText(b.welfDesText);
            banner.setWelfText(b.welfText);
        }
    }
}
