/*
 * Builds the download list's header bar in code: an info label that takes the free width, then the
 * select-all, cancel and manage buttons, whose visibility follows from four flags. Each click
 * updates the flags first, redraws through refreshView and only then calls the listener, so a
 * listener that reads isManageMode or isAllSelected sees the new state. The type and enable
 * setters redraw at once, while exitManageMode only clears the flags and leaves the redraw to the
 * caller.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;

/**
 * The bar above the download list: how many chapters are downloaded and the space they take,
 * and a "管理" button. In manage mode the button gives way to "全选"/"取消全选" and "取消".
 * Only the manage type (see {@link #setIsManageType}) has the manage button.
 */
public class ManageView extends LinearLayout {

    /** What the bar's buttons ask for. */
    public interface ManageActionListener {
        void onManageClick();

        void onCancelClick();

        void onSelectAll(boolean selected);

        void onStartAll();

        void onPauseAll();

        void onDeleteAll();
    }

    private final TextView infoView;
    private final TextView manageButton;
    private final TextView selectAllButton;
    private final TextView cancelButton;
    private ManageActionListener listener;
    /**
     * False by default, so the manage button stays hidden until setIsManageType(true) is called.
     */
    private boolean manageType;
    /**
     * Sets only the manage button's enabled state; the select-all and cancel buttons ignore it.
     */
    private boolean manageEnable;
    private boolean manageMode;
    private boolean allSelected;

    public ManageView(Context context) {
        this(context, null);
    }

    public ManageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = Util.dipToPixel(context, 16);
        setPadding(pad, 0, pad, 0);
        infoView = new TextView(context);
        infoView.setTextSize(13);
        infoView.setTextColor(0xFF999999);
        // Zero width with weight 1 lets the label take all the space the buttons leave, which
        // pushes the buttons to the right end.
        addView(infoView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        selectAllButton = button(context, "全选");
        cancelButton = button(context, "取消");
        manageButton = button(context, "管理");
        selectAllButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles, so the first tap selects all and the next clears it, and refreshView
                // flips the button text between the two labels.
                allSelected = !allSelected;
                refreshView();
                if (listener != null) listener.onSelectAll(allSelected);
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exitManageMode();
                refreshView();
                if (listener != null) listener.onCancelClick();
            }
        });
        manageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // allSelected is reset so every new manage session starts with nothing selected
                // and the button offering select-all.
                manageMode = true;
                allSelected = false;
                refreshView();
                if (listener != null) listener.onManageClick();
            }
        });
        refreshView();
    }

    private TextView button(Context context, String text) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextSize(14);
        button.setTextColor(0xFF333333);
        int pad = Util.dipToPixel(context, 8);
        button.setPadding(pad, pad, pad, pad);
        // Each button is added to the bar as it is made, so the creation order in the constructor
        // fixes the left-to-right order: select-all, cancel, manage.
        addView(button);
        return button;
    }

    public void setIsManageType(boolean manageType) {
        this.manageType = manageType;
        refreshView();
    }

    public void setActionListener(ManageActionListener listener) {
        this.listener = listener;
    }

    /** The manage button works only while there is something to manage. */
    public void setManageEnable(boolean enable) {
        manageEnable = enable;
        refreshView();
    }

    public void setChapterCountAndStorageSpace(int count, String storage, int type) {
        infoView.setText("已下载" + count + "章，占用" + storage);
    }

    public boolean isManageMode() {
        return manageMode;
    }

    public boolean isAllSelected() {
        return allSelected;
    }

    /** Leaves manage mode and clears select-all; call {@link #refreshView()} to show it. */
    public void exitManageMode() {
        manageMode = false;
        allSelected = false;
    }

    public void refreshView() {
        // The manage button and the select-all/cancel pair never show together: manage shows only
        // outside manage mode and only for the manage type, and the pair shows only inside manage
        // mode.
        manageButton.setVisibility(manageType && !manageMode ? VISIBLE : GONE);
        manageButton.setEnabled(manageEnable);
        selectAllButton.setVisibility(manageMode ? VISIBLE : GONE);
        selectAllButton.setText(allSelected ? "取消全选" : "全选");
        cancelButton.setVisibility(manageMode ? VISIBLE : GONE);
    }
}
