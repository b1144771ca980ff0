/*
 * Builds the discover tab: a themed header, a scroll view of tappable item rows with optional
 * badges, and a play-trends entry bound for the fragment's lifetime. The root view is inflated
 * once and reused on later onCreateView calls, while applyTheme runs on every creation and theme
 * change. showData rebuilds the rows from a DiscoverData, each row carrying its LineItemData as
 * tag. Clicks are ignored unless the fragment is resumed, and a handled click clears the row's
 * badge before the presenter reacts. updateBadge asks the presenter whether to show a badge and
 * stores that answer in the item's focus info.
 */
package com.torbedor.iReader.ui.fragment;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.discover.DiscoverData;
import com.torbedor.iReader.discover.LineItemData;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.DiscoverPresenter;
import com.torbedor.iReader.ui.view.WaveDrawable;
import com.torbedor.iReader.ui.view.discover.DiscoverItemLineView;
import com.torbedor.iReader.ui.view.widget.ItemLineView;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import playtrends.PlayTrendsBinder;

public class DiscoverFragment extends BaseFragment<DiscoverPresenter> implements OnThemeChangedListener, ItemLineView.OnItemListener
{
    private View titleView;
    private ViewGroup contentLayout;
    private View rootView;
    private View scrollContent;
    private ScrollView scrollView;

    private PlayTrendsView trendsView;
    /**
     * True between onResume and onPause; onClick drops taps outside that window.
     */
    private boolean resumed;

