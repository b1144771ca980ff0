/*
 * Backs the grid of channels the user can still add. Items are read straight from the shared list
 * and item ids are positions, so an add or remove shifts the ids of later items. addChannel and
 * removeChannel do not notify, so the caller must call notifyDataSetChanged after them.
 */
package com.torbedor.iReader.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torbedor.iReader.bookLibrary.model.Channel;
import com.vellelor.iReader.dj.zhdu.R;

import java.util.ArrayList;

/**
 * The channels the user may add, in the channel manager; each shows an add mark. It works on the
 * list it is given, so changes show in the caller's list.
 */
public class MoreChannelAdapter extends BaseAdapter {

    private static final int COLOR_NORMAL = 0xFF333333;

    private final ArrayList<Channel> channels;

    public MoreChannelAdapter(ArrayList<Channel> channels) {
        // A null argument becomes a private empty list, so later adds do not reach any caller's
        // list.
        this.channels = channels == null ? new ArrayList<Channel>() : channels;
    }

    public Channel getChannel(int position) {
        return channels.get(position);
    }

    public void addChannel(Channel channel) {
        channels.add(channel);
    }

    public void removeChannel(int position) {
        channels.remove(position);
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.booklibrary_channel_item, parent, false);
        }
        TextView name = (TextView) view.findViewById(R.id.tv_channel);
        name.setText(channels.get(position).name);
        name.setTextColor(COLOR_NORMAL);
        // Rows use the same layout as MyChannelAdapter, so every state a recycled cell may carry
        // is reset on each bind. The remove mark is hidden, the add mark shown, drag offsets
        // cleared and the cell made visible.
        view.findViewById(R.id.iv_editing).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.iv_tag).setVisibility(View.VISIBLE);
        view.setTranslationX(0);
        view.setTranslationY(0);
        view.setVisibility(View.VISIBLE);
        return view;
    }
}
