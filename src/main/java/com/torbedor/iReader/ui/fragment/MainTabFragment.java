/*
 * Builds the main screen's bottom tab bar and runs one child fragment per tab by hand, calling
 * each child's lifecycle methods directly instead of going through a FragmentManager. onCreateView
 * adds the tab buttons, picks the first tab from saved state, app state, network, login and the
 * day of month, shows it, and one second later builds the remaining tabs in the background. The
 * current index lives in the static MainTabConfig.currentPosition, shared by every instance, while
 * fragmentSlots keeps each built child and the Bundle it saved when last hidden. Back presses,
 * results, menu and multi-window events are passed on to the current tab or to every built tab. It
 * also keeps the red points and a floating community-message tip above the mine tab, which is held
 * back by a ready flag, a config switch, a minimum interval and message timestamps.
 */
package com.torbedor.iReader.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentHostCallback;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.adThird.TDHelper;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.AppState;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.guide.GuideView;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;
import com.torbedor.iReader.ui.presenter.MainTabPresenter;
import com.torbedor.iReader.ui.view.widget.MainTabItemView;

import dialog.BookshelfDialogManager;
import mine.MineActivityManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tab index 0 to 3 lines up with the content descriptions set in addTabViews: bookshelf,
 * bookstore, discovery and mine.
 */
public class MainTabFragment extends BaseFragment<MainTabPresenter> {

    /**
     * Holds a built tab fragment together with the Bundle it filled in hideCurrentTab; an array
     * entry that is still null means that tab has not been built yet.
     */
    static class TabSlot {
        BaseFragment fragment;
        Bundle savedState;
    }

    /** 已经被创建出来的fragment */
    private TabSlot[] fragmentSlots = new TabSlot[MainTabConfig.tabCount];

    /*容器*/
    private NightAnimateMainTabFrameLayout tabLayout;

    /**
     * setReady(true) shows a tip that maybeShowCommunityTip put off while this was false.
     */
    private boolean ready;    // 为false时暂缓展示社区消息提示

    /*是否恢复*/
    private boolean resumed;

    /**
     * Key under which onSaveInstanceState writes the current tab index and resolveInitialTab reads
     * it back, with -1 when it is missing.
     */
    public static final String tabFocusKey = "tabFocus";
    /**
     * SPHelperTemp flag that becomes true the first time tab 2 is shown; after that
     * updateDiscoveryRedPoint keeps the discovery red point hidden.
     */
    public static final String discoveryGuideRedPointKey = "discovery_guide_red_point";

    /**
     * Created once in scheduleGuide and reused by every delayed guide run.
     */
    private GuideView guideHelper;

    // 社区消息提示
    private LinearLayout communityTipLayout;
    /**
     * Set before the tip's layout work is posted and cleared only by hideCommunityTip, so
     * showCommunityTip returns at its first check until the tip has been hidden.
     */
    private boolean communityTipShown; // 记录提示是否正在展示
    // 待展示的社区消息提示标识
    private boolean pendingCommunityTip;

    /**
     * The presenter is bound here because showTab calls mPresenter.onBookStoreSelected whenever
     * tab 1 is shown.
     */
    public MainTabFragment() {
        super();
        setPresenter(new MainTabPresenter(this));
    }

