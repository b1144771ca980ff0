package com.torbedor.iReader.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentHostCallback;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.message.adapter.MessagePagerAdapter;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.slidingBar.SlidingTabStrip;
import com.torbedor.iReader.widget.MessageBottomNavigationLayout;
import com.torbedor.iReader.widget.MessageTopEditLayout;

import loadmore.ListLoadBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Hosts the system-notice and remind lists as pages of one ViewPager. The children are never added
 * through a FragmentManager, so this class injects their fields by reflection and calls their
 * lifecycle methods itself.
 */
public class MessageFragment extends BaseFragment implements OnThemeChangedListener, MessageBaseFragment.EmptyStateListener {

    public static final int TAB_SYS_NOTICE = 0;
    public static final int TAB_REMIND = 1;
    public static final int TAB_LIST = 2;
    public static final int TAB_EXTRA = 3;

    /**
     * Child i's state is saved and read under this prefix plus i, so the order of the fragment
     * list must stay the same between save and restore.
     */
    private static final String CHILD_SAVED_STATE_KEY = "childSavedState";
    private ZYViewPager viewPager;
    private MessagePagerAdapter pagerAdapter;
    private List<MessageBaseFragment> fragments;
    private MessageTopEditLayout topEditLayout;
    private MessageBottomNavigationLayout bottomNavLayout;
    private SlidingTabStrip tabStrip;
    private View rootView;
    /**
     * On the first resume the tab is reported only if no page selection has reported it yet.
     */
    private boolean firstResume = true;
    private RelativeLayout rootLayout;
    // 选择状态：0无可选项，1未选中，2已全选，3部分选中
    private int selectState;
    private View headerView;
    /**
     * True from view creation until the first page selection; while set, that selection waits 800
     * ms before highlighting its tab.
     */
    private boolean delayTabScroll;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view tree and children are built only once and reused on later calls;
        // savedInstanceState reaches the children only on that first build.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.message_activity, container, false);
            rootLayout = (RelativeLayout) rootView.findViewById(R.id.message_root);
            headerView = rootView.findViewById(R.id.rl_header);
            headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
            tabStrip = (SlidingTabStrip) rootView.findViewById(R.id.message_strip);
            tabStrip.setTabTextSize(16);
            tabStrip.setTabBottomLineWidth(Util.dipToPixel2(12));
            // In immersive mode the tab strip is pushed down by the status bar height so it is not
            // drawn under it.
            if (getIsImmersive()) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tabStrip.getLayoutParams();
                layoutParams.topMargin = Util.getStatusBarHeight();
            }

            viewPager = (ZYViewPager) rootView.findViewById(R.id.message_viewpager);

            // 添加fragment,并且初始化fragment
            fragments = new ArrayList<MessageBaseFragment>();
            MessageSysNoticeFragment sysNoticeFragment = new MessageSysNoticeFragment();
            Bundle sysNoticeBundle = new Bundle();
            sysNoticeBundle.putString("moduleType", "notice");
            sysNoticeBundle.putString("groupType", "system");
            sysNoticeFragment.setArguments(sysNoticeBundle);
            // Position in this list is the tab index: the system notice page must be added first
            // to match TAB_SYS_NOTICE, and remind second to match TAB_REMIND.
            fragments.add(sysNoticeFragment);

            MessageRemindFragment remindFragment = new MessageRemindFragment();
            Bundle remindBundle = new Bundle();
            remindBundle.putString("moduleType", "message");
            remindBundle.putString("groupType", "community");
            remindBundle.putBoolean("showCloseTipHint", true);
            remindFragment.setArguments(remindBundle);
            fragments.add(remindFragment);
            // 子fragment未通过FragmentManager添加，手动注入mParentFragment、mHost、mView并驱动其生命周期
            for (int i = 0; i < fragments.size(); i++) {
                MessageBaseFragment f = fragments.get(i);
                f.setCoverFragmentManager(getCoverFragmentManager());
                // Lets the child's getParentFragment() return this fragment.
                Util.setField(f, "mParentFragment", MessageFragment.this);
                Bundle savedState = null;
                // The handler is this fragment's and window animations are 0; the child's host object is null.
                FragmentHostCallback host = new FragmentHostCallback(getActivity(), getHandler(), 0) {
                    @Override
                    public Object onGetHost() {
                        return null;
                    }
                };
                if (savedInstanceState != null) {
                    // Same key scheme as onSaveInstanceState, so child i gets back the bundle it
                    // saved.
                    savedState = savedInstanceState.getBundle(CHILD_SAVED_STATE_KEY + i);
                }
                // mHost must be set before onAttach, because the support Fragment resolves
                // getActivity() and getContext() through it.
                Util.setField(f, "mHost", host);
                f.onAttach(getActivity());
                f.onCreate(savedState);
                View childView = f.onCreateView(LayoutInflater.from(getActivity()), viewPager, savedState);
                // mView is set after onCreateView and before onViewCreated so getView() already
                // works inside onViewCreated. The call order follows the normal fragment
                // lifecycle.
                Util.setField(f, "mView", childView);
                f.onViewCreated(childView, savedState);
                f.onActivityCreated(savedState);
                // Registered after the manual lifecycle calls, so the children's creation does not
                // notify this fragment.
                f.setEmptyStateListener(this);
            }

            pagerAdapter = new MessagePagerAdapter(fragments);
            viewPager.setAdapter(pagerAdapter);

            tabStrip.setShouldExpand(false);
            // Fixed 72 x 50 dp tabs; they do not stretch because shouldExpand is false.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Util.dipToPixel2(72), Util.dipToPixel2(50));
            tabStrip.setDefaultTabLayoutParams(params);
            tabStrip.setTabPaddingLeftRight(0);
            tabStrip.setRedPointLeftMargin(0);
            tabStrip.setRedPointNumLeftMargin(-Util.dipToPixel2(3));
            tabStrip.setRedPointNumTopMargin(-Util.dipToPixel2(5));
            tabStrip.setViewPager(viewPager);
            // 设置红点的位置
            tabStrip.setNumPointPadding(1, 0);
            // On the remind tab, counts above 99 show as "99+". The tab may also show a plain dot
            // with no number.
            tabStrip.setMoreNumShowing(1, "99+");
            tabStrip.setShowNumTextSize(1, 9);
            tabStrip.setCanJustShowPoint(1, true);
            // The first page selection after building will delay its tab highlight. See
            // onPageSelected.
            setDelayTabScroll(Boolean.valueOf(true));
        }
        // Runs on every onCreateView, including when the cached rootView is returned.
        ListLoadBinder.init();
        return rootView;
    }

    @Override
    public void onThemeChanged(boolean needUpdateSkin) {
        super.onThemeChanged(needUpdateSkin);
        headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindPageListeners();//viewPager监听事件
        // Listeners are bound first so that setCurrentItem in selectInitialTab triggers
        // onPageSelected.
        selectInitialTab(savedInstanceState);
    }

    @Override
    public void assembleToolbar() {
        mToolbar.inflateMenu(R.menu.menu_message);
        mToolbar.onThemeChanged(true);
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_msg_edit) {
            enterEditMode(fragments.get(viewPager.getCurrentItem()));
            return true;
        } else if (item.getItemId() == R.id.menu_msg_clear) {
            showClearDialog(fragments.get(viewPager.getCurrentItem()));
            return true;
        }
        markAllAsRead();
        return super.onToolMenuItemClick(item);
    }

    /**
     * 全部标记为已读
     */
    private void markAllAsRead() {
        // The dialog title names the notice tab on page 0 and the reminder tab on any other page.
        final boolean isSysNotice = viewPager.getCurrentItem() == TAB_SYS_NOTICE;
        String title = String.format(APP.getString(R.string.mark_all_messages_as_read),
                APP.getString(isSysNotice ? R.string.tab_sys_notifi : R.string.tab_reminder));

        final MessageBaseFragment fragment = fragments.get(viewPager.getCurrentItem());
        if (fragment != null) {
            // With no data, only a toast is shown and no confirmation dialog opens.
            if (fragment.getDataSize() <= 0) {
                if (isSysNotice)
                    APP.showToast(R.string.no_unread_notify);
                else
                    APP.showToast(R.string.no_unread_messages);
                return;
            }
            APP.showDialog(title, new IDefaultFooterListener() {
                @Override
                public void onEvent(int which, Object extraObj) {
                    // 11 is the confirm button, so other buttons close the dialog without marking
                    // anything.
                    if (which == 11) {
                        if (fragment != null) {
                            fragment.requestMarkAllRead();
                        }
                    }
                }
            }, null);
        } else {
            APP.showDialog(title, new IDefaultFooterListener() {
                @Override
                public void onEvent(int which, Object extraObj) {
                    if (which == 11) {
                        if (fragment != null) {
                            fragment.requestMarkAllRead();
                        }
                    }
                }
            }, null);
        }
    }

    /**
     * 进入编辑状态
     */
    private void enterEditMode(final MessageBaseFragment fragment) {
        // Paging is locked while editing so the edit bars stay tied to this one fragment.
        // exitEditMode unlocks it.
        viewPager.setCanScroll(false);

        String typeName = fragment.getTypeName();
        int dataSize = fragment.getDataSize();
        // Both edit bars must exist before the status listener is set, because the listener writes
        // to both.
        showTopEditLayout(fragment, typeName, dataSize);

        showBottomNavigation(fragment);

        fragment.setStatusListener(new MessageBaseFragment.StatusListener() {

            @Override
            public void onStatusChanged(int dataSize, int selectedSize, int toSelectedNum) {
                // Ignores updates that arrive after edit mode has exited.
                if (bottomNavLayout == null) return;
                if (selectedSize < 1) {
                    selectState = 0;
                    topEditLayout.setTotalCount(dataSize);
                    bottomNavLayout.setCountText(String.valueOf(0));
                    bottomNavLayout.setSelectText(APP.getString(R.string.public_select_all));
                    bottomNavLayout.getDeleteView().setEnabled(false);

                } else {
                    topEditLayout.setTotalCount(dataSize);
                    // The count shown is capped: 1200 selected displays "999".
                    if (toSelectedNum > 999) {
                        bottomNavLayout.setCountText(999 + "");
                    } else {
                        bottomNavLayout.setCountText(String.valueOf(toSelectedNum));
                    }

                    // Select-all states: third argument 0 gives 1; third equal to second (for
                    // example 5 and 5) gives 2; otherwise (for example 5 and 2) gives 3. States 1
                    // and 3 offer select all, state 2 offers cancel.
                    if (toSelectedNum == 0) {
                        selectState = 1;
                        bottomNavLayout.setSelectText(APP.getString(R.string.public_select_all));
                        bottomNavLayout.getDeleteView().setEnabled(false);
                    } else if (selectedSize == toSelectedNum) {
                        selectState = 2;
                        bottomNavLayout.setSelectText(APP.getString(R.string.public_cancel_select_all));
                        bottomNavLayout.getDeleteView().setEnabled(true);
                    } else {
                        selectState = 3;
                        bottomNavLayout.setSelectText(APP.getString(R.string.public_select_all));
                        bottomNavLayout.getDeleteView().setEnabled(true);
                    }
                }
            }
        });

        fragment.setLoadMoreEnabled(true);
    }

    /**
     * 退出编辑状态
     */
    private void exitEditMode(MessageBaseFragment fragment) {
        // The status listener is detached before the bars are removed, so no late update reaches
        // them.
        fragment.setLoadMoreEnabled(false);
        fragment.setStatusListener(null);

        removeTopEditLayout();
        removeBottomNavigation();

        viewPager.setCanScroll(true);
    }

    /**
     * 进入编辑状态，同时显示topbar
     */
    public void showTopEditLayout(final MessageBaseFragment fragment, String currTab, int count) {
        // Each call adds a new layout to rootLayout, and the field keeps only the newest one.
        topEditLayout = new MessageTopEditLayout(getActivity());
        topEditLayout.setSubtitle(currTab, count);
        topEditLayout.setBottomClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A view with no tag maps to -1 and is ignored. Tag 1 leaves edit mode.
                int tag = -1;
                if (view.getTag() != null) {
                    tag = (Integer) view.getTag();
                }
                switch (tag) {
                    case 1:
                        exitEditMode(fragment);
                        break;
                }
            }
        });
        topEditLayout.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Keeps the edit bar below the status bar in immersive mode, like the tab strip.
        topParams.topMargin = getIsImmersive() ? Util.getStatusBarHeight() : 0;
        rootLayout.addView(topEditLayout, topParams);
    }

    /**
     * 退出编辑状态，同时取消TopEditLayout显示
     */
    public void removeTopEditLayout() {
        if (topEditLayout != null) {
            BookSHUtil.removeFromParent(topEditLayout);
            topEditLayout = null;
        }
    }

    /**
     * 进入编辑状态，同时显示BottomNavigationLayout
     */
    public void showBottomNavigation(final MessageBaseFragment fragment) {
        RelativeLayout.LayoutParams bottomNavParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_height));
        bottomNavParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomNavLayout = new MessageBottomNavigationLayout(getActivity());
        bottomNavLayout.setBottomClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every clickable view in the bar must carry an Integer tag; a null tag throws
                // when unboxed. Tag 1 toggles selection and tag 2 deletes.
                int tag = (int) view.getTag();
                switch (tag) {
                    case 1:
                        // State 0 (nothing to select) ignores the toggle. States 1 and 3 select
                        // all, and state 2 deselects all.
                        if (selectState != 0) {
                            if (selectState == 1) {
                                fragment.selectAll();
                            } else if (selectState == 2) {
                                fragment.deselectAll();
                            } else if (selectState == 3) {
                                fragment.selectAll();
                            }
                        }
                        break;
                    case 2:
                        fragment.requestDeleteAll();
                        break;
                    default:
                        break;
                }
            }
        });
        rootLayout.addView(bottomNavLayout, bottomNavParams);

        // Lifts the pager by the bar height so the bar does not cover the last rows.
        // removeBottomNavigation resets the margin to 0.
        RelativeLayout.LayoutParams rootViewPagerParams = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
        rootViewPagerParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_height);
        viewPager.setLayoutParams(rootViewPagerParams);
    }

    /**
     * 退出编辑状态，同时取消BottomNavigationLayout显示
     */
    public void removeBottomNavigation() {
        if (bottomNavLayout != null) {
            BookSHUtil.removeFromParent(bottomNavLayout);
            bottomNavLayout = null;

            // The margin is reset only if a bar was actually shown.
            RelativeLayout.LayoutParams rootViewPagerParams = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
            rootViewPagerParams.bottomMargin = 0;
            viewPager.setLayoutParams(rootViewPagerParams);
        }
    }

    /**
     * 显示清空消息dialog
     */
    private void showClearDialog(final MessageBaseFragment fragment) {
        APP.showDialog(APP.getString(R.string.clear_message), APP.getString(R.string.message_clear_tip),
                new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int which, Object extraObj) {
                        if (which == 1) {
                            return;
                        }
                        boolean isBtnConfirmClick = which == 11;
                        if (isBtnConfirmClick)
                            fragment.reloadData();
                    }
                }, null);
    }

    private boolean isDelayTabScroll() {
        return delayTabScroll;
    }

    private void setDelayTabScroll(Boolean delayTabScroll) {
        this.delayTabScroll = delayTabScroll;
    }

    private void bindPageListeners() {
        tabStrip.setDelegatePageListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(final int position) {
                viewPager.setScrollIndex(position);
                reportTabShow(position);
                // Only the first selection after building is delayed, because the flag is cleared
                // here. Every later selection highlights at once.
                if (isDelayTabScroll()) {
                    setDelayTabScroll(Boolean.valueOf(false));
                    tabStrip.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tabStrip.onTabSelected(position);
                        }
                    }, 800);
                } else {
                    tabStrip.onTabSelected(position);
                }
                // The newly shown page refreshes and re-reports its empty state on each selection.
                fragments.get(position).refreshWhenReady();
                fragments.get(position).notifyEmptyStateChanged();
            }
        });

        tabStrip.setDelegateTabClickListener(new SlidingTabStrip.TabClickListener() {
            @Override
            public void onTabClick(int i) {
            }
        });
    }

    private void reportTabShow(int position) {
        // Only positions 0 and 1 are reported; any other position sends no event.
        if (position == 0) {
            reportPageShow("notice", "通知中心");
        } else if (position == 1) {
            reportPageShow("message", "消息中心");
        }
    }

    private void reportPageShow(String pageType, String pageName) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("page_type", pageType);
        map.put("page_name", pageName);
        map.put("page_key", "");
        map.put("cli_res_type", "show");
        BEvent.showEvent(map, false, null);
    }

    private void selectInitialTab(final Bundle savedInstanceState) {
        // Red dots are refreshed even when restoring state. The tab choice is then left to
        // onViewStateRestored.
        int tabToSelect = refreshRedPoints();
        // check if there is a saved state to load
        if (savedInstanceState != null) {
            return;
        }
        // Page 0 is already current, so no page-selected callback fires. Its refresh and delayed
        // highlight are done here directly.
        if (tabToSelect == TAB_SYS_NOTICE) {
            fragments.get(TAB_SYS_NOTICE).refreshWhenReady();
            tabStrip.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tabStrip.onTabSelected(0);
                }
            }, 800);

        } else {
            // Without animation; this fires onPageSelected, which takes the delayed-highlight
            // path.
            viewPager.setCurrentItem(tabToSelect, false);
            viewPager.setScrollIndex(tabToSelect);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (firstResume) {
            // If onPageSelected has already reported, and so cleared the flag, skipping here
            // avoids a second report. Later resumes always report.
            if (isDelayTabScroll()) {
                reportTabShow(viewPager.getCurrentItem());
            }
        } else {
            reportTabShow(viewPager.getCurrentItem());
        }
        firstResume = false;
    }


    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // Results go only to the page showing now.
        MessageBaseFragment currFragment = fragments.get(viewPager.getCurrentItem());
        currFragment.onFragmentResult(requestCode, resultCode, data);
    }


    /**
     * 刷新红点开关
     *
     * @return 系统消息为空且消息中心有未读时返回1，否则返回0。
     */
    public int refreshRedPoints() {
        int sysNoticeSize = MsgCenterManager.getInstance().getMsgNumForType("notice");
        int msgSize = MsgCenterManager.getInstance().getMsgNumForType("message");
        int communitySize = MsgCenterManager.getInstance().getMsgNumForType("community");
        int tabToSelect = TAB_SYS_NOTICE;

        if (sysNoticeSize > 0) {
            // Example: notice 0, community 3 gives red dots only on remind, returns TAB_REMIND,
            // and resets the community count to 0. Notice 2 always returns TAB_SYS_NOTICE.
            tabStrip.setRedPointShow(TAB_SYS_NOTICE, true);
        } else {
            tabStrip.setRedPointShow(TAB_SYS_NOTICE, false);
        }

        if (communitySize > 0) {
            tabStrip.setRedPointShow(TAB_REMIND, true, true);
            // The community count is consumed once shown. The message count is left as is.
            MsgCenterManager.getInstance().setMsgNumForType(0, "community");
        } else if (msgSize > 0) {
            tabStrip.setRedPointShow(TAB_REMIND, true, true);
        } else {
            tabStrip.setRedPointShow(TAB_REMIND, false);
        }
        if (sysNoticeSize <= 0 && (communitySize > 0 || msgSize > 0)) {
            tabToSelect = TAB_REMIND;
        }
        tabStrip.invalidate();
        return tabToSelect;
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        switch (msg.what) {
            // This message is handled here: it resets the center's count to 0 and is not passed to
            // the superclass.
            case 910031:
                MsgCenterManager.getInstance().setMsgNum(0);
                result = true;
                break;
        }
        if (result) return result;
        return super.handleMessage(msg);
    }

    @Override
    public void onEmptyStateChanged(boolean isEditMode) {
        notifyEditMode(isEditMode);
    }

    @Override
    public boolean onBackPress() {
        MessageBaseFragment fragment = fragments.get(viewPager.getCurrentItem());
        if (fragment == null) {
            return true;
        }
        // When the current page's isHasMoreData() is true, back leaves edit mode and stays on this
        // screen.
        if (fragment.isHasMoreData()) {
            exitEditMode(fragment);
            return true;
        }
        return super.onBackPress();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // With no bundle, neither the superclass nor the children are restored.
        if (savedInstanceState == null) {
            return;
        }
        super.onViewStateRestored(savedInstanceState);
        int position = savedInstanceState.getInt("viewpager", 0);
        if (viewPager.getAdapter() != null) {
            // The pager position is restored first, then each child reads its bundle by index.
            viewPager.setCurrentItem(position);
            viewPager.getAdapter().notifyDataSetChanged();
            for (int i = 0; i < fragments.size(); i++) {
                Bundle childSavedState = savedInstanceState.getBundle(CHILD_SAVED_STATE_KEY + i);
                fragments.get(i).onViewStateRestored(childSavedState);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved if the view was never built.
        if (viewPager != null) {
            outState.putInt("viewpager", viewPager.getCurrentItem());
            for (int i = 0; i < fragments.size(); i++) {
                Bundle childSavedState = new Bundle();
                fragments.get(i).onSaveInstanceState(childSavedState);
                outState.putBundle(CHILD_SAVED_STATE_KEY + i, childSavedState);
            }
        }
    }

    public void notifyEditMode(boolean value) {
    }
}
