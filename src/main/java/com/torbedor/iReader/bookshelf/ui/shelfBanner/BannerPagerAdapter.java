/*
 * Feeds banner items to a RecyclerView. With looping on, it presents the data three times over so
 * the pager can wrap. Every adapter position maps back to a data item by taking it modulo the data
 * size. Holders come from BannerHolderFactory, and item clicks report the data index.
 */
package com.torbedor.iReader.bookshelf.ui.shelfBanner;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class BannerPagerAdapter<Data extends IMultiData> extends RecyclerView.Adapter {
    public static final int TYPE_BANNER = 1;

    private List<Data> datas;
    /**
     * Three copies leave a full copy on each side of the middle one that the page helper keeps the
     * list in; with looping, 4 items give 12 positions.
     */
    private static final int LOOP_MULTIPLIER = 3;
    private boolean loopEnabled;
    private OnBannerItemClickListener itemClickListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemHolder((BannerViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public void setDatas(List<Data> datas, boolean loopEnabled) {
        this.datas = datas;
        this.loopEnabled = loopEnabled;
        notifyDataSetChanged();
    }


    @Override
    public int getItemViewType(int position) {
        // Only called for positions below getItemCount, which is 0 for null or empty data, so the
        // modulo never divides by zero.
        return datas.get(position % datas.size()).getDataType();
    }

    public BannerViewHolder<Data> createItemHolder(ViewGroup parent, int dataType) {
        return BannerHolderFactory.create(parent, dataType);
    }

    public void bindItemHolder(BannerViewHolder<Data> holder, final int position) {
        final int index = position % datas.size();
        Data data = datas.get(index);
        holder.bindData(data);
        // Clicks report the data index, not the adapter position: position 5 of 4 items reports 1.
        // Holders bound before a listener was set get no click listener until they are rebound.
        if (itemClickListener != null)
            holder.itemView.setOnClickListener(new ItemClickListener(index));
    }

    @Override
    public int getItemCount() {
        if (datas == null || datas.size() == 0) return 0;
        return loopEnabled ? datas.size() * LOOP_MULTIPLIER : datas.size();
    }

    public void setLoopEnabled(boolean loopEnabled) {
        this.loopEnabled = loopEnabled;
        notifyDataSetChanged();
    }

    public int getDataSize() {
        return datas == null ? 0 : datas.size();
    }

    public boolean isLoopEnabled() {
        return loopEnabled;
    }

    public void setOnItemClickListener(OnBannerItemClickListener listener) {
        this.itemClickListener = listener;
    }

    class ItemClickListener implements View.OnClickListener {

        private int position;

        private ItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, position);
            }
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

}
