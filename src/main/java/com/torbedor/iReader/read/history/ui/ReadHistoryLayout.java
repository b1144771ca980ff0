/*
 * Builds one read-history row in code. It has a cover with a voice badge, a single-line title, a
 * timestamp, and at the right either an action button or a selection check box. setMode picks
 * which of those two is shown. setData fills the row: it updates the button label and check box on
 * every call, but rebuilds the title, time, badge and cover only when a different item object
 * arrives. Cover images load asynchronously and are applied only if the row still holds the item
 * that asked for them, and action-button taps go to whatever listener setActionClickListener
 * stored last.
 */
package com.torbedor.iReader.read.history.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.View.box.ZyCircleCheckBox;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.manager.CoverUrlHelper;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.ShadowImageView;

import model.readhistory.ReadHistoryItem;

import java.text.SimpleDateFormat;

public class ReadHistoryLayout extends RelativeLayout {
    private View.OnClickListener actionClickListener;
    public TextView actionButton;
    private ShadowImageView coverView;
    /**
     * The last item given to setData; it is compared by reference to skip repeat work and to
     * reject late cover responses.
     */
    private ReadHistoryItem book;
    private TextView cartoonMarkView;
    public CheckBox selectBox;
    private TextView timeView;
    private TextView titleView;
    private ImageView voiceView;
    /**
     * Formats updateTime as epoch milliseconds in the device's default time zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Spacing in pixels, converted from dp once per instance. Field initializers run before the
     * constructor body, so these values are ready when initViews runs.
     */
    int tinyMargin = Util.dipToPixel(getResources(), 1);
    int smallMargin = Util.dipToPixel(getResources(), 3);
    int mediumMargin = Util.dipToPixel(getResources(), 6);
    int bottomGap = Util.dipToPixel(getResources(), 9);
    int topGap = Util.dipToPixel(getResources(), 14);
    int sideMargin = Util.dipToPixel(getResources(), 20);
    int actionHeight = Util.dipToPixel(getResources(), 22);
    int coverWidth = Util.dipToPixel(getResources(), 45);
    int coverHeight = Util.dipToPixel(getResources(), 61);
    int titleRightMargin = Util.dipToPixel(getResources(), 90);

    public ReadHistoryLayout(Context context) {
        this(context, null);
    }

