/*
 * Builds one flat row list from a CloudReadProgress. Highlights and ideas are merged and sorted by
 * the two numbers core.parsePosition returns for each start position. The sorted notes are walked
 * in order, with a chapter-name String put before each run of notes that share a name. Rows are
 * Strings (type 0, drawn as plain TextViews) or LocalIdeaBean notes (type 1, drawn through a
 * NoteItemHolder kept in the row's tag). removeItem and setItem change the list in place.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.cloud3.vo.CloudReadProgress;
import com.torbedor.iReader.cloud3.vo.NoteActionListener;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.vellelor.iReader.dj.zhdu.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The rows of a book's note list: its highlights and page ideas in book order, under a header for
 * each chapter. A note row shows the quoted text and the note, with delete, edit and share
 * actions (types 1, 2, 3 of the {@link NoteActionListener}).
 */
public class NoteListAdapter extends BaseAdapter {

    private static final int TYPE_GROUP = 0;
    private static final int TYPE_NOTE = 1;

    /** Chapter headers (String) and notes (LocalIdeaBean). */
    private final ArrayList<Object> items = new ArrayList<Object>();
    private final Context context;
    /**
     * May stay null; action clicks then do nothing.
     */
    private NoteActionListener actionListener;

    public NoteListAdapter(Context context, CloudReadProgress progress) {
        this.context = context;
        // Rows are built at once, so getCount is valid right after construction.
        setData(progress);
    }

    public void setActionListener(NoteActionListener listener) {
        actionListener = listener;
    }

    /** Shows the highlights and ideas of {@code progress} (null: none). */
    public void setData(CloudReadProgress progress) {
        // A null progress or null list adds nothing, which leaves no rows at all.
        ArrayList<LocalIdeaBean> notes = new ArrayList<LocalIdeaBean>();
        if (progress != null && progress.highlightList != null) {
            notes.addAll(progress.highlightList);
        }
        if (progress != null && progress.ideaList != null) {
            notes.addAll(progress.ideaList);
        }
        Collections.sort(notes, new Comparator<LocalIdeaBean>() {
            @Override
            public int compare(LocalIdeaBean a, LocalIdeaBean b) {
                int[] pa = core.parsePosition(a.positionS);
                int[] pb = core.parsePosition(b.positionS);
                // An unparseable position counts as {0, 0}, so such notes sort first. Example: {2,
                // 10} against {2, 4} share chapter 2, and 10 minus 4 is positive, so the first
                // note comes after the second.
                int ca = pa == null ? 0 : pa[0], cb = pb == null ? 0 : pb[0];
                return ca != cb ? ca - cb : (pa == null ? 0 : pa[1]) - (pb == null ? 0 : pb[1]);
            }
        });
        // Every call rebuilds all rows from scratch.
        items.clear();
        String group = null;
        for (LocalIdeaBean note : notes) {
            String name = chapterName(note);
            // A header is added only when the name differs from the previous note's, so
            // consecutive notes with equal names share one header.
            if (!name.equals(group)) {
                items.add(name);
                group = name;
            }
            items.add(note);
        }
    }

    private String chapterName(LocalIdeaBean note) {
        // A highlight whose idea has a non-empty chapterName uses that name. All other notes use
        // the idea_from_chapter text with the one-based chapter index, for example index 0 shows
        // 1.
        if (note instanceof BookHighLight && ((BookHighLight) note).mIdea != null
                && !TextUtils.isEmpty(((BookHighLight) note).mIdea.chapterName)) {
            return ((BookHighLight) note).mIdea.chapterName;
        }
        return String.format(context.getString(R.string.idea_from_chapter), core.getPositionChapIndex(note.positionS) + 1);
    }

    /** Position of {@code note} in the rows, -1 when it is not shown. */
    public int getPosition(LocalIdeaBean note) {
        // Found with equals, so the first equal row is the one reported.
        return items.indexOf(note);
    }

    public void setItem(int position, LocalIdeaBean note) {
        // Replaces the row without re-sorting or regrouping; position must be a note row, such as
        // one returned by getPosition.
        items.set(position, note);
    }

