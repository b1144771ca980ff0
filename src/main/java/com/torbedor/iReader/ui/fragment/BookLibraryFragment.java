/*
 * Builds the book-library screen: a search bar, scan, category and more-channel buttons, and a tab
 * strip over a ViewPager of channel fragments. Lifecycle calls, back presses, handler requests and
 * scroll-to-top are passed on to the adapter's current channel fragment. Each time a page is
 * selected, setupLinkage finds a scrollable linkage view in that channel and listens to its
 * scrolling. The listener shifts the pager offset and collapses or expands the header, and
 * applyFloatOffset moves the float views of nearby pages to match. Channel list changes come from
 * the channel manager screen or from a broadcast, and both go through updateChannels.
 */
package com.torbedor.iReader.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.adThird.TDHelper;
import com.torbedor.iReader.app.ACTION;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.bookshelf.ui.BookShelfLauncher;
import com.torbedor.iReader.guide.GuideView;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.adapter.ChannelPagerAdapter;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookLibraryPresenter;
import com.torbedor.iReader.ui.view.CustomNestedScrollView;
import com.torbedor.iReader.ui.view.InterceptScrollViewPager;
import com.torbedor.iReader.ui.view.LibraryFrameLayout;
import com.torbedor.iReader.ui.view.booklibrary.SlidingCenterTabStrip;
import com.torbedor.iReader.ui.view.widget.ILibraryTabLinkageItem;
import com.torbedor.iReader.ui.view.widget.OnScrollChangedListener;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import playtrends.PlayTrendsBinder;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

public class BookLibraryFragment extends BaseFragment<BookLibraryPresenter> {
    private static final long ANIMATION_DURATION = 500;//回顶部动画时间

    private EditText searchInput;  // 搜索输入框
    private ImageView scanButton;  // 扫描按钮
    private ImageView shadeImage;
    private TextView categoryText;
    private PlayTrendsView playTrendsView;
    private ViewGroup searchInputContainer;
    private RelativeLayout contentContainer;
    private LibraryFrameLayout mainContent;  // 内容器
    private SlidingCenterTabStrip tabStrip;    // 标签栏
    private ImageView moreChannelButton; //更多频道按钮
    private Drawable moreChannelDrawable;  // 按钮颜色变化
    private InterceptScrollViewPager channelViewPager; // 子频道内容
    private ChannelPagerAdapter channelAdapter; //子频道适配
    /**
     * Set by the scroll-to-top animator's listener; while it is true, another scroll-to-top tap
     * takes the reload branch instead of starting a second animation.
     */
    private boolean animating; // 是否处于回顶部动画
    /**
     * Holds the last value passed to applyFloatOffset and is read back through getScrollOffset.
     */
    private int scrollOffset = 0; // header已经滑动的偏移距离
    private CustomNestedScrollView scrollView;
    private GuideView channelGuide;
    /**
     * Set to true by a tab click and set back to false when the tab strip reports the page
     * selection.
     */
    private boolean fromTabClick = false;//是否来自点击tab切换

    /**
     * Platform touch slop in pixels; in the linkage listener, scroll deltas no larger than this
     * leave the header state unchanged.
     */
    private float touchSlop;
    /**
     * Largest distance the pager can be offset; it is compared against half of the linkage item's
     * scroll position.
     */
    private int tabOffset;
    /**
     * The one view whose scrolling currently drives the header; its listener is removed before
     * another view replaces it.
     */
    private ILibraryTabLinkageItem linkageItem;
    /**
     * headerExpanded tracks mainContent's expanded state between scroll callbacks; hasSearchKeys
     * records whether the current hint came from APP.mSearchKeys, so a tap searches for that hint.
     */
    private boolean headerExpanded = true,hasSearchKeys = false;

    public BookLibraryFragment() {
        setPresenter(new BookLibraryPresenter(this));
    }

    /**
     * Returns the current channel fragment's handler when there is one, so work posted by
     * updateChannels and setupLinkage runs on that child's handler; before the adapter or its
     * current fragment exists, the base handler is used.
     */
    @Override
    public Handler getHandler() {
        if (channelAdapter != null && channelAdapter.getCurrentFragment() != null) {
            return channelAdapter.getCurrentFragment().getHandler();
        } else {
            return super.getHandler();
        }
    }