    public ReadHistoryLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReadHistoryLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the row takes the full width, and its
        // height comes from the children.
        setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
        setBackgroundResource(R.drawable.bg_setting_item);
        this.coverView = new ShadowImageView(context);
        this.coverView.setId(R.id.id_book);
        // Starts with the default cover so the row shows something before any image arrives;
        // setData only reloads covers when this drawable is a DrawableCover.
        Bitmap coverBitmap = VolleyLoader.getInstance().get(context, R.drawable.cover_default);
        DrawableCover coverDrawable = new DrawableCover(context, null, coverBitmap, null, -1);
        this.coverView.setImageDrawable(coverDrawable);
        RelativeLayout.LayoutParams coverParams = new RelativeLayout.LayoutParams(this.coverWidth, this.coverHeight);
        // Rule 15 centers the cover vertically.
        coverParams.addRule(15);
        // Worked margins: left and right are 20 - 3 = 17 dp, top is 14 - 3 = 11 dp, and bottom is
        // 14 - 6 = 8 dp.
        coverParams.setMargins(this.sideMargin - this.smallMargin, this.topGap - this.smallMargin, this.sideMargin - this.smallMargin, this.topGap - this.mediumMargin);
        addView(this.coverView, coverParams);
        this.voiceView = new ImageView(context);
        this.voiceView.setId(R.id.id_voice_view);
        this.voiceView.setImageResource(R.drawable.ic_ting);
        RelativeLayout.LayoutParams voiceParam = new RelativeLayout.LayoutParams(-2, -2);
        // Aligned to the cover's left and bottom edges with a 6 - 1 = 5 dp left inset and 9 dp
        // bottom inset. Because it is added after the cover, it draws over the cover's lower
        // corner.
        voiceParam.addRule(5, R.id.id_book);
        voiceParam.addRule(8, R.id.id_book);
        voiceParam.leftMargin = this.mediumMargin - this.tinyMargin;
        voiceParam.bottomMargin = this.bottomGap;
        addView(this.voiceView, voiceParam);
        this.titleView = new TextView(context);
        this.titleView.setId(R.id.id_tv_title);
        this.titleView.setSingleLine();
        this.titleView.setTextSize(1, 14.0f);
        this.titleView.setTextColor(-13421773);
        this.titleView.setEllipsize(TextUtils.TruncateAt.END);
        this.titleView.setCompoundDrawablePadding(this.smallMargin);
        RelativeLayout.LayoutParams titleParam = new RelativeLayout.LayoutParams(-2, -2);
        // Sits right of the cover and aligned with its top. The 90 dp right margin leaves room at
        // the right edge for the button area.
        titleParam.addRule(1, R.id.id_book);
        titleParam.addRule(6, R.id.id_book);
        titleParam.topMargin = this.smallMargin;
        titleParam.rightMargin = this.titleRightMargin;
        addView(this.titleView, titleParam);
        this.cartoonMarkView = new TextView(context);
        this.cartoonMarkView.setId(R.id.id_cartoon_mark);
        RelativeLayout.LayoutParams cartoonMarkParam = new RelativeLayout.LayoutParams(-2, -2);
        addView(this.cartoonMarkView, cartoonMarkParam);
        this.timeView = new TextView(context);
        this.timeView.setId(R.id.id_time);
        this.timeView.setTextSize(1, 11.0f);
        this.timeView.setTextColor(-6710887);
        RelativeLayout.LayoutParams timeParam = new RelativeLayout.LayoutParams(-2, -2);
        // Also right of the cover, but aligned with the cover's bottom and raised 9 dp.
        timeParam.addRule(1, R.id.id_book);
        timeParam.addRule(8, R.id.id_book);
        timeParam.bottomMargin = this.bottomGap;
        addView(this.timeView, timeParam);
        this.actionButton = new TextView(context);
        this.actionButton.setId(R.id.id_action);
        this.actionButton.setBackgroundResource(R.drawable.selector_bg_btn_stroke);
        this.actionButton.setTextColor(getResources().getColorStateList(R.color.color_dj_btn_selector));
        this.actionButton.setTextSize(1, 11.0f);
        this.actionButton.setClickable(true);
        this.actionButton.setGravity(17);
        // The width reuses the cover height (61 dp) and the height is 22 dp. Rules 11 and 15 pin
        // the button to the right edge, centered vertically.
        RelativeLayout.LayoutParams actionParam = new RelativeLayout.LayoutParams(this.coverHeight, this.actionHeight);
        actionParam.addRule(11);
        actionParam.addRule(15);
        actionParam.rightMargin = this.sideMargin;
        addView(this.actionButton, actionParam);
        // Takes the same spot as the action button, and setMode shows only one of them. It is
        // neither clickable nor focusable, so taps reach the row, whose click handler toggles it.
        this.selectBox = new ZyCircleCheckBox(context);
        this.selectBox.setId(R.id.id_select);
        this.selectBox.setFocusable(false);
        this.selectBox.setClickable(false);
        RelativeLayout.LayoutParams selectParam = new RelativeLayout.LayoutParams(-2, -2);
        selectParam.addRule(11);
        selectParam.addRule(15);
        selectParam.rightMargin = this.sideMargin;
        addView(this.selectBox, selectParam);
        View lineBg = new View(context);
        lineBg.setId(R.id.lineBg);
        lineBg.setBackgroundResource(R.drawable.drawable_common_divide_line);
        RelativeLayout.LayoutParams paramLineBg = new RelativeLayout.LayoutParams(-1, getResources().getDimensionPixelSize(R.dimen.common_divide_line));
        // A divider along the bottom edge, inset 20 dp on each side.
        paramLineBg.addRule(12);
        paramLineBg.leftMargin = this.sideMargin;
        paramLineBg.rightMargin = this.sideMargin;
        addView(lineBg, paramLineBg);
        // Rows start in normal mode: the button is visible and the box is gone.
        setMode(false);
        // Reading the field at tap time lets the listener be set or swapped after construction.
        // With no listener, the tap is consumed and nothing happens.
        this.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ReadHistoryLayout.this.actionClickListener != null) {
                    ReadHistoryLayout.this.actionClickListener.onClick(v);
                }
            }
        });
    }

    public void setActionClickListener(View.OnClickListener l) {
        this.actionClickListener = l;
    }

    /**
     * 8 is GONE and 0 is VISIBLE, so the hidden control takes no space.
     */
    public void setMode(boolean isMore) {
        if (isMore) {
            this.actionButton.setVisibility(8);
            this.selectBox.setVisibility(0);
            return;
        }
        this.actionButton.setVisibility(0);
        this.selectBox.setVisibility(8);
    }

    public void setData(ReadHistoryItem item, boolean isCheck, String keyword) {
        // Compares identity, not equals, so rebinding the same object skips the heavier updates
        // below.
        boolean isChanged = this.book != item;
        this.book = item;
        // Label order: open when PluginRely.isExistInBookshelf is true for the parsed bookId,
        // otherwise downloading if the item's selected flag is set, otherwise add to bookshelf.
        // This runs on every bind, so the label follows flags changed by the adapter's click
        // handling.
        this.actionButton.setText(PluginRely.isExistInBookshelf(Integer.parseInt(item.bookId)) ? R.string.open : item.selected ? R.string.download_text_downloading : R.string.add_to_bookshelf);
        this.selectBox.setChecked(isCheck);
        if (isChanged) {
            this.titleView.setText(buildHighlightedTitle(item.name, keyword));
            // Type 28 gets the ic_cartoon drawable at the title's end. Other types clear it, which
            // matters because a recycled row may still carry it.
            if (item.type == 28) {
                this.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_cartoon, 0);
            } else {
                this.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            }
            this.timeView.setText(this.dateFormat.format(Long.valueOf(item.updateTime)));
            // The voice badge is shown only for items whose isSpecialType returns true.
            this.voiceView.setVisibility(item.isSpecialType() ? 0 : 8);
            Drawable draw = this.coverView.getDrawable();
            if (draw instanceof DrawableCover) {
                final DrawableCover cover = (DrawableCover) draw;
                // Resetting to the default cover first keeps a recycled row from showing the
                // previous book's image while the new one loads.
                Bitmap defaultBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.cover_default);
                cover.setCoverAnim(defaultBitmap, this.coverView);
                cover.invalidateSelf();
                // bookId is parsed again here, and the requested size matches the cover's 45 x 61
                // dp.
                PluginRely.loadImage(CoverUrlHelper.getCoverUrl(item.type, Integer.valueOf(item.bookId).intValue()), new ZyImageLoaderListener() {
                    // Errors are ignored, which leaves the default cover in place.
                    @Override
                    public void onError(Exception e, String bookUrl, Drawable errorDrawable) {
                    }

                    @Override
                    public void onResponse(Bitmap response, String bookUrl, boolean isTempUrl) {
                        // The row may have been rebound to another item before this image arrived,
                        // so a stale bitmap is dropped rather than showing the wrong cover.
                        if (ReadHistoryLayout.this.book != item) {
                            return;
                        }
                        cover.setCover(response);
                        cover.invalidateSelf();
                    }
                }, this.coverWidth, this.coverHeight, Bitmap.Config.ARGB_8888);
            }
        }
    }

    /**
     * Returns name unchanged when either argument is null or empty. Otherwise every literal,
     * case-sensitive occurrence of keyword is wrapped with the cloud_search_text format, and the
     * whole string is parsed as HTML. For example, name "abab" with keyword "ab" gets both
     * occurrences wrapped.
     */
    public CharSequence buildHighlightedTitle(String name, String keyword) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(keyword)) {
            return name;
        }
        String name2 = name.replace(keyword, String.format(APP.getString(R.string.cloud_search_text), keyword));
        return Html.fromHtml(name2);
    }
}
