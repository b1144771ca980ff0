/*
 * Feeds a ViewPager whose items are BaseFragment objects rather than plain views. instantiateItem
 * makes or reuses a channel's fragment, and attach runs the fragment's creation callbacks itself.
 * getItemPosition finds a fragment by searching the channels, so after onFragmentReplaced or
 * setChannels the pager keeps, moves or drops pages by object identity. setPrimaryItem moves the
 * started and resumed state from the page that was left to the page now selected. attach inflates
 * each view with the pager set by setViewPager as its parent.
 */
package com.torbedor.iReader.ui.adapter;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentHostCallback;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.BookLibraryFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.iReader.ui.fragment.base.FragmentClient;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;
import com.torbedor.iReader.ui.view.CustomNestedScrollView;
import com.torbedor.iReader.ui.view.InterceptScrollViewPager;

import java.util.ArrayList;

/**
 * The pages of the book store: one {@link WebFragment} per channel, showing the channel's
 * address. A page's fragment is made the first time the page is needed, kept in the channel
 * ({@link Channel#mFragmentClient}) and reused when the page comes back; the adapter drives its
 * lifecycle, since these fragments are not given to a FragmentManager. The selected page's
 * fragment is started and resumed while the store is showing.
 */
public class ChannelPagerAdapter extends PagerAdapter {

    /** Told when a page's fragment has its view in the pager. */
    public interface OnPageSelectedListener {
        void onPageSelected(int position);
    }

    /**
     * Handed to every page fragment so that it can open cover fragments of its own.
     */
    private final CoverFragmentManager fragmentManager;
    /**
     * Supplies the activity used by attach and is every page fragment's parent callback. Its
     * isShowing decides whether setPrimaryItem resumes a page.
     */
    private final BookLibraryFragment libraryFragment;
    /**
     * Owned by the caller. Each Channel holds its page's fragment in mFragmentClient, so this list
     * is the adapter's only store of fragments.
     */
    private ArrayList<Channel> channels;
    /**
     * The page last made primary by setPrimaryItem; it is the only page this adapter starts and
     * resumes.
     */
    private BaseFragment currentFragment;
    private InterceptScrollViewPager viewPager;
    private OnPageSelectedListener pageSelectedListener;

    /**
     * @param scrollView not used by the web pages; may be null
     */
    public ChannelPagerAdapter(CoverFragmentManager fragmentManager, ArrayList<Channel> channels,
                               CustomNestedScrollView scrollView, BookLibraryFragment libraryFragment) {
        this.fragmentManager = fragmentManager;
        this.channels = channels;
        this.libraryFragment = libraryFragment;
    }

    public ArrayList<Channel> getChannels() {
        return channels;
    }

    /** Replaces the channel list (null: no pages); set the adapter on the pager again afterwards. */
    public void setChannels(ArrayList<Channel> channels) {
        this.channels = channels;
        notifyDataSetChanged();
    }

    public void setViewPager(InterceptScrollViewPager viewPager) {
        this.viewPager = viewPager;
    }

    public void setOnPageSelectedListener(OnPageSelectedListener listener) {
        pageSelectedListener = listener;
    }

    /** The fragment of the selected page, or null before there is one. */
    public BaseFragment getCurrentFragment() {
        return currentFragment;
    }

    /** A page's fragment was replaced by another (for instance a loading page by the real one). */
    public void onFragmentReplaced(BaseFragment oldFragment, BaseFragment newFragment) {
        // A null list means there are no pages, so the search ends at once and nothing changes.
        int size = channels == null ? 0 : channels.size();
        for (int i = 0; i < size; i++) {
            Channel channel = channels.get(i);
            if (channel.mFragmentClient != null && channel.mFragmentClient.getFragment() == oldFragment) {
                // The new fragment gets its creation callbacks here, before the pager asks for its
                // view.
                attach(newFragment);
                channel.mFragmentClient = new FragmentClient(newFragment);
                if (currentFragment == oldFragment) {
                    // Cleared so that setPrimaryItem does not pause or stop the replaced fragment.
                    // The new fragment is still started and resumed when it becomes primary.
                    currentFragment = null;
                }
                // getItemPosition now returns POSITION_NONE for the old fragment, so the pager
                // destroys that page and builds the position again, this time getting the new
                // fragment.
                notifyDataSetChanged();
                return;
            }
        }
    }

