/*
 * Builds one pack in the constructor from DEFAULT_PACK and shows it as a five-column grid. The
 * grid stays hidden and empty until onSwitchToEmot first fills it. A tap keeps no reference to the
 * editor: it walks up the view tree to the nearest ZyEditorView ancestor and calls clickEmot or
 * delEmot there, so the panel must sit inside that editor. The two switch methods set emotShown,
 * which canCollapse reports.
 */
package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.TextView;

import com.torbedor.iReader.ui.view.widget.editor.ShelfAdapter;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

import java.util.ArrayList;

/**
 * The editor's emoticon panel: the emoticons of the chosen pack (see {@link ShelfAdapter}) in a
 * grid, and a delete key. A tap puts the emoticon into the editor this panel belongs to. It is
 * shown in place of the keyboard ({@link #onSwitchToEmot()}) and hidden when the keyboard comes
 * back ({@link #onSwitchToKeyboard()}).
 */
public class ZyEditorEmotView extends FrameLayout {

    /**
     * Each row is an id, a name and the text shown in the cell (saved as sticker_str); the rows
     * keep this order in the grid.
     */
    private static final String[][] DEFAULT_PACK = {
            {"smile", "微笑", "\uD83D\uDE42"}, {"laugh", "大笑", "\uD83D\uDE04"}, {"love", "喜欢", "\uD83D\uDE0D"},
            {"think", "思考", "\uD83E\uDD14"}, {"cry", "流泪", "\uD83D\uDE22"}, {"angry", "生气", "\uD83D\uDE20"},
            {"like", "赞", "\uD83D\uDC4D"}, {"flower", "花", "\uD83C\uDF39"}, {"book", "书", "\uD83D\uDCD6"}};

    private final ArrayList<EmotPackInfo> packs = new ArrayList<EmotPackInfo>();
    private final GridLayout grid;
    private int entrance;
    private String sourceId;
    private String sourceName;
    private boolean emotShown;

    public ZyEditorEmotView(Context context) {
        this(context, null);
    }

    public ZyEditorEmotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        EmotPackInfo pack = new EmotPackInfo();
        pack.id = "default";
        pack.name = "默认";
        pack.show_width = pack.show_height = 20;
        for (String[] e : DEFAULT_PACK) {
            EmotInfo emot = new EmotInfo();
            emot.id = e[0];
            emot.name = e[1];
            emot.sticker_str = e[2];
            pack.emots.add(emot);
        }
        packs.add(pack);
        grid = new GridLayout(context);
        // Nine emoticons plus the delete key make ten cells, two full rows of five.
        grid.setColumnCount(5);
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        grid.setVisibility(GONE);
    }

    public void setEntrance(int entrance) {
        this.entrance = entrance;
    }

    public void initBEvent(String sourceId, String sourceName, int entrance) {
        this.sourceId = sourceId;
        this.sourceName = sourceName;
        this.entrance = entrance;
    }

    /** Lays the chosen pack's emoticons out again. */
    public void refresh() {
        grid.removeAllViews();
        // The selected index is clamped to the last pack; with only the one pack, any selection of
        // 0 or more picks pack 0.
        final EmotPackInfo pack = packs.get(Math.min(ShelfAdapter.getSelected(), packs.size() - 1));
        // 44dp in pixels, for example 88 at density 2.
        int size = (int) (44 * getResources().getDisplayMetrics().density);
        for (final EmotInfo emot : pack.emots) {
            TextView cell = cell(emot.sticker_str, size);
            cell.setContentDescription(emot.name);
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looked up at tap time, so a panel that is not inside a ZyEditorView ignores
                    // taps.
                    ZyEditorView editor = editor();
                    if (editor != null) {
                        editor.clickEmot(pack, emot);
                    }
                }
            });
        }
        // Added after the emoticons, so the delete key is always the grid's last cell.
        cell("\u232B", size).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ZyEditorView editor = editor();
                if (editor != null) {
                    editor.delEmot();
                }
            }
        });
    }

    private TextView cell(String text, int size) {
        TextView cell = new TextView(getContext());
        cell.setText(text);
        cell.setGravity(Gravity.CENTER);
        cell.setTextSize(22);
        // Each cell is size by size pixels, through GridLayout params built from plain ViewGroup
        // params.
        grid.addView(cell, new GridLayout.LayoutParams(new android.view.ViewGroup.LayoutParams(size, size)));
        return cell;
    }

    private ZyEditorView editor() {
        ViewParent p = getParent();
        // Stops at the first ZyEditorView ancestor; when there is none p ends as null and the cast
        // returns null.
        while (p != null && !(p instanceof ZyEditorView)) {
            p = p.getParent();
        }
        return (ZyEditorView) p;
    }

    /** The panel takes the keyboard's place. */
    public void onSwitchToEmot() {
        emotShown = true;
        // The grid is filled only on the first show; a later change of the selected pack needs an
        // explicit refresh().
        if (grid.getChildCount() == 0) {
            refresh();
        }
        grid.setVisibility(VISIBLE);
    }

    /** The keyboard is back: the grid goes. */
    public void onSwitchToKeyboard() {
        emotShown = false;
        // With emotShown cleared, canCollapse lets the panel shrink again.
        grid.setVisibility(GONE);
    }

    /** Whether the panel may shrink away when the keyboard closes: not while it shows the emoticons. */
    public boolean canCollapse() {
        return !emotShown;
    }
}
