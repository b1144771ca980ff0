package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

import java.util.List;

/**
 * 阅读菜单“更多”（标题栏 read_more）打开的面板：一行文字按钮，点击后关闭面板，
 * 以按钮的 id 调用 {@link ListenerMenuBar#onMenuBar}，与标题栏按钮走同一处理。
 */
@SuppressLint("ViewConstructor")
public class WindowReadMore extends WindowBase {

    private final List<MenuItem> mItems;
    private ListenerMenuBar mListener;

    public WindowReadMore(Context context, List<MenuItem> items) {
        super(context);
        mItems = items;
    }

    public void setListenerMenuBar(ListenerMenuBar l) {
        mListener = l;
    }

    @Override
    public void build(int id) {
        super.build(id);
        LinearLayout panel = WindowPanels.panel(getContext());
        LinearLayout row = WindowPanels.row(getContext());
        for (int i = 0; i < mItems.size(); i++) {
            final MenuItem item = mItems.get(i);
            final int index = i;
            WindowPanels.addWeighted(row, WindowPanels.button(getContext(), item.mName, item.mId, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                    if (mListener != null) {
                        mListener.onMenuBar(getId(), item.mId, index, 0);
                    }
                }
            }));
        }
        panel.addView(row);
        addButtom(panel, 0);
    }
}
