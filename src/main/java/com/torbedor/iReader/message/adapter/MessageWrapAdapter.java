/*
 * The constructor subscribes to the inner adapter, so every change it reports is repeated here at
 * the same positions, with moves turned into a full refresh. Count, view types, holder creation
 * and binding go to the inner adapter for positions below its count. The one position after them
 * is the footer, present only once addFooterView has set a view.
 */
package com.torbedor.iReader.message.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Adds a footer row (the paging footer) after the rows of a {@link MessageAdapter}. The message
 * lists have no header row, so row positions are the inner adapter's positions; changes the inner
 * adapter reports are passed on unchanged.
 */
public class MessageWrapAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Negative, so it cannot equal the inner adapter's row types (0 and 1).
     */
    private static final int TYPE_FOOTER = -1001;

    private final MessageAdapter innerAdapter;
    private View footerView;

    public MessageWrapAdapter(MessageAdapter innerAdapter) {
        this.innerAdapter = innerAdapter;
        innerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // Passed on as a full refresh, so the list rebinds every row instead of animating
                // the move.
                notifyDataSetChanged();
            }
        });
    }

    public void addFooterView(View view) {
        footerView = view;
        // A full refresh because the row count grows by one, or the footer is swapped, and the
        // footer's position depends on it.
        notifyDataSetChanged();
    }

    /** The header row: the message lists have none, so this is always null. */
    public View getHeaderView() {
        return null;
    }

    public MessageAdapter getInnerAdapter() {
        return innerAdapter;
    }

    @Override
    public int getItemCount() {
        // 20 messages with a footer give 21 rows, the footer at position 20.
        return innerAdapter.getItemCount() + (footerView == null ? 0 : 1);
    }

    @Override
    public int getItemViewType(int position) {
        // Any position at or past the inner count is the footer; this holds because getItemCount
        // adds at most one row beyond it.
        if (position >= innerAdapter.getItemCount()) {
            return TYPE_FOOTER;
        }
        return innerAdapter.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            // Each footer holder gets a view of its own for the one footer view: a holder made
            // while an older one is still in the list's scrap must not share that holder's view.
            if (footerView.getParent() instanceof ViewGroup) {
                ((ViewGroup) footerView.getParent()).removeView(footerView);
            }
            FrameLayout box = new FrameLayout(parent.getContext());
            box.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            box.addView(footerView);
            return new FooterHolder(box);
        }
        return innerAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer needs no binding: its box already holds the footer view, and nothing in it
        // depends on the position.
        if (holder instanceof FooterHolder) {
            return;
        }
        innerAdapter.onBindViewHolder(holder, position);
    }

    /** Holder of the footer view. */
    private static class FooterHolder extends RecyclerView.ViewHolder {
        FooterHolder(View itemView) {
            super(itemView);
        }
    }
}