    /** Drops {@code note}, and its chapter header when it was the chapter's last note. */
    public void removeItem(LocalIdeaBean note) {
        int at = items.indexOf(note);
        if (at < 0) {
            return;
        }
        items.remove(at);
        // Trace with rows [A, n1, B, n2]. Removing n1 at 1 leaves [A, B, n2]. Row 0 is a String
        // and row 1 is a String, so A goes and [B, n2] remains. Removing n2 from the original list
        // leaves at equal to the size, so B goes.
        boolean headerAlone = at > 0 && items.get(at - 1) instanceof String
                && (at == items.size() || items.get(at) instanceof String);
        if (headerAlone) {
            items.remove(at - 1);
        }
    }

    /** The number of rows: notes and their chapter headers (0 when there is no note). */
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
        // The id is the row position, so it is not stable across removals.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Matches TYPE_GROUP and TYPE_NOTE, so recycled views are only offered to rows of the same
        // type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof String ? TYPE_GROUP : TYPE_NOTE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 12 density-independent pixels converted to pixels, for example 24 at density 2.0.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        if (getItemViewType(position) == TYPE_GROUP) {
            // Header rows reuse any TextView; note rows have a LinearLayout root, so they never
            // match here.
            TextView header = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
            header.setPadding(pad, pad, pad, pad / 2);
            header.setTextColor(Color.GRAY);
            header.setText((String) items.get(position));
            header.setTag(new NoteGroupHolder());
            return header;
        }
        NoteItemHolder holder;
        // A note row is reused only if its tag is a NoteItemHolder; otherwise a new holder and
        // views are built.
        if (convertView != null && convertView.getTag() instanceof NoteItemHolder) {
            holder = (NoteItemHolder) convertView.getTag();
        } else {
            holder = new NoteItemHolder(context, pad);
            // The holder is stored on its root so the next recycle finds it.
            holder.root.setTag(holder);
        }
        // Binding replaces the holder's note, so its action buttons act on the note now shown.
        holder.bind((LocalIdeaBean) items.get(position));
        return holder.root;
    }

    /** Tag of a chapter header row. */
    public static class NoteGroupHolder {
    }

    /** Tag of a note row: the note it shows. */
    public class NoteItemHolder implements View.OnClickListener {
        /**
         * Public so whoever reads the row's tag can get the shown note.
         */
        public LocalIdeaBean note;
        final LinearLayout root;
        final TextView summaryView;
        final TextView remarkView;
        final TextView deleteView;
        final TextView editView;
        final TextView shareView;

        NoteItemHolder(Context context, int pad) {
            root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(pad, pad / 2, pad, pad / 2);
            summaryView = new TextView(context);
            summaryView.setTextColor(Color.DKGRAY);
            remarkView = new TextView(context);
            remarkView.setTextColor(Color.BLACK);
            root.addView(summaryView);
            root.addView(remarkView);
            LinearLayout actions = new LinearLayout(context);
            // The order delete, edit, share matches the action codes 1, 2 and 3 used in onClick.
            deleteView = action(context, actions, R.string.note_action_delete, pad);
            editView = action(context, actions, R.string.note_action_edit, pad);
            shareView = action(context, actions, R.string.note_action_share, pad);
            root.addView(actions);
        }

        private TextView action(Context context, LinearLayout actions, int text, int pad) {
            TextView view = new TextView(context);
            view.setText(text);
            view.setPadding(0, pad / 2, pad, 0);
            // The holder itself listens to all three actions and tells them apart by view
            // identity.
            view.setOnClickListener(this);
            actions.addView(view);
            return view;
        }

        void bind(LocalIdeaBean note) {
            this.note = note;
            summaryView.setText(note.summary);
            // The remark is rendered from HTML; an empty remark hides its view entirely.
            remarkView.setText(TextUtils.isEmpty(note.remark) ? "" : ZyEditorHelper.fromHtml(note.remark));
            remarkView.setVisibility(TextUtils.isEmpty(note.remark) ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            if (actionListener != null) {
                // Any view that is neither delete nor edit maps to 3, share.
                actionListener.onAction(note, v == deleteView ? 1 : v == editView ? 2 : 3);
            }
        }
    }
}