    /**
     * Order matters: the adapter is built from the "channel_my" list and set on the pager before
     * the tab strip is bound to the pager, and bindListeners runs last because it uses every view
     * and the adapter found here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_booklibrary, container, false);
        searchInput = (EditText) root.findViewById(R.id.et_search_input_view);
        scanButton = (ImageView) root.findViewById(R.id.iv_search_scan);
        shadeImage = (ImageView) root.findViewById(R.id.iv_shade_img);
        categoryText = (TextView) root.findViewById(R.id.tv_category);

        // 播放按钮
        playTrendsView = (PlayTrendsView) root.findViewById(R.id.audio_playentry_booklibrary);
        playTrendsView.setDefaultPadding();
        playTrendsView.setApplyTheme(false);
        playTrendsView.setAnimColor(ThemeManager.getInstance().getColor(R.color.bookshelf_icon_selector));
        // Keeps the top, right and bottom padding from setDefaultPadding and only removes the left
        // padding.
        playTrendsView.setPadding(0, playTrendsView.getPaddingTop(), playTrendsView.getPaddingRight(), playTrendsView.getPaddingBottom());
        // Paired with the unbind call in onDestroy.
        PlayTrendsBinder.bind(playTrendsView);

        searchInputContainer = (ViewGroup) root.findViewById(R.id.ll_search_input_view);
        contentContainer = (RelativeLayout) root.findViewById(R.id.fl_content_container);
        mainContent = (LibraryFrameLayout) root.findViewById(R.id.main_content);

        tabStrip = (SlidingCenterTabStrip) root.findViewById(R.id.channel_strip);
        moreChannelButton = (ImageView) root.findViewById(R.id.iv_more_channel);
        channelViewPager = (InterceptScrollViewPager) root.findViewById(R.id.channel_viewpager);

        moreChannelDrawable = APP.getResources().getDrawable(R.drawable.booklibrary_more_channel_selector);
        // SRC_ATOP tints only the opaque pixels, so the icon keeps its shape in the theme color;
        // onThemeChanged repeats this on a new drawable.
        moreChannelDrawable.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_image_color), PorterDuff.Mode.SRC_ATOP);
        moreChannelButton.setImageDrawable(moreChannelDrawable);

        // The cast assumes the manager stores the "channel_my" entry as an ArrayList of Channel.
        channelAdapter = new ChannelPagerAdapter(getCoverFragmentManager(), (ArrayList<Channel>)
                ChannelManager.getInstance().getChannelMap().get("channel_my"), scrollView, this);
        channelViewPager.setAdapter(channelAdapter);
        channelAdapter.setViewPager(channelViewPager);
        // One page is kept on each side, the same range of pages that applyFloatOffset updates.
        channelViewPager.setOffscreenPageLimit(1);
        // With a density of 3, 42 dp becomes 126 px, and the next line makes it 125.
        tabOffset = Util.dipToPixel(getResources(), 42);
        tabOffset--;
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        channelViewPager.setOffset(tabOffset);

        tabStrip.setTabTextSize(15);
        tabStrip.setIndicatorCircle(true);
        // Must follow setAdapter so the strip can read the pager's page titles and count.
        tabStrip.setViewPager(channelViewPager);

        addThemeView(tabStrip);

        // Must run after all views and the adapter are assigned, because the listeners dereference
        // them.
        bindListeners();

        //如果支持沉浸式还需要加上statusbar
        if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
            // With a transparent status bar, the status bar height is added to the top padding so
            // the content starts below it; turning off clipping lets children still draw inside
            // that padding.
            mainContent.setPadding(mainContent.getPaddingLeft(), Util.getStatusBarHeight(), mainContent.getPaddingRight(), mainContent.getPaddingBottom());
        }
        ((ViewGroup) root).setClipToPadding(false);

        return root;
    }

    @Override
    public void onDestroy() {
        // Undoes the bind from onCreateView before the base class tears down.
        PlayTrendsBinder.unbind(playTrendsView);
        super.onDestroy();
    }

    /**
     * Does nothing before onCreateView, while the pager is null, or when the position is at or
     * past the adapter's page count.
     */
    public void setCurrentChannel(int position){
        if(channelViewPager!=null&&position< channelViewPager.getAdapter().getCount())
            channelViewPager.setCurrentItem(position);
    }

