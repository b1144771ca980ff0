/*
 * getItemViewType picks the row kind from each item's style. onCreateViewHolder builds either a
 * caption TextView or an ItemHolder entirely in code, and onBindViewHolder fills it from the
 * shared data list, which this adapter reads but never changes. Taps and long presses go back to
 * the presenter and its view, using the row's adapter position at the moment of the event. Tick
 * state lives in the items and is changed by the view's setItemChecked, not here.
 */
package com.torbedor.iReader.message.adapter;

import android.annotation.SuppressLint;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.MessagePresenter;

import java.util.List;

/**
 * Rows of a message list, built in code. A "read_header" item is a small caption row; every other
 * item shows its title (bold while unread), content and date, and is ticked when selected in edit
 * mode. A tap opens the item through the presenter (in edit mode it ticks or unticks it), a long
 * press shows the item menu at the touch point.
 */
public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_CAPTION = 1;

    private final FragmentActivity activity;
    private final MessagePresenter presenter;
    private final List<MsgItemData> data;

    public MessageAdapter(FragmentActivity activity, MessagePresenter presenter, List<MsgItemData> data) {
        this.activity = activity;
        this.presenter = presenter;
        this.data = data;
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty; the other methods read data directly, relying on
        // RecyclerView to ask only for positions below this count.
        return data == null ? 0 : data.size();
    }

    @Override
    public int getItemViewType(int position) {
        return "read_header".equals(data.get(position).getStyle()) ? TYPE_CAPTION : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_CAPTION) {
            TextView caption = new TextView(activity);
            caption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            caption.setTextColor(0xFF999999);
            // 16dp at the left and right, half of that (8dp) above and below.
            int pad = Util.dipToPixel2(activity, 16);
            caption.setPadding(pad, pad / 2, pad, pad / 2);
            caption.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new CaptionHolder(caption);
        }
        return new ItemHolder(activity);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MsgItemData item = data.get(position);
        if (holder instanceof CaptionHolder) {
            ((TextView) holder.itemView).setText(item.getTitle());
            return;
        }
        ItemHolder h = (ItemHolder) holder;
        // isRead 0 means unread; any other value is shown as read.
        boolean unread = item.getIsRead() == 0;
        String title = item.getTitle();
        // The tick is drawn as a check mark and a space before the title, so the row shows or
        // hides it only when it is bound again after the flag changes.
        if (item.isChecked()) {
            title = "\u2713 " + title;
        }
        h.title.setText(title);
        // Bold and colour are set for both states on every bind, because a recycled holder keeps
        // whatever its previous item left.
        h.title.getPaint().setFakeBoldText(unread);
        h.title.setTextColor(unread ? 0xFF222222 : 0xFF888888);
        h.content.setText(item.getContent());
        // Empty content hides its line so no blank gap remains; visible content resets the
        // visibility for the same recycling reason.
        h.content.setVisibility(TextUtils.isEmpty(item.getContent()) ? View.GONE : View.VISIBLE);
        // A time of 0, which fromJson yields when the server sends none, shows no date instead of
        // a formatted zero time.
        h.time.setText(item.getTime() > 0 ? DateFormat.format("yyyy-MM-dd HH:mm", item.getTime()) : "");
    }

    /** Row of one message. */
    private class ItemHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView content;
        final TextView time;
        /**
         * Screen coordinates of the latest touch on this row, used to place the long-press menu.
         */
        float touchX;
        float touchY;

        @SuppressLint("ClickableViewAccessibility")
        ItemHolder(FragmentActivity context) {
            super(new LinearLayout(context));
            LinearLayout row = (LinearLayout) itemView;
            row.setOrientation(LinearLayout.VERTICAL);
            int pad = Util.dipToPixel2(context, 16);
            // 16dp at the sides, three quarters of that (12dp) above and below.
            row.setPadding(pad, pad * 3 / 4, pad, pad * 3 / 4);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            title = addText(row, 15, 0xFF222222);
            content = addText(row, 13, 0xFF666666);
            time = addText(row, 11, 0xFF999999);
            row.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false leaves the event to the row so click and long click still
                    // fire; this listener only records where the finger is.
                    touchX = event.getRawX();
                    touchY = event.getRawY();
                    return false;
                }
            });
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // A non-null statusListener on the attached view is what marks edit mode here.
                    // NO_POSITION, for a row being removed or not yet laid out, makes the tap do
                    // nothing.
                    if (position != RecyclerView.NO_POSITION && presenter.isViewAttached()
                            && presenter.getView().statusListener != null) {
                        // in edit mode a tap ticks or unticks the row
                        presenter.getView().setItemChecked(position, !data.get(position).isChecked());
                    } else if (position != RecyclerView.NO_POSITION) {
                        presenter.onItemClick(position);
                    }
                }
            });
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press so no click follows; false is
                    // returned when the row has no position or no view is attached.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION || !presenter.isViewAttached()) {
                        return false;
                    }
                    // The menu is placed at the coordinates the touch listener recorded, which are
                    // screen-relative rather than row-relative.
                    presenter.getView().showItemMenu(v, position, (int) touchX, (int) touchY);
                    return true;
                }
            });
        }

        /**
         * Adds one full-width line of text below the earlier ones; sp is its text size in
         * scale-independent pixels.
         */
        private TextView addText(LinearLayout row, int sp, int color) {
            TextView text = new TextView(row.getContext());
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
            text.setTextColor(color);
            row.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return text;
        }
    }

    /** Caption row of a "read_header" item. */
    private static class CaptionHolder extends RecyclerView.ViewHolder {
        CaptionHolder(View itemView) {
            super(itemView);
        }
    }
}
