/*
 * Feeds a fixed list of ready-made page views to a ViewPager: each page's key object is the view
 * itself, so isViewFromObject is an identity check and destroyItem just detaches that view.
 */
package com.torbedor.iReader.Platform.Share;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/** Pages the share card's template views. */
public class ShareAdapter extends PagerAdapter {
	private final List<View> pages;

	public ShareAdapter(List<View> pages) {
		this.pages = pages;
	}

	@Override
	public int getCount() {
		// A null list gives zero pages instead of throwing.
		return pages == null ? 0 : pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = pages.get(position);
		// A page the pager still holds is not added again, because adding a view that already has
		// a parent throws.
		if (page.getParent() == null) {
			container.addView(page);
		}
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