    private void bindListeners() {
        // The adapter may report selection for pages it builds off screen, so linkage is set up
        // only when the position is the pager's current item.
        channelAdapter.setOnPageSelectedListener(new ChannelPagerAdapter.OnPageSelectedListener() {
            @Override
            public void onPageSelected(final int position) {
                if (position == channelViewPager.getCurrentItem()) {
                    setupLinkage(position);
                }
            }
        });

        tabStrip.setDelegatePageListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Analytics errors are swallowed so they cannot prevent the linkage setup below.
                try {
                    EventMapData eventMapData = new EventMapData();
                    eventMapData.page_type = "top_nav";
                    eventMapData.cli_res_type = "fn_tab";
                    eventMapData.cli_res_name = tabStrip.getSelectedTab() == null ? "" : tabStrip.getSelectedTab().name;
                    Util.clickEvent(eventMapData);
                } catch (Throwable throwable) {
                }
                fromTabClick = false;
                setupLinkage(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // While the pages slide, ancestors such as the nested scroll view may not take
                // over the touch stream, so a horizontal swipe is not turned into a vertical
                // scroll.
                channelViewPager.getParent().requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Web view timers are paused while a swipe or settle is in progress and resumed
                // once the pager goes idle.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    //网页可以继续时间绑定和相关动画、布局等
                    APP.resumeWebViewTimers();
                } else {
                    // 切换前暂停其他网页的动画、布局等
                    APP.pauseWebViewTimers();
                }
            }
        });

        tabStrip.setDelegateTabClickListener(new SlidingCenterTabStrip.OnTabClickListener() {
            @Override
            public void onTabClick(final int position) {
                fromTabClick = true;
                // Tabs at most two pages away scroll smoothly, and farther ones jump: moving from
                // 0 to 2 animates, from 0 to 3 does not.
                if (Math.abs(channelViewPager.getCurrentItem() - position) <= 2) {
                    channelViewPager.setCurrentItem(position, true);
                } else {
                    channelViewPager.setCurrentItem(position, false);
                }
            }
        });

        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With server search keys, the hint on screen is passed as the search keyword;
                // without them, the plain search launcher opens and two search events are
                // reported.
                if(hasSearchKeys&&searchInput!=null){
                    PluginFactory.launchSearchPlugin(getActivity(), 2, searchInput.getHint().toString());
                }else{
                    PluginFactory.launchSearchPlugin(getActivity(), 2);
                    com.torbedor.iReader.adThird.GDTActionHelper.reportSearch();
                    TDHelper.onEvent(getActivity(), "bkstore2search");
                }
            }
        });

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchScan(getActivity());
            }
        });

        categoryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCoverFragmentManager().startFragment(WebFragment.newInstance(URL.appendURLParam(URL.URL_ONLINE_CATEGORY)));
            }
        });

        moreChannelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the channel manager with the current index and channel list; its
                // changed-channels callback returns to updateChannels, which applies the edited
                // list or the new selection.
                BEvent.event("channel-all");
                Bundle bundle = new Bundle();
                bundle.putInt("currSelected", channelViewPager.getCurrentItem());
                bundle.putParcelableArrayList("original_channels", channelAdapter.getChannels());
                final ChannelManagerFragment fragment = ChannelManagerFragment.newInstance(bundle);
                getCoverFragmentManager().startFragment(fragment);
                fragment.setOnChannelsChangedListener(new ChannelManagerFragment.OnChannelsChangedListener() {
                    @Override
                    public void onChannelsChanged(ArrayList<Channel> channels, int currSelelct, boolean changed) {
                        updateChannels(channels, currSelelct, changed);
                    }
                });
                EventMapData eventMapData = new EventMapData();
                eventMapData.page_type = "top_nav";
                eventMapData.cli_res_type = "more";
                Util.clickEvent(eventMapData);
            }
        });
    }

    /**
     * The tint was applied to a drawable instance, so a new drawable is loaded and tinted with the
     * new theme color, and the play button's animation color is refreshed.
     */
    @Override
    public void onThemeChanged(boolean needRefresh) {
        super.onThemeChanged(needRefresh);
        moreChannelDrawable = APP.getResources().getDrawable(R.drawable.booklibrary_more_channel_selector);
        moreChannelDrawable.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_image_color), PorterDuff.Mode.SRC_ATOP);
        moreChannelButton.setImageDrawable(moreChannelDrawable);
        playTrendsView.setAnimColor(ThemeManager.getInstance().getColor(R.color.bookshelf_icon_selector));
    }

    /**
     * Runs on a posted runnable through getHandler. When changed is true, the channel list is
     * replaced, the adapter is set again so the pager rebuilds its pages, the tab strip is rebound
     * and currSelelct is selected. When changed is false, only the selection moves, using the same
     * two-page smooth-scroll rule as a tab click.
     */
    public void updateChannels(final ArrayList<Channel> channels, final int currSelelct, final boolean changed) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (changed) {
                    if (channels == null) {
                        channelAdapter.setChannels((ArrayList<Channel>) null);
                        // A null list also sets a white pager background.
                        channelViewPager.setBackgroundColor(Color.WHITE);
                    } else {
                        // Takes a copy of the list so later edits to the caller's list do not
                        // reach the adapter.
                        channelAdapter.setChannels(new ArrayList<>(channels));
                    }
                    // Setting the same adapter again makes the pager discard and recreate its
                    // pages for the new list.
                    channelViewPager.setAdapter(channelAdapter);
                    tabStrip.setViewPager(channelViewPager);
                    channelViewPager.setCurrentItem(currSelelct);
                } else {
                    if (channelViewPager.getCurrentItem() != currSelelct) {
                        if (Math.abs(channelViewPager.getCurrentItem() - currSelelct) <= 2) {
                            channelViewPager.setCurrentItem(currSelelct, true);
                        } else {
                            channelViewPager.setCurrentItem(currSelelct, false);
                        }
                    }
                }
            }
        });
    }

    /**
     * The current channel fragment is stopped along with this one, and any channel guide is
     * removed.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (channelAdapter != null && channelAdapter.getCurrentFragment() != null)
            channelAdapter.getCurrentFragment().onStop();
        dismissChannelGuide();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (channelAdapter != null && channelAdapter.getCurrentFragment() != null)
            channelAdapter.getCurrentFragment().onPause();
        dismissChannelGuide();
    }

    /**
     * Resumes the current channel fragment, shows the channel guide if it is due, and picks a new
     * random search hint.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (channelAdapter != null && channelAdapter.getCurrentFragment() != null)
            channelAdapter.getCurrentFragment().onResume();
        showChannelGuide();
        updateSearchHint();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (channelAdapter != null && channelAdapter.getCurrentFragment() != null) {
            channelAdapter.getCurrentFragment().onStart();
        }
    }

    /**
     * For a web channel: if the page is scrolled and no animation is running, it scrolls to the
     * top over ANIMATION_DURATION; otherwise it reloads the page and logs a pull event. Other
     * channels handle scroll-to-top themselves through onSmoothScrollToTop.
     */
    public void scrollToTop() {
        if (channelAdapter.getCurrentFragment() instanceof WebFragment) {
            final CustomWebView webView = ((WebFragment) channelAdapter.getCurrentFragment()).getWebView();
            if (webView != null) {
                final int scrollY = webView.getScrollY();
                if (scrollY > 0 && !animating) {
                    // The values run from 1 to 100 and are used as a fraction: with scrollY 1000,
                    // the value 50 scrolls to 500, the value 100 scrolls to 0, and the first frame
                    // (1) scrolls to 990.
                    ValueAnimator animator = ValueAnimator.ofInt(1, 100);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int value = (Integer) animation.getAnimatedValue();
                            float rate = value / 100.00f;
                            webView.scrollTo(0, (int) (scrollY - scrollY * rate));
                        }
                    });
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            animating = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animating = false;
                        }
                    });
                    animator.setDuration(ANIMATION_DURATION);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.start();
                    // Records that the tab bar was used to return to the top.
                    Map<String, String> args = new ArrayMap<>();
                    args.put("page_type", "tab_bar");
                    args.put("cli_res_type", "fn_tab");
                    args.put("cli_res_id", String.valueOf(1));
                    args.put("act_type", "top");
                    BEvent.clickEvent(args, true, null);
                } else {
                    webView.reload();
                    EventMapData eventMapData = new EventMapData();
                    eventMapData.biz_type = "";
                    eventMapData.page_type = "freq";
                    eventMapData.page_name = ((WebFragment) channelAdapter.getCurrentFragment()).getPageName();
                    eventMapData.page_key = ((WebFragment) channelAdapter.getCurrentFragment()).getPageKey();
                    eventMapData.cli_res_type = "tab_pull";
                    Util.clickEvent(eventMapData);
                }
            }
        } else if (channelAdapter.getCurrentFragment() != null) {
            channelAdapter.getCurrentFragment().onSmoothScrollToTop();
        }
    }

    /**
     * Scanning opens the BookShelfLauncher screen from the given activity.
     */
    public void launchScan(Activity activity) {
        BookShelfLauncher.launch(activity);
    }

    /**
     * The guide is dismissed first; the current channel fragment then decides whether it consumes
     * back, and the base behaviour applies only when no channel fragment exists.
     */
    @Override
    public boolean onBackPress() {
        dismissChannelGuide();
        if (channelAdapter.getCurrentFragment() != null) {
            return channelAdapter.getCurrentFragment().onBackPress();
        }
        return super.onBackPress();
    }

    /**
     * Tells the adapter about the swap so getCurrentFragment and later forwarding use the new
     * fragment.
     */
    @Override
    public void replaceFragment(BaseFragment oldFragment, BaseFragment newFragment) {
        super.replaceFragment(oldFragment, newFragment);
        channelAdapter.onFragmentReplaced(oldFragment, newFragment);
    }

    /**
     * Only while this fragment is showing and GuideHelper allows the "guide_free_channel" guide.
     * The guide is shown 300 ms later through the tab strip, and one GuideView is created and kept
     * until dismissChannelGuide clears it.
     */
    private void showChannelGuide() {
        if (isShowing()) {
            if (GuideHelper.shouldShowGuide("guide_free_channel", 1002)) {
                tabStrip.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (channelGuide == null) {
                            channelGuide = new GuideView();
                        }
                        channelGuide.show(getActivity(), tabStrip, "guide_free_channel");
                    }
                }, 300);
            }
        }
    }

    /**
     * Clearing the reference makes the next showChannelGuide create a new GuideView.
     */
    private void dismissChannelGuide() {
        if (channelGuide != null) {
            channelGuide.dismiss();
            channelGuide = null;
        }
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    /**
     * Returns early when the adapter, channel list, channel entry or its fragment client is
     * missing. The previous linkage listener is removed before a new linkage view is searched, so
     * only one view drives the header at a time.
     */
    private void setupLinkage(int position) {
        if (channelAdapter == null || channelAdapter.getChannels() == null || channelAdapter.getChannels().get(position) == null ||
                channelAdapter.getChannels().get(position).mFragmentClient == null) {
            return;
        }
        BaseFragment fragment = channelAdapter.getChannels().get(position).mFragmentClient.getFragment();
        if (fragment != null) {
            if (linkageItem != null) {
                linkageItem.setOnScrollChangedListener(null);
                linkageItem = null;
            }
            linkageItem = findLinkageItem((ViewGroup) fragment.getView());
            if (linkageItem != null) {
                // Configured 50 ms later on the handler; linkageItem is checked for null again
                // when the runnable runs.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (linkageItem == null) {
                            return;
                        }
                        // Half the reported scroll is used. With tabOffset 125, a scroll of 100
                        // gives 50 and an offset of 75; a scroll of 400 gives 200, which is capped
                        // at 125 and gives an offset of 0.
                        int scrollY = linkageItem.getCustomScrollY()/2;
                        headerExpanded = mainContent.isExpanded();
                        if (headerExpanded) {
                            channelViewPager.setIsCanSpread(true);
                            int offset = tabOffset - (scrollY > tabOffset ? tabOffset : scrollY);
                            channelViewPager.setOffset(offset);
                        } else {
                            // When the header is collapsed, spreading is allowed only once the
                            // content has scrolled at least tabOffset.
                            if (scrollY < tabOffset) {
                                channelViewPager.setIsCanSpread(false);
                            } else {
                                channelViewPager.setIsCanSpread(true);
                            }
                        }
                        // Float views are moved by the pager's translation minus tabOffset, so
                        // they follow the current pager position.
                        applyFloatOffset((int) (channelViewPager.getTranslationY() - tabOffset));
                        linkageItem.setOnScrollChangedListener(new OnScrollChangedListener() {
                            @Override
                            public void onScrollChanged(ILibraryTabLinkageItem target, int x, int y) {
                                int scrollY = target.getCustomScrollY()/2;
                                // A callback with x and y both -1, or a scroll under tabOffset
                                // while spreading is allowed, expands a collapsed header and
                                // returns at once. If the header is already expanded, handling
                                // continues below.
                                if (((x == -1 && y == -1) || (scrollY < tabOffset && channelViewPager.isCanSpread()))) {
                                    if (!headerExpanded) {
                                        headerExpanded = true;
                                        mainContent.setOffset(0);
                                        return;
                                    }
                                }
                                if (channelViewPager.isCanSpread()) {
                                    int offset = tabOffset - (scrollY > tabOffset ? tabOffset : scrollY);
                                    channelViewPager.setOffset(offset);
                                }
                                // Only moves larger than touchSlop change the header. A positive
                                // move past tabOffset collapses the header by tabOffset; a
                                // positive move short of it keeps the header expanded while
                                // spreading is allowed. A negative move past tabOffset expands the
                                // header again.
                                if (y > 0 && y > touchSlop) {
                                    if (scrollY >= tabOffset) {
                                        mainContent.setOffset(tabOffset);
                                        channelViewPager.setIsCanSpread(true);
                                        headerExpanded = false;
                                    } else if (channelViewPager.isCanSpread()) {
                                        mainContent.setOffset(0);
                                        headerExpanded = true;
                                    }
                                } else if (y < 0 && y < -touchSlop) {
                                    if (scrollY >= tabOffset) {
                                        mainContent.setOffset(0);
                                        headerExpanded = true;
                                        channelViewPager.setIsCanSpread(true);
                                    }
                                }
                                // Float views are updated after every callback that does not
                                // return early.
                                applyFloatOffset((int) (channelViewPager.getTranslationY() - tabOffset));
                            }
                        });
                    }
                }, 50);
            }
        }
    }

    // 深度优先查找第一个可联动的子View
    private ILibraryTabLinkageItem findLinkageItem(ViewGroup contentView) {
        // A null view, such as a fragment with no view yet, gives no result. Children are searched
        // in index order and the first match at any depth wins; a child that implements the
        // interface is returned without searching its own children.
        if (contentView == null) {
            return null;
        }
        for (int i = 0; i < contentView.getChildCount(); i++) {
            View v = contentView.getChildAt(i);
            if (v instanceof ILibraryTabLinkageItem) {
                return (ILibraryTabLinkageItem) v;
            } else {
                if (v instanceof ViewGroup) {
                    ILibraryTabLinkageItem temp = findLinkageItem((ViewGroup) v);
                    if (temp != null) {
                        return temp;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Float views on the current page and one page on each side are moved up by offset: with 5
     * channels, page 0 updates 0..1 and page 4 updates 3..4. An empty or null list updates
     * nothing, but scrollOffset is still stored first.
     */
    private void applyFloatOffset(int offset) {
        scrollOffset = offset;
        if (channelViewPager != null) {
            int current = channelViewPager.getCurrentItem();
            ArrayList<Channel> channels = channelAdapter.getChannels();
            if (channels == null || channels.size() == 0) {
                return;
            }
            int start = (current > 0) ? current - 1 : current;
            int end = (current < channels.size() - 1) ? current + 1 : current;
            for (int i = start; i <= end; ++i) {
                Channel channel = channels.get(i);
                if (channel != null && channel.mFragmentClient != null && channel.mFragmentClient.getFragment() != null
                        && channel.mFragmentClient.getFragment().mFloatView != null) {
                    channel.mFragmentClient.getFragment().mFloatView.setTranslationY(-offset);
                    channel.mFragmentClient.getFragment().mFloatView.setOutsideOffset(-offset);
                }
            }
        }
    }

    /**
     * The size check keeps the bound of nextInt above zero; each call picks a random key, so the
     * hint can change on every resume.
     */
    public void updateSearchHint(){
        if(searchInput!=null){
            if(APP.mSearchKeys != null && APP.mSearchKeys.size()>0){
                searchInput.setHint(APP.mSearchKeys.get(new Random().nextInt(APP.mSearchKeys.size())));
                hasSearchKeys = true;
            }else{
                searchInput.setHint(R.string.search_hint_text);
                hasSearchKeys = false;
            }
        }
    }

    /**
     * Receives only the guide-preference broadcast handled below.
     */
    @Override
    protected IntentFilter getIntentFilter() {
        IntentFilter intentFilter = ACTION.getIntentFilter("com.torbedor.iReader.dj.guidePreference");
        return intentFilter;
    }

    /**
     * That broadcast reloads the "channel_my" list at the manager's current index, with changed
     * set to true so the pager is fully rebuilt.
     */
    @Override
    protected void handlerReceive(Context context, Intent intent) {
        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            return;
        }
        if ("com.torbedor.iReader.dj.guidePreference".equals(intent.getAction())) {
            updateChannels((ArrayList<Channel>) ChannelManager.getInstance().getChannelMap().get("channel_my"), ChannelManager.getInstance().getCurrentIndex(), true);
        }
    }
}