    public DiscoverFragment()
    {
        super();
        setPresenter(new DiscoverPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The cached root keeps its rows and scroll position when the view is created again; only
        // the first call inflates, looks up views and binds.
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.fragment_discover, container, false);
            scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
            titleView = rootView.findViewById(R.id.tv_discover);
            scrollContent = rootView.findViewById(R.id.scroll_content);

            // 绑定播放组件到发现页
            trendsView = (PlayTrendsView) rootView.findViewById(R.id.audio_playentry_discover);
            // Paired with unbind in onDestroy, not in a view callback, so the binding spans view
            // recreation.
            PlayTrendsBinder.bind(trendsView);

            contentLayout = (ViewGroup) rootView.findViewById(R.id.content);

            // Moves the content below a transparent status bar, once, when the root is made.
            if (((ActivityBase) getActivity()).isTransparentStatusBarAble())
            {
                // Inside the first-inflate branch, so the status bar height is added to the top
                // padding once and not again on each recreation.
                scrollView.setPadding(scrollView.getPaddingLeft(), scrollView.getPaddingTop() + Util.getStatusBarHeight(), scrollView.getPaddingRight(), scrollView.getPaddingBottom());
            }
        }
        applyTheme();
        return rootView;
    }

    private void applyTheme()
    {
        // Reads ThemeManager on every call, so calling it again after a theme change replaces both
        // backgrounds.
        scrollContent.setBackgroundDrawable(ThemeUtil.getContentBackground());

        Drawable drawable;
        // A theme flag picks an animated WaveDrawable in the theme's wave color or the theme's
        // static header drawable; only a WaveDrawable is started in onResume.
        if (ThemeManager.getInstance().getBoolean(R.bool.waveAnimate))
        {
            drawable = new WaveDrawable(ThemeManager.getInstance().getColor(R.color.theme_wave_color));
        }
        else
        {
            drawable = ThemeManager.getInstance().getDrawable(R.drawable.scroll_header_background);
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
        {
            // On KitKat and older the title view is switched to a software layer before the
            // background is set.
            ViewCompat.setLayerType(titleView, ViewCompat.LAYER_TYPE_SOFTWARE, null);
        }
        titleView.setBackgroundDrawable(drawable);
    }

    @Override
    public void onThemeChanged(boolean nightModeChange)
    {
        super.onThemeChanged(nightModeChange);
        applyTheme();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (titleView.getBackground() != null && titleView.getBackground() instanceof WaveDrawable)
        {
            ((WaveDrawable) titleView.getBackground()).start();
        }
        resumed = true;
    }

    @Override
    public void onDestroy()
    {
        // Releases the binding made in onCreateView.
        PlayTrendsBinder.unbind(trendsView);
        super.onDestroy();
    }

    @Override
    public void onCheckedChanged(View view, boolean isChecked)
    {
    }

    @Override
    public void onClick(View view)
    {
        if (!resumed)
        {
            return;
        }
        // Only ItemLineView rows tagged with LineItemData count, and addItem sets both. The badge
        // is cleared on the row before the presenter handles the item.
        if (view instanceof ItemLineView && (view.getTag() != null) && (view.getTag() instanceof LineItemData))
        {
            resetItem((ItemLineView) view);
            mPresenter.onItemClicked((LineItemData) view.getTag());
        }
    }

    public void showData(DiscoverData datas)
    {
        // Old rows are removed first, so repeated calls replace rather than append. Every item
        // gets a divider after it, the last one included.
        contentLayout.removeAllViews();
        for (LineItemData data : datas.items)
        {
            addItem(data);
            addDivider();
        }
    }

    private void addItem(LineItemData data)
    {
        DiscoverItemLineView item = new DiscoverItemLineView(getActivity());
        item.setTitle(data.title);

        // Icon choice: a non-empty icon string goes to setLeftIcon over a transparent placeholder,
        // a non-zero resId uses that drawable, and otherwise a transparent drawable keeps the slot
        // empty.
        if (!TextUtils.isEmpty(data.icon))
        {
            item.setIconDrawable(new ColorDrawable(0));
            item.setLeftIcon(data.icon);
        }
        else if (data.resId != 0)
        {
            item.setIconDrawable(getResources().getDrawable(data.resId));
        }
        else
        {
            item.setIconDrawable(new ColorDrawable(0));
        }
        item.setContentDescription("ceshiyixiaha");
        item.setArrowDrawable(getResources().getDrawable(R.drawable.arrow_next));

        item.setTag(data);
        item.setOnItemListener(this);
        // Called after setTag so the row is complete; a null or empty key from redPointKey leaves
        // the badge off and focus unchanged.
        updateBadge(item, data.focus, mPresenter.redPointKey(data));

        // Rows are 60 dp tall with 20 dp horizontal padding, converted with dipToPixel2.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Util.dipToPixel2(getActivity(), 60));
        item.setPadding(Util.dipToPixel2(getActivity(), 20), 0, Util.dipToPixel2(getActivity(), 20), 0);
        addThemeView(item, "background", R.drawable.theme_item_bg_selector);
        addThemeView(item);
        contentLayout.addView(item, lp);
    }

    private void addDivider()
    {
        View divider = new View(getActivity());
        divider.setBackgroundResource(R.drawable.drawable_common_divide_line);
        // The divider is 1 pixel high, not 1 dp, and inset 15 dp on each side.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        lp.leftMargin = Util.dipToPixel2(getActivity(), 15);
        lp.rightMargin = Util.dipToPixel2(getActivity(), 15);
        contentLayout.addView(divider, lp);
    }

    public void updateBadge(DiscoverItemLineView item, LineItemData.FocusInfo focus, String key)
    {
        if (TextUtils.isEmpty(key))
        {
            return;
        }
        // The presenter's answer is written back to focus.show, so the data object records whether
        // the badge is shown.
        focus.show = mPresenter.shouldShowRedPoint(key, focus);
        if (!focus.show)
        {
            //不显示，重置状态
            item.setNewRedPointVisibility(false);
            item.setRightText("");
            return;
        }
        // focus_style_3 shows only the red point and focus_style_4 only focus.text on the right;
        // any other style shows neither, even when show is true.
        if ("focus_style_3".equals(focus.style))
        {
            item.setNewRedPointVisibility(true);
            item.setRightText("");
        }
        else if ("focus_style_4".equals(focus.style))
        {
            item.setNewRedPointVisibility(false);
            item.setRightText(focus.text);
        }
        else
        {
            item.setNewRedPointVisibility(false);
            item.setRightText("");
        }
    }

    private void resetItem(ItemLineView item)
    {
        // Clears both badge forms that updateBadge can set, the red point and the right text.
        item.clearRedPoint();
        item.setRightText("");
    }

    public void scrollToTop()
    {
        scrollView.scrollTo(0, 0);
    }
}
