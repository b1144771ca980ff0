/*
 * Builds the "mine" page: a header view above a column of item rows, with user actions forwarded
 * to a MinePresenter that the constructor creates. onCreateView inflates and wires the views once
 * and reuses them afterwards, while updateBackground reapplies theme backgrounds on every view
 * creation and on each theme change. The resumed flag, set in onResume and cleared in onPause,
 * gates row clicks, header login and info clicks, restarting the header animation and showing the
 * guide. The presenter pushes state back through the public show and set methods, and a broadcast
 * for MsgCenterManager.ACTION_MSG_NUM refreshes the message row's red point.
 */
package com.torbedor.iReader.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import account.MineInfo;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.guide.GuideView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.MinePresenter;
import com.torbedor.iReader.ui.view.WaveDrawable;
import com.torbedor.iReader.ui.view.mine.AccountLineView;
import com.torbedor.iReader.ui.view.mine.MineHeadView;
import com.torbedor.iReader.ui.view.widget.ItemLineView;

public class MineFragment extends BaseFragment<MinePresenter> implements View.OnClickListener,
        OnThemeChangedListener, MineHeadView.OnMeHeadViewListener, ItemLineView.OnItemListener {
    private ScrollView scrollView;
    private ItemLineView msgItem;
    private AccountLineView accountItem;
    private ItemLineView vouchersItem;
    private ItemLineView vipItem;
    private ItemLineView myBooksItem;
    private ItemLineView settingItem;
    private ItemLineView likeItem;
    private ItemLineView nightModeItem;
    private ItemLineView helpItem;
    private ItemLineView satisfactionItem;
    private MineHeadView headView;
    /**
     * Created once and kept for the fragment's lifetime, so later onCreateView calls return the
     * same view tree with its listeners and padding already in place.
     */
    private View rootView;
    /**
     * True only between onResume and onPause; clicks, header animation and the guide check it so
     * nothing fires while the page is in the background.
     */
    private boolean resumed;
    /**
     * Created lazily on the first guide display and reused afterwards; onPause dismisses it if it
     * exists.
     */
    private GuideView guide;

    public MineFragment() {
        // Set in the constructor so mPresenter exists before any view callback can reach it.
        setPresenter(new MinePresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The whole block runs once, so the status bar padding below is added only one time,
        // however often the view is recreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_me, container, false);
            // This id comes from the support design library's R, not the app's R.
            scrollView = (ScrollView) rootView.findViewById(android.support.design.R.id.scrollView);
            msgItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_msg);
            accountItem = (AccountLineView) rootView.findViewById(R.id.me_list_item_account);
            vouchersItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_vouchers);
            vipItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_vip);
            myBooksItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_mybooks);
            settingItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_setting);
            likeItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_like);
            nightModeItem = (ItemLineView) rootView.findViewById(R.id.me_list_item__nightmode);
            helpItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_help);
            headView = (MineHeadView) rootView.findViewById(R.id.me_head_view);
            satisfactionItem = (ItemLineView) rootView.findViewById(R.id.mine_satisfaction);
            msgItem.setOnItemListener(this);
            // The account row is registered as a plain click listener, while the other rows use
            // setOnItemListener.
            accountItem.setOnClickListener(this);
            vouchersItem.setOnItemListener(this);
            vipItem.setOnItemListener(this);
            myBooksItem.setOnItemListener(this);
            settingItem.setOnItemListener(this);
            likeItem.setOnItemListener(this);
            nightModeItem.setOnItemListener(this);
            helpItem.setOnItemListener(this);
            satisfactionItem.setOnItemListener(this);
            headView.setOnMeHeadViewListener(this);
            ((ViewGroup) rootView.findViewById(R.id.scroll_content)).setClipToPadding(true);
            /*透明状态栏时，顶部间距加上状态栏高度*/
            if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
                // Example: an original top padding of 16 px and a 24 px status bar give a top
                // padding of 40 px.
                scrollView.setPadding(scrollView.getPaddingLeft(), scrollView.getPaddingTop() +
                                Util.getStatusBarHeight(), scrollView.getPaddingRight(),
                        scrollView.getPaddingBottom());
            }
        }
        // Outside the once-only block, so a theme change made while the view was detached is
        // applied when it is shown again.
        updateBackground();
        return rootView;
    }

    private void updateBackground() {
        rootView.findViewById(R.id.scroll_content).setBackgroundDrawable(ThemeUtil.getContentBackground());
        //头部背景色
        Drawable bg;
        // The theme's waveAnimate flag decides between an animated WaveDrawable tinted with
        // theme_wave_color and a static header drawable.
        if (ThemeManager.getInstance().getBoolean(R.bool.waveAnimate)) {
            //动画
            bg = new WaveDrawable(ThemeManager.getInstance().getColor(R.color.theme_wave_color));
        } else {
            bg = ThemeManager.getInstance().getDrawable(R.drawable.scroll_header_background);
        }
        // API 19 及以下头部使用软件绘制
        if (android.os.Build.VERSION.SDK_INT <= 19) {
            // On API 19 and below the header is switched to a software layer before the new
            // background is set.
            ViewCompat.setLayerType(headView, ViewCompat.LAYER_TYPE_SOFTWARE, null);
        }
        headView.setBackgroundDrawable(bg);
    }

    @Override
    public void onThemeChanged(boolean isNight) {
        super.onThemeChanged(isNight);
        headView.onThemeChanged();
        updateBackground();
        notifyItemsThemeChanged();
        // updateBackground has just installed a new, unstarted drawable, so it is started again
        // only while the page is visible; onResume starts it otherwise.
        if (resumed) {
            startHeaderAnimation();
        }
    }

    private void notifyItemsThemeChanged() {
        // Each row receives true; the satisfaction row is not included in this list.
        nightModeItem.onThemeChanged(true);
        vouchersItem.onThemeChanged(true);
        msgItem.onThemeChanged(true);
        vipItem.onThemeChanged(true);
        myBooksItem.onThemeChanged(true);
        settingItem.onThemeChanged(true);
        likeItem.onThemeChanged(true);
        helpItem.onThemeChanged(true);
        accountItem.onThemeChanged(true);
    }

    public void setMsgRedPoint(boolean show) {
        msgItem.setRedPoint(show);
    }

    @Override
    protected IntentFilter getIntentFilter() {
        return new IntentFilter(MsgCenterManager.ACTION_MSG_NUM);
    }

    /** New unread counts were stored: the message row's red point follows them. */
    @Override
    protected void handlerReceive(Context context, Intent intent) {
        // The red point is shown or hidden from the manager's stored state, not from the intent's
        // extras.
        setMsgRedPoint(MsgCenterManager.getInstance().hasMsgNum());
    }

    public void setHeadStatus(int status) {
        headView.setStatus(status);
    }

    public void showUserInfo(MineInfo info) {
        headView.setStatus(info.status);
        // Example: 10 coins and 2 vouchers produce "10阅饼/2代金券" beside the account row.
        setRechargeAttr(info.asset.coin + "阅饼/" + info.asset.voucher + "代金券");
        vipItem.setRightText(info.vip.desc);
        // When logged in, the vouchers row's hint text is cleared.
        vouchersItem.setRightText("");
    }

    public void showLoggedOutState() {
        headView.showLoggedOut();
        setRechargeAttr("");
        vipItem.setRightText("");
        vouchersItem.setRightText(getString(R.string.mine_desc_vouchers));
    }

    public void updateHeadState() {
        headView.updateHead();
    }

    public void showLogoutState() {
        // Unlike showLoggedOutState, this also hides the message red point.
        headView.showLogout();
        setRechargeAttr("");
        vipItem.setRightText("");
        vouchersItem.setRightText(getString(R.string.mine_desc_vouchers));
        msgItem.setRedPoint(false);
    }

    public void setNightModeChecked(boolean checked, boolean animate) {
        nightModeItem.setChecked(checked, animate);
    }

    public void scrollToTop() {
        scrollView.scrollTo(0, 0);
    }

    private void startHeaderAnimation() {
        // Only a WaveDrawable background is animated; a static theme drawable is left alone.
        if (headView.getBackground() != null && headView.getBackground() instanceof WaveDrawable) {
            ((WaveDrawable) headView.getBackground()).start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared first so clicks and the pending guide runnable see the paused state.
        resumed = false;
        if (guide != null) {
            guide.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The animation starts before resumed is set; showGuide then runs with resumed already
        // true.
        startHeaderAnimation();
        resumed = true;
        showGuide();
    }

    @Override
    public void onDestroy() {
        // headView is null if onCreateView never ran for this instance.
        if (headView != null) {
            headView.release();
        }
        super.onDestroy();
    }

    @Override
    public void onHeadLoginClick() {
        if (!resumed) return;
        mPresenter.onHeadLoginClick();
    }

    @Override
    public void onHeadInfoClick() {
        if (!resumed) return;
        mPresenter.onHeadInfoClick();
    }

    @Override
    public void onHeadVipClick() {
        // Unlike the login and info clicks, this one is forwarded even while paused.
        mPresenter.onHeadVipClick();
    }

    private void showGuide() {
        // Key "guide11" is the same preference name written below when the guide is skipped.
        if (GuideHelper.needShowGuide("guide11", 1002)) {
            // Posted so the account row has been laid out and measured before its position is
            // read.
            accountItem.post(new Runnable() {
                @Override
                public void run() {
                    int[] anchorLoc = new int[2];
                    accountItem.getLocationInWindow(anchorLoc);
                    // Converts the window y to a position below the status bar and then to the
                    // row's vertical middle: window y 300, status bar 24 and height 80 give 316.
                    anchorLoc[1] -= Util.getStatusBarHeight();
                    anchorLoc[1] += accountItem.getMeasuredHeight() / 2;
                    // If the page was paused before this runnable ran, the guide is recorded as
                    // shown in SPHelperTemp instead of being displayed.
                    if (!resumed) {
                        //后台，引导显示后不再显示。
                        SPHelperTemp.getInstance().setBoolean("guide11", true);
                        return;
                    }
                    if (guide == null) {
                        guide = new GuideView();
                    }
                    guide.show(getActivity(), getView(), anchorLoc, "guide11");
                }
            });
        }
    }

    @Override
    public void onCheckedChanged(View view, boolean checked) {
        // Only the night mode row's switch is acted on; checked changes from other rows are
        // ignored.
        if (view == nightModeItem) {
            mPresenter.onNightModeChanged(checked);
        }
    }

    @Override
    public void onClick(View v) {
        if (!resumed) return;
        // Clicks that Util.inQuickClick(200) reports as too quick are dropped, so repeated taps do
        // not open a screen twice.
        if (Util.inQuickClick(200)) return;
        if (v == msgItem) {
            mPresenter.onMsgClick();
            // The red point is cleared locally right after the presenter handles the click,
            // without waiting for a new broadcast.
            msgItem.clearRedPoint();
        } else if (v == accountItem) {
            mPresenter.onAccountClick();
        } else if (v == vouchersItem) {
            mPresenter.onVouchersClick();
        } else if (v == vipItem) {
            mPresenter.onVipClick();
        } else if (v == myBooksItem) {
            mPresenter.onMyBooksClick();
        } else if (v == settingItem) {
            mPresenter.onSettingClick();
        } else if (v == likeItem) {
            mPresenter.onLikeClick();
        } else if (v == nightModeItem) {
            mPresenter.onNightModeClick();
        } else if (v == helpItem) {
            mPresenter.onHelpClick();
        } else if (v == satisfactionItem) {
            mPresenter.onSatisfactionClick();
        }
    }

    public void refreshHeadView() {
        // The refresh is deferred through the fragment's handler rather than run inline in the
        // caller.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                headView.refresh();
            }
        });
    }

    private void setRechargeAttr(String text) {
        // Sets the account row's text together with a "充值" action; tapping it first sends a click
        // statistic (page "mine", type "recharge") through PluginRely and then asks the presenter
        // to open recharge.
        accountItem.setAttr(text, "充值", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //充值点击统计。
                ArrayMap<String, String> click_map = new ArrayMap<>();
                click_map.put("page_type", "mine");
                click_map.put("cli_res_type", "recharge");
                PluginRely.clickEvent(click_map, true, null);
                mPresenter.onRechargeClick();
            }
        });
    }
}
