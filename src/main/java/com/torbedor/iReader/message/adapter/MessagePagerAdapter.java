/*
 * instantiateItem puts a fragment's ready-made view into the ViewPager and returns the fragment
 * itself as the page key. isViewFromObject matches a page view back to its fragment by identity.
 * destroyItem only takes the view out, so fragment and view both remain for the next
 * instantiateItem.
 */
package com.torbedor.iReader.message.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.ui.fragment.MessageBaseFragment;

import java.util.List;

/**
 * Pages of the message screen. The list fragments are not managed by a FragmentManager (their
 * host builds their views by hand), so each page is simply the fragment's view; the tab title is
 * the fragment's type name.
 */
public class MessagePagerAdapter extends PagerAdapter {

    private final List<MessageBaseFragment> fragments;

    public MessagePagerAdapter(List<MessageBaseFragment> fragments) {
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments == null ? 0 : fragments.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        MessageBaseFragment fragment = fragments.get(position);
        View view = fragment.getView();
        // A fragment without a view gives an empty page, and isViewFromObject then matches no view
        // to it.
        if (view != null) {
            // A view can have only one parent, so it is first detached from any other container;
            // one already in this container is left where it is.
            if (view.getParent() instanceof ViewGroup && view.getParent() != container) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            if (view.getParent() == null) {
                container.addView(view);
            }
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = ((MessageBaseFragment) object).getView();
        if (view != null) {
            container.removeView(view);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((MessageBaseFragment) object).getView();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragments.get(position).getTypeName();
    }
}
