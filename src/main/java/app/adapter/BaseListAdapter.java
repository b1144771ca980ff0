/*
 * Keeps its own copy of a list for Android list adapters. The constructor and setItems copy the
 * given elements into an ArrayList that the adapter owns. Count and item lookups read that copy,
 * and each item's id is its position. Subclasses supply getView and use the shared inflater and
 * text colour.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.torbedor.iReader.app.APP;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter extends BaseAdapter {

	protected List items = new ArrayList();

	protected int textColor;

	protected LayoutInflater inflater;

	public BaseListAdapter(List items, int textColor) {
		if (items != null) {
			this.items.clear();
			this.items.addAll(items);
		}
		inflater = (LayoutInflater) APP.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.textColor = textColor;
	}

	public List getItems() {
		return items;
	}

	/**
	 * A null list leaves the current items in place; it does not clear them.
	 */
	public void setItems(List items) {
		if (items != null) {
			this.items.clear();
			this.items.addAll(items);
		}
	}

	public boolean removeItem(Object item) {
		return items.remove(item);
	}

	public void clear() {
		if (items != null) {
			items.clear();
		}
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