    @Override
    public int getCount() {
        return channels == null ? 0 : channels.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return channels.get(position).name;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Channel channel = channels.get(position);
        // A fragment built earlier is reused, so returning to a channel keeps its loaded page.
        BaseFragment fragment = channel.mFragmentClient == null ? null : channel.mFragmentClient.getFragment();
        if (fragment == null) {
            // An empty channel url gives the web fragment a null address. Otherwise the url is
            // converted and then has the app's parameters appended.
            String url = TextUtils.isEmpty(channel.url) ? null : URL.appendURLParam(URL.toConversion(channel.url));
            fragment = WebFragment.newInstance(url);
            attach(fragment);
            channel.mFragmentClient = new FragmentClient(fragment);
        }
        // A reused fragment's view may still sit in an old parent, and addView throws for a view
        // that already has a parent.
        View view = fragment.getView();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        // Called for every page built, including neighbouring pages the pager builds ahead, not
        // only the selected one.
        if (pageSelectedListener != null) {
            pageSelectedListener.onPageSelected(position);
        }
        // The fragment is the pager's key object: isViewFromObject matches it to its view and
        // getItemPosition matches it to its position.
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only the view leaves the pager; the fragment is not destroyed and stays in its channel
        // for reuse.
        View view = ((BaseFragment) object).getView();
        if (view != null) {
            container.removeView(view);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The view is matched by identity with the fragment's view, which is the one attach
        // stored.
        return object instanceof BaseFragment && ((BaseFragment) object).getView() == view;
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are found by identity, so when channels move the pager follows their fragments to
        // the new positions. A fragment that is in no channel gets POSITION_NONE and its page is
        // removed.
        int size = channels == null ? 0 : channels.size();
        for (int i = 0; i < size; i++) {
            FragmentClient client = channels.get(i).mFragmentClient;
            if (client != null && client.getFragment() == object) {
                return i;
            }
        }
        return POSITION_NONE;
    }

    /** Pauses and stops the page left, starts and resumes the page selected (while the store shows). */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        BaseFragment fragment = (BaseFragment) object;
        // The pager calls this on every layout pass, so repeated calls for the same page do
        // nothing.
        if (fragment == currentFragment) {
            return;
        }
        // Read before the old page is paused. A page selected while the store is hidden becomes
        // current without being started or resumed.
        boolean showing = libraryFragment.isShowing();
        // The isShowing check keeps a page that was never resumed from being paused and stopped.
        if (currentFragment != null && currentFragment.isShowing()) {
            currentFragment.onPause();
            currentFragment.onStop();
        }
        currentFragment = fragment;
        if (showing) {
            fragment.onStart();
            fragment.onResume();
        }
    }

    /** Gives the fragment its host and builds its view, as the cover fragment manager does. */
    private void attach(BaseFragment fragment) {
        // No FragmentManager sets the fragment's host here, so a host callback for the library
        // fragment's activity is written by reflection into the fragment's mHost field. Fragment
        // calls that go through the host rely on it.
        final FragmentActivity activity = libraryFragment.getActivity();
        Util.setField(fragment, "mHost", new FragmentHostCallback<FragmentActivity>(activity,
                new Handler(Looper.getMainLooper()), 0) {
            @Override
            public FragmentActivity onGetHost() {
                return activity;
            }
        });
        fragment.setCoverFragmentManager(fragmentManager);
        fragment.setParentCallbak(libraryFragment);
        fragment.onAttach(activity);
        // The callbacks run in the order a FragmentManager would use: attach, create, create view,
        // view created, then activity created, all with null saved state.
        fragment.onCreate(null);
        View view = fragment.onCreateView(fragment.getLayoutInflater(), viewPager, null);
        // A view that has no parent is wrapped in WrapNoSaveStateFrameLayout; a view that already
        // has a parent is kept as it is.
        if (view.getParent() == null) {
            view = WrapNoSaveStateFrameLayout.wrap(view);
        }
        // Stored by reflection as the fragment's view, so getView returns it to instantiateItem,
        // destroyItem and isViewFromObject.
        Util.setField(fragment, "mView", view);
        fragment.onViewCreated(view, null);
        fragment.onActivityCreated(null);
    }
}