    /**
     * The message 910041 switches to tab 1 and sends a copy with the same arg1 through getHandler,
     * which now returns the tab 1 fragment's handler, so that child gets the copy. Only this case
     * consumes the message; 910031 refreshes the red points and still goes on to super.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean hr = false;
        int what = msg.what;
        switch (what) {
            case 910041:
                switchTab(1);
                // It is obtained after switchTab, so the message targets the new current tab's
                // handler and not the one that received the original.
                Message gotoBookMall = getHandler().obtainMessage();
                gotoBookMall.what = 910041;
                gotoBookMall.arg1 = msg.arg1;
                getHandler().sendMessage(gotoBookMall);
                hr = true;
                break;
            case 910031:
                refreshRedPoint();
                break;
            default:
                break;
        }
        if (hr) {
            return hr;
        }
        return super.handleMessage(msg);
    }

    /**
     * The view handed back is the container itself and not an inflated layout; the tab buttons
     * must be added before switchTab, because setTabSelected finds buttons by index in tabLayout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.time("MainTabFragment onCreateView");
        if (container instanceof NightAnimateMainTabFrameLayout) {
            tabLayout = (NightAnimateMainTabFrameLayout) container;
        }
        addTabViews(tabLayout);
        int tab = resolveInitialTab(savedInstanceState);

        LOG.time("MainTabFragment setPosition start");
        switchTab(tab);
        /*加载其他tab fragment*/
        preloadTabs(savedInstanceState);
        addThemeView(tabLayout);
        return tabLayout;
    }

    /**
     * The base choice is the saved index or tab 1. With a network (net type other than -1), the
     * last AppState overrides it, using the same codes reportTabSwitch writes: 1 gives the shelf,
     * 3 discovery, 4 mine, 5 the store. Without a network the result is tab 0. A logged-in user is
     * then sent to the store on the first launch of a day, and a user who is not logged in goes to
     * the store until the guide has been shown.
     */
    private int resolveInitialTab(Bundle savedInstanceState) {
        int tab;
        if (savedInstanceState == null) {
            // currentPosition is static and may still hold the index from an earlier instance;
            // showTab returns early when asked for that same index and would leave the container
            // empty.
            MainTabConfig.currentPosition = -1;
            SPHelper.getInstance().getBoolean("enterBookStore", false);
            tab = 1;

        } else {
            tab = savedInstanceState.getInt(tabFocusKey, -1);
            // This instance has no tab built yet, so the shared position is reset as well.
            MainTabConfig.currentPosition = -1;
        }

        if (Device.getNetType() != -1) {
            int state = AppState.getState();
            switch (state) {
                case 1:
                    // When the shelf database holds exactly one book, the store tab opens;
                    // otherwise the shelf opens.
                    tab = DBAdapter.getInstance().queryALLBook().size() == 1 ? 1 : 0;
                    break;
                case 3:
                case 4:
                    // Discovery (3) or mine (4) is kept only if the user came back within
                    // APP_LAUNCH_INTERVAL hours of leaving. Example: 1 hour allowed, away 2 hours,
                    // so 7,200,000 ≥ 3,600,000 and tab 1 is used instead.
                    tab = state == 3 ? 2 : 3;
                    long keyHomeTime = SPHelperTemp.getInstance().getLong("sp_home_key", 0);
                    int hours = SPHelperTemp.getInstance().getInt("APP_LAUNCH_INTERVAL", 1);
                    // Computed in int, so an interval above 596 hours wraps past
                    // Integer.MAX_VALUE; an interval of 0 always sends the user to the store.
                    int milliseconds = hours * 3600 * 1000;
                    // 间隔为0，或离开app超过一定时间，返回书城tab
                    tab = (milliseconds == 0 || keyHomeTime != 0 && System.currentTimeMillis() - keyHomeTime >= milliseconds) ? 1
                            : tab;
                    // Clearing the home-key time means that on a later launch without a newly
                    // recorded time, keyHomeTime is 0, the elapsed test is false and the saved tab
                    // is kept.
                    SPHelperTemp.getInstance().setLong("sp_home_key", 0);
                    break;
                case 5:
                    tab = 1;
                    break;
                default:
                    break;
            }
        } else {
            tab = 0;
        }
        // 每天首次启动打开书城tab
        int lastDay = SPHelper.getInstance().getInt("key_to_store_day_of_month", -1);
        // Calendar.DATE is the day of the month, so the 5th of one month compares equal to the 5th
        // of the next and no store redirect happens then.
        int today = Calendar.getInstance().get(Calendar.DATE);

        if (Account.getInstance().isLoggedIn()) {
            if (lastDay == today || Device.getNetType() == -1) {
                tab = tab;

            } else {
                // Writing today's date first means only the first launch of that day takes this
                // branch; state 5 is also what reportTabSwitch writes for the store.
                SPHelper.getInstance().setInt("key_to_store_day_of_month", today);
                tab = 1;
                AppState.setState(5);

            }
        } else {
            // If the guide has not been shown, the result is tab 0 when there is no network and
            // tab 1 otherwise, whatever was chosen above.
            tab = GuideHelper.isGuideShown() ? tab : (Device.getNetType() == -1 ? 0 : 1);
        }
        LOG.W("initPosition", "position = " + tab);
        return tab;
    }

    /**
     * Builds every missing tab one second after the view is created, in the same order
     * obtainFragment uses. The runnable goes to getHandler, which by then is the current tab's
     * handler. The views are not added to tabLayout here; showTab adds each one when it has no
     * parent.
     */
    private void preloadTabs(final Bundle savedInstanceState) {
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < fragmentSlots.length; i++) {
                    if (fragmentSlots[i] == null || fragmentSlots[i].fragment == null) {
                        TabSlot slot = new TabSlot();
                        BaseFragment fragment = MainTabConfig.createFragment(i);
                        fragment.setCoverFragmentManager(getCoverFragmentManager());
                        // mParentFragment, mHost and mView are support-library Fragment fields
                        // that are written by reflection; mView is what the child's getView()
                        // returns, and showTab relies on it.
                        Util.setField(fragment, "mParentFragment", MainTabFragment.this);
                        Util.setField(fragment, "mHost", new FragmentHostCallback(getContext(), new Handler(), 0) {
                            @Override
                            public Object onGetHost() {
                                return null;
                            }
                        });
                        fragment.onAttach(getActivity());
                        fragment.onCreate(savedInstanceState);
                        View v = fragment.onCreateView(fragment.getLayoutInflater(), tabLayout, savedInstanceState);
                        // A view that already has a parent is used as it is; otherwise it is
                        // wrapped, and the wrapper becomes the fragment's view and what showTab
                        // later adds.
                        if (v.getParent() == null) {
                            v = WrapNoSaveStateFrameLayout.wrap(v);
                        }
                        Util.setField(fragment, "mView", v);
                        fragment.onViewCreated(v, savedInstanceState);
                        fragment.onActivityCreated(savedInstanceState);
                        fragment.setParentCallbak(MainTabFragment.this);
                        slot.fragment = fragment;
                        fragmentSlots[i] = slot;
                    }
                }
            }
        }, 1000);
    }

    /**
     * The tag set on each button is the index that tabClickListener reads back. hostArray has four
     * entries, so the config list must not hold more than four tabs. Every button starts
     * unselected, and showTab then selects one.
     */
    private void addTabViews(NightAnimateMainTabFrameLayout tabLayout) {
        final List<MainTabConfig.BookStoreBottomTab> tabs = MainTabConfig.getTabs();
        final int size = tabs.size();
        String hostArray[] = {"bookshelf_button","bookstore_button","discovery_button","mine_button"};
        for (int i = 0; i < size; i++) {
            final MainTabConfig.BookStoreBottomTab tab = tabs.get(i);
            final MainTabItemView itemView = new MainTabItemView(getActivity(), tab.type);
            itemView.setTopIconResId(tab.tabIconNormal, tab.tabIconSelected);
            itemView.setBottomText(getResources().getString(tab.tabName));
            Util.setContentDesc(itemView,hostArray[i]);
            itemView.setTag(i);
            itemView.setOnClickListener(tabClickListener);
            tabLayout.addTab(itemView);
            setTabSelected(i, false);
            addThemeView(itemView);
        }
    }

    /**
     * Records the tab as an AppState code (0→1, 1→5, 2→3, 3→4) that resolveInitialTab reads on the
     * next launch to reopen that tab, then sends a tab_bar switch click event carrying the index.
     */
    private void reportTabSwitch(int position) {
        switch (position) {
            case 0:
                AppState.setState(1);
                //上报切换为书架
                TDHelper.onEvent(getActivity(), "bkshelf_show");
                break;
            case 1:
                AppState.setState(5);
                TDHelper.onEvent(getActivity(), "bkstore_show");
                break;
            case 2:
                AppState.setState(3);
                break;
            case 3:
                AppState.setState(4);
                break;
            default:
                break;
        }

        Map<String, String> events = new HashMap<>();
        events.put("page_type", "tab_bar");
        events.put("cli_res_type", "fn_tab");
        events.put("cli_res_id", String.valueOf(position));
        events.put("act_type", "switch");
        BEvent.clickEvent(events, true, null);
    }

    /**
     * Once a tab is current, any message or runnable sent through this fragment's handler is run
     * by the current child's handler; before the first tab is shown the base handler is used.
     */
    @Override
    public Handler getHandler() {
        final TabSlot currentSlot = getCurrentSlot();
        if (currentSlot != null) {
            return currentSlot.fragment.getHandler();
        }
        return super.getHandler();
    }

    /**
     * Returns null while currentPosition is -1, the value it holds before the first showTab, or
     * when it is outside the slot array.
     */
    private TabSlot getCurrentSlot() {
        if (MainTabConfig.currentPosition >= 0 && MainTabConfig.currentPosition < fragmentSlots.length) {
            return fragmentSlots[MainTabConfig.currentPosition];
        }
        return null;
    }

    /**
     * The host activity must be ActivityBookShelf; it is given the tab index plus one.
     */
    public void switchTab(int which) {
        showTab(which, null, null);
        ((ActivityBookShelf) getActivity()).updateStatusBarBackground(which + 1);
    }

    /**
     * 切换到某个位置的tab
     *
     * @param which 位置
     */
    public void showTab(int which, Bundle savedInstanceState, Bundle args) {
        // Selecting the tab that is already current does nothing, and args passed with it are not
        // applied either.
        if (which == MainTabConfig.currentPosition) {
            return;
        }

        // The outgoing tab is paused and saved while currentPosition still points at it.
        hideCurrentTab();

        BaseFragment fragment = obtainFragment(which, savedInstanceState);
        if (args != null) fragment.setArguments(args);

        View view = fragment.getView();
        // A view that already has a parent is a tab shown before and hidden with GONE, so it only
        // needs to be made visible again. A new view goes in at index 0 so it draws beneath the
        // children added later, such as the tab buttons.
        if (view.getParent() != null) {
            view.setVisibility(View.VISIBLE);
        } else {
            if (view.getLayoutParams() == null) {
                view.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
            tabLayout.addView(view, 0);
        }
        LOG.time("Maintab addView");
        // The old button is cleared before currentPosition changes; with -1, as on first launch,
        // setTabSelected does nothing.
        setTabSelected(MainTabConfig.currentPosition, false);
        setTabSelected(which, true);
        MainTabConfig.currentPosition = which;
        updateDiscoveryRedPoint(which);
        SPHelperTemp.getInstance().setInt("SP_MAIN_TAB", which);
        if (which == 1) {
            mPresenter.onBookStoreSelected();
        }
        // While this fragment isn't showing, the child is not started; its onStart and onResume
        // then come through this fragment's own forwarding.
        if (isShowing()) {
            LOG.time("fragment.onStart");
            fragment.onStart();
            LOG.time("fragment.onStart2");
            fragment.onResume();
            LOG.time("fragment.onResume");
        }
    }

    /**
     * Stops the visible child if needed, has it save into the slot's Bundle (reused and cleared,
     * or new the first time), and hides its view with GONE so it stays attached for showTab to
     * show again.
     */
    private void hideCurrentTab() {
        if (MainTabConfig.currentPosition != -1) {
            TabSlot slot = fragmentSlots[MainTabConfig.currentPosition];
            if (slot != null) {
                BaseFragment fragment = slot.fragment;
                if (isShowing()) {
                    fragment.onPause();
                    fragment.onStop();
                }

                Bundle savedState;
                if (slot.savedState == null) {
                    savedState = new Bundle();
                } else {
                    savedState = slot.savedState;
                    savedState.clear();
                }
                fragment.onSaveInstanceState(savedState);
                slot.savedState = savedState;
                if (fragment.getView() != null) {
                    fragment.getView().setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * A tab is built only when its slot is null, for example on first use or after replaceFragment
     * cleared it; otherwise the existing child is returned, with the same view and state as
     * before.
     */
    private BaseFragment obtainFragment(int which, Bundle savedInstanceState) {
        BaseFragment fragment;
        if (which == -1 || fragmentSlots[which] == null) {
            TabSlot slot = new TabSlot();
            fragment = MainTabConfig.createFragment(which);
            fragment.setCoverFragmentManager(getCoverFragmentManager());
            Util.setField(fragment, "mParentFragment", this);
            final Activity context = getActivity();
            Util.setField(fragment, "mHost",
                    new FragmentHostCallback(context, new Handler(), 0) {
                        @Override
                        public Object onGetHost() {
                            return null;
                        }
                    });
            fragment.onAttach(getActivity());
            fragment.onCreate(savedInstanceState);
            LOG.time("Maintab onCreateView");
            View v = fragment.onCreateView(fragment.getLayoutInflater(), tabLayout,
                    savedInstanceState);
            if (v.getParent() == null) {
                v = WrapNoSaveStateFrameLayout.wrap(v);
            }
            Util.setField(fragment, "mView", v);
            fragment.onViewCreated(v, savedInstanceState);
            fragment.onActivityCreated(savedInstanceState);
            fragment.setParentCallbak(this);
            slot.fragment = fragment;
            fragmentSlots[which] = slot;

        } else {
            fragment = fragmentSlots[which].fragment;
        }
        return fragment;
    }

    /**
     * The index must match the button order from addTabViews; negative values are ignored, so the
     * -1 start value is harmless.
     */
    private void setTabSelected(int position, boolean selected) {
        if (position < 0) {
            return;
        }
        MainTabItemView view = (MainTabItemView) tabLayout.getTab(position);
        view.setSelected(selected);
    }

    /**
     * The resumed flag makes sure the current child gets one onResume per onPause, even if this
     * method runs twice in a row.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!resumed) {
            TabSlot currentSlot = getCurrentSlot();
            if (currentSlot != null && currentSlot.fragment != null) {
                currentSlot.fragment.onResume();
            }
            refreshRedPoint();
        }
        resumed = true;
    }

    /**
     * The community tip is hidden too, since it is attached to the root view and would otherwise
     * stay on screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (resumed) {
            TabSlot currentSlot = getCurrentSlot();
            if (currentSlot != null && currentSlot.fragment != null) {
                currentSlot.fragment.onPause();
            }
        }
        resumed = false;
        // 隐藏社区消息提示
        if (isCommunityTipShowing()) {
            hideCommunityTip();
        }

    }

    /**
     * Only the current child is started; preloaded or hidden tabs stay stopped until showTab
     * starts them.
     */
    @Override
    public void onStart() {
        super.onStart();
        TabSlot currentSlot = getCurrentSlot();
        if (currentSlot != null && currentSlot.fragment != null) {
            currentSlot.fragment.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        TabSlot currentSlot = getCurrentSlot();
        if (currentSlot != null && currentSlot.fragment != null) {
            currentSlot.fragment.onStop();
        }
    }

    /**
     * Every built child is destroyed, including preloaded tabs that were never shown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        for (int i = 0; i < fragmentSlots.length; i++) {
            if (fragmentSlots[i] != null && fragmentSlots[i].fragment != null) {
                fragmentSlots[i].fragment.onDestroy();
            }
        }
    }

    /**
     * Each tab's Bundle is stored under its index as a string, such as "2". The current tab's
     * entry is whatever it saved when it was last hidden, because it is not asked to save again
     * here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(tabFocusKey, MainTabConfig.currentPosition);
        for (int i = 0; i < fragmentSlots.length; i++) {
            if (fragmentSlots[i] != null && fragmentSlots[i].savedState != null
                    && !fragmentSlots[i].savedState.isEmpty()) {
                outState.putBundle(String.valueOf(i), fragmentSlots[i].savedState);
            }
        }
    }

    /**
     * The current child handles the press first; only if it returns false does the base handling
     * run.
     */
    @Override
    public boolean onBackPress() {
        TabSlot currentSlot = getCurrentSlot();
        if (currentSlot != null && currentSlot.fragment != null
                && currentSlot.fragment.onBackPress()) {
            return true;
        }
        return super.onBackPress();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        for (int i = 0; i < fragmentSlots.length; i++) {
            if (fragmentSlots[i] != null && fragmentSlots[i].fragment != null) {
                fragmentSlots[i].fragment.onMultiWindowModeChanged(isInMultiWindowMode);
            }
        }
        super.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    public void setReady(boolean ready) {
        this.ready = ready;
        if (this.ready && pendingCommunityTip) {
            maybeShowCommunityTip();
        }
    }

    /**
     * Clicks within 100 ms of each other are ignored. Clicking the current tab sends 910030 to
     * that tab's own handler instead of switching. The red points are refreshed after either kind
     * of click.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Util.inQuickClick(100)) {
                return;
            }
            int position = (Integer) v.getTag();
            if (position != MainTabConfig.currentPosition) {
                switchTab(position);
                reportTabSwitch(position);
            } else {
                getHandler().sendEmptyMessage(910030);
            }
            refreshRedPoint();
        }
    };

    /**
     * The result goes to every built tab and not just the current one, so each child has to check
     * the request code itself.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (int i = 0; i < fragmentSlots.length; i++) {
            if (fragmentSlots[i] != null && fragmentSlots[i].fragment != null) {
                fragmentSlots[i].fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * BaseFragment is in another package and onFragmentResult is protected, so Java does not allow
     * calling it on another fragment object directly; it is called through reflection, and any
     * failure is only printed.
     */
    @Override
    protected void onFragmentResult(int viewId, int resultCode, Intent data) {
        // 通过反射把结果转交给当前tab的fragment
        Method onFragmentResult = Util.getMethod(BaseFragment.class, "onFragmentResult", int.class, int.class, Intent.class);
        try {
            onFragmentResult.invoke(getCurrentSlot().fragment, viewId, resultCode, data);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        super.onFragmentResult(viewId, resultCode, data);
    }

    /**
     * Returns null until all tabCount buttons have been added; index 3 is the mine button.
     */
    private MainTabItemView getMineTabView() {
        if (tabLayout.getTabCount() != MainTabConfig.tabCount) {
            return null;
        }
        return (MainTabItemView)tabLayout.getTab(3);
    }

    /**
     * Same count check as getMineTabView; index 2 is the discovery button.
     */
    private MainTabItemView getDiscoveryTabView() {
        if (tabLayout.getTabCount() != MainTabConfig.tabCount) {
            return null;
        }
        return (MainTabItemView)tabLayout.getTab(2);
    }

    @Override
    public boolean onMenuOpened() {
        if (getCurrentSlot().fragment != null) {
            return getCurrentSlot().fragment.onMenuOpened();
        }
        return super.onMenuOpened();
    }

    /**
     * True only while tab 1, the store, is the current tab.
     */
    @Override
    public boolean hasWebView() {
        return MainTabConfig.currentPosition == 1;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scheduleGuide();
    }

    /**
     * If GuideHelper allows guide9, it is shown over tabLayout 800 ms later. It is skipped when a
     * bookshelf dialog is showing or the activity is finishing, and any exception is swallowed.
     */
    private void scheduleGuide() {
        if (tabLayout == null) {
            return;
        }
        if (GuideHelper.shouldShowGuide("guide9", 1002)) {
            if (guideHelper == null) {
                guideHelper = new GuideView();
            }
            tabLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (BookshelfDialogManager.getInstance().isDialogShowing()) { // 如果有弹框 不显示引导
                        return;
                    }

                    if (tabLayout != null && getActivity() != null) {
                        if (getActivity().isFinishing()) {
                            return;
                        }
                        try {
                            guideHelper.show(getActivity().getParent(), tabLayout, "guide9");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 800);
        }
    }

    @Override
    public boolean canRecyle() {
        return false;
    }

    @Override
    protected boolean enableGesture() {
        return false;
    }

    @Override
    protected boolean isUseToolbar() {
        return false;
    }

    @Override
    public boolean showUpdateOnlyForce() {
        return false;
    }

    /**
     * The mine red point shows when there are mine messages or an unread activity. If
     * MainTabConfig says to hide it, the mine message count is reset to 0 as well. The community
     * tip check runs each time.
     */
    public void refreshRedPoint() {
        MainTabItemView mine = getMineTabView();
        if (mine == null) {
            return;
        }

        boolean showRedPoint = MsgCenterManager.getInstance().hasMineMsgNum()
                || MineActivityManager.hasUnreadActivity();
        if (MainTabConfig.shouldHideMineRedPoint()) {
            MsgCenterManager.getInstance().setMineMsgNum(0);
            showRedPoint = false;
        }
        mine.setRedPointShow(showRedPoint);
        maybeShowCommunityTip();
    }

    /**
     * Goes on only when the tip is enabled in config and this fragment is on top. Before ready it
     * only records a pending request; after that both the community count and its latest time must
     * be positive.
     */
    private void maybeShowCommunityTip() {
        if (!ConfigMgr.getInstance().getGeneralConfig().mEnableCommunityTip) {
            return;
        }

        // 不在当前显示页中跳过
        if (getCoverFragmentManager().getTopFragment() != MainTabFragment.this) {
            return;
        }

        // 尚未就绪时先记录，稍后展示
        if (!ready) {
            pendingCommunityTip = true;
            return;
        }
        pendingCommunityTip = false;

        final int msgCount = MsgCenterManager.getInstance().getMsgNumForType("community");
        final long timestamp =
                MsgCenterManager.getInstance().getMsgNumTime("community");
        if (msgCount > 0 && timestamp > 0) {
            showCommunityTip(timestamp, msgCount);
        }
    }

    /**
     * Rate-limited in two ways. Example: an interval of 3,600,000 ms with the last showing 600,000
     * ms ago returns at once. The message time must also be later than the one shown last time. If
     * the tip is already visible, only its count and the stored time change, and the 5 s hide
     * timer is not restarted.
     */
    private void showCommunityTip(final long timestamp, final int count) {
        if (communityTipShown) {
            return;
        }
        final View mine = getMineTabView();
        if (mine == null || getView() == null) {
            return;
        }
        long showTime = MsgCenterManager.getInstance().getShowTipTime("community");
        long showTipMsgTimestamp = MsgCenterManager.getInstance().getShowTipMsgTimestamp("community");
        long communityTipInterval = MsgCenterManager.getInstance().getCommunityTipInterval();
        if (System.currentTimeMillis() - showTime < communityTipInterval) {
            return;
        }
        // timestamp为最新消息的时间戳，不大于上次展示的时间戳说明没有新消息
        if (timestamp <= showTipMsgTimestamp) {
            return;
        }
        if (isCommunityTipShowing() && communityTipLayout != null) {
            updateCommunityTipCount(count, mine);
            MsgCenterManager.getInstance().setShowTipMsgTimestamp(timestamp, "community");
            return;
        }
        communityTipShown = true;
        // The layout work is posted to the mine button because it needs that button's measured
        // width and its position.
        mine.post(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) {
                    return;
                }
                if (!ConfigMgr.getInstance().getGeneralConfig().mEnableCommunityTip) {
                    return;
                }
                // 再次判断是否在主页面
                if (getCoverFragmentManager() == null
                        || !(getCoverFragmentManager().getTopFragment() instanceof MainTabFragment)) {
                    return;
                }
                final int tipCount = count;
                // After the first time the tip is built, it is reused: its count is updated and it
                // is shown again.
                if (communityTipLayout != null) {
                    updateCommunityTipCount(tipCount, mine);
                    displayCommunityTip(timestamp, mine);
                    return;
                }

                communityTipLayout = new LinearLayout(getActivity());
                communityTipLayout.setBackgroundResource(R.drawable.community_msg_tip);
                communityTipLayout.setGravity(Gravity.CENTER);
                // 添加图标
                ImageView imageView = new ImageView(getActivity());
                imageView.setImageBitmap(VolleyLoader.getInstance().get(getActivity(),
                        R.drawable.community_msg_icon));
                imageView.setLayoutParams(new LinearLayout.LayoutParams(Util.dipToPixel2(14),
                        (int) Util.dipToPixel4(14.4f)));
                // 添加文本
                TextView textView = new TextView(getActivity());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                textView.setTextColor(
                        getResources().getColor(R.color.color_dark_text_primary));
                textView.setIncludeFontPadding(false);
                // Counts above 99 show as "99+"; communityTipWidth gives that case its widest
                // size.
                String tipText = tipCount > 99 ? "99+" : String.valueOf(tipCount);
                textView.setText(tipText);
                textView.setPadding(Util.dipToPixel2(3), 0, 0, 0);
                communityTipLayout.addView(imageView);
                communityTipLayout.addView(textView);
                int left = Util.dipToPixel2(15);
                int top = Util.dipToPixel2(7);
                int right = Util.dipToPixel2(15);
                communityTipLayout.setPadding(left, top, right, right); // right取的bottom的值

                communityTipLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 点击后，清空所有消息未读数量
                        MsgCenterManager.getInstance().setMsgNum(0);
                        // 跳转消息页面
                        if (getCoverFragmentManager() != null) {
                            MessageFragment fragment = new MessageFragment();
                            getCoverFragmentManager().startFragment(fragment);
                        }
                        reportCommunityClick();
                    }
                });
                int height = Util.dipToPixel2(46);
                int width = communityTipWidth(tipCount);
                communityTipLayout.setLayoutParams(new ViewGroup.LayoutParams(width, height));
                // Centres the tip over the mine button. Example: a 270 px button and a 162 px tip
                // give (270 − 162) / 2 = 54 px in from the button's left edge.
                int translationX = (mine.getMeasuredWidth() - width) / 2;
                // A 46 dp tip raised by its height and lowered by 12 dp starts 34 dp above the
                // button's top. When the screen isn't immersive it is shifted down by the
                // status-bar height.
                int bottomMargin =
                        -height + Util.dipToPixel2(12);
                if (!getIsImmersive()) {
                    bottomMargin += Util.getStatusBarHeight();
                }
                communityTipLayout.setX(mine.getX() + translationX);
                communityTipLayout.setY(mine.getY() + bottomMargin);
                displayCommunityTip(timestamp, mine);
            }
        });
    }

    /**
     * Width grows with the number of digits: 7 → 54 dp, 42 → 64 dp, and 100 or more → 72 dp.
     */
    private int communityTipWidth(int count) {
        int width;
        if (count < 10) {// 个
            width = Util.dipToPixel2(54);
        } else if (count < 100) {// 十
            width = Util.dipToPixel2(64);
        } else {// 百
            width = Util.dipToPixel2(72);
        }
        return width;

    }

    /**
     * True only if the tip is a direct child of the root view and VISIBLE; a hidden tip stays
     * attached but GONE, so this is false for it.
     */
    private boolean isCommunityTipShowing() {
        int index = -1;
        if (communityTipLayout != null && getView() != null && getView().getRootView() != null) {
            ViewGroup root = (ViewGroup) getView().getRootView();
            index = root.indexOfChild(communityTipLayout);
        }
        return index > -1 && communityTipLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * 更新提示内容和位置
     */
    private void updateCommunityTipCount(int count, View mine) {
        if (communityTipLayout.getChildCount() > 1
                && communityTipLayout.getChildAt(1) instanceof TextView) {
            TextView text = (TextView) communityTipLayout.getChildAt(1);
            String tipText = count > 99 ? "99+" : String.valueOf(count);
            int width = communityTipWidth(count);
            if (communityTipLayout.getLayoutParams() != null) {
                communityTipLayout.getLayoutParams().width = width;
            }
            int translationX = (mine.getMeasuredWidth() - width) / 2;
            communityTipLayout.setX(mine.getX() + translationX);
            if (text.getText() != null && !tipText.equals(text.getText().toString())) {
                text.setText(tipText);
            }
        }
    }

    /**
     * 展示消息提示
     */
    private void displayCommunityTip(long timestamp, View mine) {
        if (getView() == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) getView().getRootView();
        // addView
        if (parent != null) {
            communityTipLayout.setVisibility(View.VISIBLE);
            int index = parent.indexOfChild(communityTipLayout);
            if (index <= -1) {
                parent.addView(communityTipLayout);
            }
            reportCommunityExpose();

            // 记录展示时间及新消息对应的时间戳
            MsgCenterManager.getInstance().setShowTipTime(System.currentTimeMillis(),
                    "community");
            MsgCenterManager.getInstance().setShowTipMsgTimestamp(timestamp,
                    "community");
            // 5s后自动消失
            mine.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isCommunityTipShowing()) {
                        hideCommunityTip();
                    }
                }
            }, 5000);
        }
    }

    /**
     * 消失
     */
    private void hideCommunityTip() {
        if (communityTipLayout != null) {
            communityTipLayout.setVisibility(View.GONE);
            communityTipShown = false;
        }
    }

    /**
     * The exposure event names the current tab by its label; if the label cannot be read, the name
     * is sent as an empty string.
     */
    private void reportCommunityExpose() {
        // 上报浮层弹出
        EventMapData data = new EventMapData();
        data.page_type = "tab_bar";
        data.cli_res_type = "expose";

        data.blocks = new ArrayList<>();
        ExposeBlock block = new ExposeBlock();
        block.id = "";
        String tabName = "";
        if (MainTabConfig.getTabs() != null && MainTabConfig.currentPosition < MainTabConfig.getTabs().size()
                && MainTabConfig.getTabs().get(MainTabConfig.currentPosition) != null) {
            try {
                final int resourceName = MainTabConfig.getTabs().get(MainTabConfig.currentPosition).tabName;
                if (getResources() != null && resourceName > -1) {
                    tabName = getResources().getString(resourceName);
                }
            } catch (Exception e) {
            }
        }

        block.name = tabName;
        block.type = "float";
        block.pos = MainTabConfig.currentPosition + "";
        data.blocks.add(block);
        Util.showEvent(data);
    }

    /**
     * 上报社区点击
     */
    private void reportCommunityClick() {
        EventMapData data = new EventMapData();
        data.page_type = "tab_bar";
        data.cli_res_type = "news";
        data.cli_res_name = "\u4e92\u52a8\u6d88\u606f";
        Util.clickEvent(data);
    }

    /**
     * 更新发现页红点
     *
     * @param tabPos tab实际位置
     */
    public void updateDiscoveryRedPoint(int tabPos) {
        boolean state = SPHelperTemp.getInstance().getBoolean(discoveryGuideRedPointKey, false);
        // state为false说明没有点击/滑过，显示红点
        if (tabPos == 2 && !state) {
            SPHelperTemp.getInstance().setBoolean(discoveryGuideRedPointKey, true);
            state = true;
        }
        MainTabItemView mine = getDiscoveryTabView();
        if (mine != null) {
            if (state) {
                mine.setRedPointShow(false);
            } else {
                mine.setRedPointShow(true);
            }
        }
    }

    /**
     * If the old fragment is the current tab's child, the new one is built by hand with no saved
     * state and its view replaces the old view at index 0. Otherwise any slot holding the old
     * fragment is cleared, so obtainFragment builds that tab again the next time it is shown.
     */
    @Override
    public void replaceFragment(BaseFragment fragment, BaseFragment replace) {
        boolean inSlot = false;

        final TabSlot currentSlot = getCurrentSlot();
        if (currentSlot != null
                && getCurrentSlot().fragment == fragment) {
            currentSlot.fragment = replace;
            inSlot = true;
            replace.setCoverFragmentManager(getCoverFragmentManager());
            Util.setField(replace, "mParentFragment", this);
            final Activity context = getActivity();
            Util.setField(replace, "mHost",
                    new FragmentHostCallback(context, new Handler(), 0) {
                        @Override
                        public Object onGetHost() {
                            return null;
                        }
                    });
            replace.onAttach(getActivity());
            replace.onCreate(null);
            View v = replace.onCreateView(replace.getLayoutInflater(), tabLayout, null);
            if (v.getParent() == null) {
                v = WrapNoSaveStateFrameLayout.wrap(v);
            }
            Util.setField(replace, "mView", v);
            replace.onViewCreated(v, null);
            replace.onActivityCreated(null);
            replace.setParentCallbak(this);

            // A wrapped view has no parent, so usually the old view is removed and the new one is
            // added in its place.
            if (v.getParent() != null) {
                v.setVisibility(View.VISIBLE);
            } else {
                if (v.getLayoutParams() == null) {
                    v.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                }
                tabLayout.removeView(fragment.getView());
                tabLayout.addView(v, 0);
            }
        }

        if (!inSlot) {
            for (int i = 0; i< fragmentSlots.length;i++) {
                if (fragmentSlots[i] != null && fragmentSlots[i].fragment == fragment) {
                    fragmentSlots[i] = null;
                }
            }
        }
    }

    /**
     * Runs later through the current tab's handler and does nothing unless tab 1 has been built
     * and is a BookLibraryFragment.
     */
    public void refreshBookLibrary() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (    fragmentSlots[1] == null ||
                        fragmentSlots[1].fragment == null ||
                        !(fragmentSlots[1].fragment instanceof BookLibraryFragment)) {
                    return;
                }
                ((BookLibraryFragment)fragmentSlots[1].fragment).updateSearchHint();
            }
        });
    }
}
