/*
 * A PopupWindow whose content is a white ListView built in code. setMenuItems fills the internal
 * list and refreshes the adapter, which makes one padded TextView per entry showing its mName. A
 * tap first closes the window, then passes the click on to the listener set with
 * setOnItemClickListener. show places the window with showAtLocation in the anchor's window.
 */
package com.torbedor.iReader.ui.view.widget.base;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A small pop-up list of {@link MenuItem}s shown at a point on screen (e.g. where a row was long
 * pressed). A tap closes it and reports the entry with the item's {@code mId} as the id.
 */
public class ZYMenuPopWindow extends PopupWindow {

    private final Context context;
    private final ListView listView;
    /**
     * The window's own copy of the entries; the adapter reads only this list.
     */
    private final List<MenuItem> items = new ArrayList<>();
    private AdapterView.OnItemClickListener itemClickListener;

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item's mId becomes the id argument the click listener receives; for example, an
            // item with mId 5 reports id 5.
            return items.get(position).mId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every row is a TextView made here, so a recycled convertView can be cast and only
            // needs its text reset.
            TextView text = (TextView) convertView;
            if (text == null) {
                text = new TextView(context);
                int padH = Util.dipToPixel2(context, 16);
                int padV = Util.dipToPixel2(context, 12);
                text.setPadding(padH, padV, padH, padV);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                text.setTextColor(Color.parseColor("#FF222222"));
                text.setGravity(Gravity.CENTER_VERTICAL);
            }
            text.setText(items.get(position).mName);
            return text;
        }
    };

    /**
     * @param context the context for the views; null uses the current activity
     * @param width   width in pixels (or a LayoutParams constant)
     * @param height  height in pixels (or a LayoutParams constant, -2 = wrap content)
     */
    public ZYMenuPopWindow(Context context, int width, int height) {
        super(width, height);
        // A null context falls back to the current activity from APP; every view here is built
        // with the context chosen on this line.
        this.context = context != null ? context : APP.getCurrActivity();
        listView = new ListView(this.context);
        listView.setBackgroundColor(Color.WHITE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The window closes before the listener runs, so the listener may open another
                // pop-up without this one still showing.
                dismiss();
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });
        setContentView(listView);
        // Being focusable lets the list take key and back events, and outside touches can close
        // the window together with the background set below.
        setFocusable(true);
        setOutsideTouchable(true);
        // a background is needed for outside touches to close the window
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setMenuItems(List<MenuItem> menuItems) {
        // Cleared first, so each call replaces the whole menu; null leaves it empty.
        items.clear();
        if (menuItems != null) {
            items.addAll(menuItems);
        }
        adapter.notifyDataSetChanged();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /** Shows the menu in {@code anchor}'s window at {@code x}, {@code y} for {@code gravity}. */
    public void show(View anchor, int gravity, int x, int y) {
        showAtLocation(anchor, gravity, x, y);
    }
}
