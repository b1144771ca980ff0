/*
 * Copies a map of id to text into two parallel lists ordered by key and builds a bottom ZYDialog
 * around a ListView whose adapter reads those lists. A row click is forwarded together with the
 * dialog itself, so the listener can dismiss it. updateView stores the chosen position and asks
 * the adapter to redraw, which gives that row the highlight colour. Before buildDialogSys runs
 * there is no adapter, so the selection is only stored and appears once a dialog is built.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A dialog of one activity showing a list of choices (key: the item's id, value: its text, listed
 * in key order) at the bottom of the screen. A click is passed to the {@link OnZYItemClickListener};
 * {@link #updateView(int)} marks the chosen row.
 */
public class ListDialogHelper {

    /**
     * ARGB text colours: COLOR_TEXT for normal rows, COLOR_SELECTED for the row at selected.
     */
    private static final int COLOR_TEXT = 0xFF333333;
    private static final int COLOR_SELECTED = 0xFFE8554D;

    private final Activity activity;
    /**
     * ids and texts are parallel: index i of both describes row i, so they are always filled
     * together.
     */
    private final List<Integer> ids = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();
    /**
     * -1 matches no position, so no row is marked until updateView is called.
     */
    private int selected = -1;
    private ItemAdapter adapter;

    public ListDialogHelper(Activity activity, Map<Integer, String> items) {
        this.activity = activity;
        if (items != null) {
            // Copying into a TreeMap orders the rows by ascending id, whatever the order of the
            // caller's map. For example, {3:"c", 1:"a"} gives rows "a", "c" with ids 1 and 3. A
            // null map leaves both lists empty.
            for (Map.Entry<Integer, String> entry : new TreeMap<>(items).entrySet()) {
                ids.add(entry.getKey());
                texts.add(entry.getValue());
            }
        }
    }

    /** Builds the dialog (not shown yet); clicks go to the listener. */
    public ZYDialog buildDialogSys(Context context, OnZYItemClickListener listener) {
        return buildDialogSys(context, listener, null);
    }

    /** Builds the dialog (not shown yet); clicks go to the listener, dismissals to the other. */
    public ZYDialog buildDialogSys(Context context, final OnZYItemClickListener listener,
                                   DialogInterface.OnDismissListener dismissListener) {
        // A null context falls back to the activity given to the constructor.
        Context ctx = context != null ? context : activity;
        ListView listView = new ListView(ctx);
        listView.setDividerHeight(1);
        // Each build makes a new adapter and replaces the field, so updateView refreshes only the
        // list of the last dialog built.
        adapter = new ItemAdapter();
        listView.setAdapter(adapter);
        final ZYDialog dialog = ZYDialog.newDialog(ctx)
                .setGravity(Gravity.BOTTOM)
                .setContent(listView)
                .setCanceledOnTouchOutside(true)
                .create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onItemClick(dialog, parent, view, position, id);
                }
            }
        });
        // The one-argument overload passes null here.
        dialog.setOnDismissListener(dismissListener);
        return dialog;
    }

    /** Marks the row at position as the chosen one. */
    public void updateView(int position) {
        selected = position;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return texts.size();
        }

        @Override
        public Object getItem(int position) {
            return texts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // AdapterView hands this value as the id to item click listeners, so the listener
            // receives the map key, not the position.
            return ids.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // This adapter only ever creates TextViews, so the cast holds. A recycled view keeps
            // its size, gravity and background and only gets its text and colour set again.
            TextView view = (TextView) convertView;
            if (view == null) {
                view = new TextView(parent.getContext());
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                        parent.getResources().getDisplayMetrics());
                view.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                view.setGravity(Gravity.CENTER);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                view.setBackgroundColor(Color.WHITE);
            }
            view.setText(texts.get(position));
            // The colour is set on every bind, not only for new views, so a recycled row that was
            // marked before loses the mark.
            view.setTextColor(position == selected ? COLOR_SELECTED : COLOR_TEXT);
            return view;
        }
    }
}
