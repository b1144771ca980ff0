/*
 * Backs the grid of the user's own channels and keeps selectedPosition pointing at the same
 * channel when channels are removed or moved. Every change sets changed, and only setChanged
 * clears it, so the caller can tell whether there is anything to save. moveChannel and
 * setHiddenPosition redraw the grid themselves. addChannel, removeChannel, setEditMode and
 * setSelectedPosition do not, so the caller must notify after them.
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
 * The user's channels in the channel manager. It works on the list it is given, so changes show in
 * the caller's list. The selected channel is highlighted; in edit mode the editable channels show a
 * remove mark and the others are greyed. Every add, remove or move marks the list changed, and the
 * selection follows its channel.
 */
public class MyChannelAdapter extends BaseAdapter {

    private static final int COLOR_NORMAL = 0xFF333333;
    private static final int COLOR_SELECTED = 0xFFE8554D;
    private static final int COLOR_FIXED = 0xFFAAAAAA;

    private final ArrayList<Channel> channels;
    /**
     * Index into channels of the highlighted channel; 0 until set.
     */
    private int selectedPosition;
    private boolean editMode;
    private boolean changed;
    /**
     * Position of the cell drawn invisible while its channel is dragged; -1 when there is none.
     */
    private int hiddenPosition = -1;

    public MyChannelAdapter(ArrayList<Channel> channels) {
        this.channels = channels == null ? new ArrayList<Channel>() : channels;
    }

    public Channel getChannel(int position) {
        return channels.get(position);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void addChannel(Channel channel) {
        channels.add(channel);
        changed = true;
    }

    public void removeChannel(int position) {
        channels.remove(position);
        // Removing a channel before the selection shifts the selection down one, so it stays on
        // the same channel. Removing the selected channel moves the selection to the first
        // channel. Example: with A, B, C and B selected at 1, removing A gives 0, still B;
        // removing B gives 0, which is now A.
        if (position < selectedPosition) {
            selectedPosition--;
        } else if (position == selectedPosition) {
            selectedPosition = 0;
        }
        changed = true;
    }

    /** Moves the channel at {@code from} to {@code to}, shifting those between. */
    public void moveChannel(int from, int to) {
        Channel channel = channels.remove(from);
        channels.add(to, channel);
        // Example with the selection at 2: moving 0 to 3 shifts the channels at 1 to 3 down one,
        // so the selected channel is now at 1. Moving 4 to 1 shifts the channels at 1 to 3 up one,
        // so it is now at 3.
        if (selectedPosition == from) {
            selectedPosition = to;
        } else if (from < selectedPosition && to >= selectedPosition) {
            selectedPosition--;
        } else if (from > selectedPosition && to <= selectedPosition) {
            selectedPosition++;
        }
        changed = true;
        notifyDataSetChanged();
    }

    /** The cell at {@code position} is left empty (its channel is being dragged); -1 for none. */
    public void setHiddenPosition(int position) {
        hiddenPosition = position;
        notifyDataSetChanged();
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
        Channel channel = channels.get(position);
        TextView name = (TextView) view.findViewById(R.id.tv_channel);
        name.setText(channel.name);
        if (editMode) {
            // Edit mode does not show the selection colour; channels that are not editable are
            // greyed instead.
            name.setTextColor(channel.isEditable ? COLOR_NORMAL : COLOR_FIXED);
        } else {
            name.setTextColor(position == selectedPosition ? COLOR_SELECTED : COLOR_NORMAL);
        }
        // The remove mark shows only on editable channels in edit mode. The add mark, which
        // MoreChannelAdapter uses, is always hidden here.
        view.findViewById(R.id.iv_editing).setVisibility(editMode && channel.isEditable ? View.VISIBLE : View.INVISIBLE);
        view.findViewById(R.id.iv_tag).setVisibility(View.INVISIBLE);
        // A recycled cell may still carry a drag offset, so the offset is cleared on every bind.
        view.setTranslationX(0);
        view.setTranslationY(0);
        // INVISIBLE keeps the hidden cell's space, so the grid does not reflow while its channel
        // is dragged.
        view.setVisibility(position == hiddenPosition ? View.INVISIBLE : View.VISIBLE);
        return view;
    }
}
