/*
 * Builds the catalog panel in code as a Dialog. It has a title, three tab labels and a frame of
 * four views, of which refresh shows one. show stores the book, core and colours, builds the
 * dialog once, sizes it and fills it. onLayoutChanged, onTimeTick and onConfigurationChanged act
 * only while the panel is showing. Taps go through onEntryTapped, and long presses through
 * askRemove, to the item listener. The window status listener hears WINDOW_ID as the dialog shows
 * and dismisses.
 */
package app.adapter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.IdeaPresenter;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowControl;

import java.util.ArrayList;
import java.util.List;

import color.ColorUtil;
import contract.IdeaContract;
import ideastore.IdeaStore;
import order.OrderResult;
import order.OrderResultListener;

/**
 * The reader's catalog panel: a window along the left edge with three tabs, the chapters
 * ({@link ChapterAdapter}), the bookmarks ({@link BookMarkAdapter}) and the notes (an
 * {@link IdeaAdapter}) of the open book, in the page's colours. Tapping an entry reports it to the
 * {@link OnItemActionListener} as added (the reader jumps to it) and closes the panel; a long press
 * on a bookmark or a note asks whether to delete it and reports it as removed, upon which the reader
 * calls {@link #handleBookMarkAction} / {@link #handleIdeaAction}. The reader builds a new
 * controller for every showing and destroys it when the window has closed.
 */
public class AdController {

    /** The id the window status listener is told. */
    public static final int WINDOW_ID = 900000009;

    public static final int TAB_CHAPTER = 0;
    public static final int TAB_MARK = 1;
    public static final int TAB_NOTE = 2;

    private final FragmentActivity activity;
    /**
     * The presenter is cached once built; setIdeaManager clears it.
     */
    private IdeaManager ideaManager;
    private IdeaPresenter presenter;
    private ListenerWindowStatus windowStatusListener;
    private OnItemActionListener itemActionListener;
    private String bookName;

    private ReadBook book;
    private LayoutCore core;
    private int textColor;
    private int bgColor;
    /**
     * The shown tab, always 0 to 2: show clamps it, and the tab labels only set their own index.
     */
    private int tab;

    private Dialog dialog;
    private TextView titleView;
    /**
     * Indexed by the TAB_ constants; refresh colours the label at index tab.
     */
    private final TextView[] tabViews = new TextView[3];
    private ListView chapterList;
    private ListView markList;
    private RecyclerView noteList;
    private TextView emptyView;
    /**
     * refresh replaces these adapters on every fill. The click listeners read the fields at tap
     * time, so they always use the current adapter.
     */
    private ChapterAdapter chapterAdapter;
    private BookMarkAdapter markAdapter;
    private NoteAdapter noteAdapter;
    /**
     * Set by destroy. show then returns at once, so the dialog is never built again.
     */
    private boolean destroyed;

    public AdController(FragmentActivity activity) {
        this.activity = activity;
    }

    public void setIdeaManager(IdeaManager ideaManager) {
        this.ideaManager = ideaManager;
        // Clearing the cache makes the next getPresenter build a presenter over this manager.
        presenter = null;
    }

    public void setListenerWindowStatus(ListenerWindowStatus listener) {
        windowStatusListener = listener;
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        itemActionListener = listener;
    }

    /** The book name shown at the top of the panel. */
    public void setBookState(String bookName) {
        this.bookName = bookName;
        if (titleView != null) {
            titleView.setText(bookName == null ? "" : bookName);
        }
    }

    /** The presenter of the book's ideas, which has them loaded again (e.g. after an order). */
    public IdeaContract.IdeaPresenter getPresenter() {
        // Built lazily, once a manager and a book with its item are known; until then it returns
        // null. The ideas are keyed by the book's mBookID as text.
        if (presenter == null && ideaManager != null && book != null && book.getBookItem() != null) {
            presenter = new IdeaPresenter(ideaManager, String.valueOf(book.getBookItem().mBookID));
        }
        return presenter;
    }

    /** Told when chapters were ordered; the chapter list is read again so bought chapters show. */
    public OrderResultListener getOrderListener() {
        return new OrderResultListener() {
            @Override
            public void onResult(OrderResult result, boolean success, Object data) {
                // A failed order changes nothing. A success re-reads the chapter list, then
                // refills whichever tab is shown.
                if (success && book != null) {
                    book.getChapterList(true);
                    refresh();
                }
            }
        };
    }

    /**
     * Shows the panel for {@code book} over the reader, {@code width} x {@code height} being the
     * reader's size (0: the window's), opened at tab {@code tab} (TAB_CHAPTER, TAB_MARK, TAB_NOTE).
     * {@code control} is the reader's window controller; the panel is a window of its own.
     */
    public void show(WindowControl control, ReadBook book, LayoutCore core, RenderConfig config,
                     int width, int height, int tab) {
        // Shows nothing for a destroyed controller, a finishing activity or a missing book.
        if (destroyed || activity == null || activity.isFinishing() || book == null) {
            return;
        }
        this.book = book;
        this.core = core;
        // The colours must be set before buildDialog, which paints the window and texts with
        // bgColor and textColor.
        applyColours(config);
        // An out-of-range tab falls back to the chapters; for example, 5 becomes TAB_CHAPTER.
        this.tab = tab < TAB_CHAPTER || tab > TAB_NOTE ? TAB_CHAPTER : tab;
        if (dialog == null) {
            buildDialog();
        }
        // The sizing runs after building because applySize sets the layout of the dialog's window.
        applySize(width, height);
        refresh();
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /** The reader laid the book out again (new catalog, size or colours): the panel follows. */
    public void onLayoutChanged(WindowControl control, ReadBook book, LayoutCore core, RenderConfig config,
                                int width, int height, int sizeCode) {
        // Only a showing panel follows. A closed panel picks up the new book, core and colours at
        // its next show.
        if (dialog == null || !dialog.isShowing() || book == null) {
            return;
        }
        this.book = book;
        this.core = core;
        applyColours(config);
        applySize(width, height);
        book.getChapterList(true);
        refresh();
    }

    /** The window changed size (multi-window): the panel takes the new size. */
    public void onConfigurationChanged(Configuration newConfig) {
        if (dialog != null && dialog.isShowing()) {
            // Zero width and height make applySize measure the activity's decor view instead.
            applySize(0, 0);
        }
    }

    /** Once a minute: the current chapter may have moved on (reading aloud, auto scroll). */
    public void onTimeTick() {
        // Only the chapter tab marks the chapter being read, so the other tabs are not refilled.
        if (dialog != null && dialog.isShowing() && tab == TAB_CHAPTER) {
            refresh();
        }
    }

    /** Deletes the bookmark {@code item} the user chose to delete. */
    public void handleBookMarkAction(FragmentActivity activity, Object item) {
        if (!(item instanceof BookMark) || book == null) {
            return;
        }
        // deleteBookMarks takes a list, so the single mark is wrapped in one.
        ArrayList<BookMark> marks = new ArrayList<>();
        marks.add((BookMark) item);
        // The page is redrawn only when the deletion succeeded; the list is refilled either way.
        if (book.deleteBookMarks(marks) && core != null) {
            core.onRefreshPage(false);
        }
        refresh();
    }

    /** Deletes the note {@code item} (a highlight or an idea) at list position {@code position}. */
    public void handleIdeaAction(FragmentActivity activity, Object item, int position) {
        if (book == null) {
            return;
        }
        // Each note kind is deleted from its own store: highlights and local ideas through the
        // book, page ideas from IdeaStore by their unique key. An item of any other kind returns
        // without a redraw or a refill.
        if (item instanceof BookHighLight) {
            book.removeHighlight((BookHighLight) item);
        } else if (item instanceof PercentIdeaBean) {
            IdeaStore.getInstance().delete(((PercentIdeaBean) item).unique);
        } else if (item instanceof LocalIdeaBean) {
            book.removeIdea((LocalIdeaBean) item);
        } else {
            return;
        }
        if (core != null) {
            core.onRefreshPage(false);
        }
        refresh();
    }

    /** Closes the panel and lets go of its listeners; the controller is not used again. */
    public void destroy() {
        // The listeners are cleared before the dismiss. The dismiss listener therefore finds no
        // window status listener, and later taps reach no item listener.
        destroyed = true;
        windowStatusListener = null;
        itemActionListener = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    private void applyColours(RenderConfig config) {
        // A missing config or a zero colour gives dark grey text and a white background. The
        // background's alpha byte is forced to 0xFF so the panel is opaque; for example,
        // 0x00F5F0E6 becomes 0xFFF5F0E6.
        textColor = config == null || config.getFontColor() == 0 ? 0xFF333333 : config.getFontColor();
        bgColor = config == null || config.getBgColor() == 0 ? 0xFFFFFFFF : config.getBgColor() | 0xFF000000;
        // Before buildDialog the views do not exist yet; buildDialog then paints them itself.
        if (dialog != null) {
            titleView.setTextColor(textColor);
            emptyView.setTextColor(ColorUtil.adjustAlpha(textColor, 0.5f));
        }
    }

    private void buildDialog() {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 16 dp around the content; the tab labels use half of it above and below.
        int pad = Util.dipToPixel(activity, 16);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, 0);

        titleView = new TextView(activity);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setText(bookName == null ? "" : bookName);
        root.addView(titleView);

        LinearLayout tabs = new LinearLayout(activity);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        int[] tabTitles = {R.string.catalog_tab_chapter, R.string.catalog_tab_mark, R.string.catalog_tab_note};
        for (int i = 0; i < tabViews.length; i++) {
            final int index = i;
            TextView tabView = new TextView(activity);
            tabView.setText(tabTitles[i]);
            tabView.setGravity(Gravity.CENTER);
            tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tabView.setPadding(0, pad / 2, 0, pad / 2);
            tabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tab = index;
                    refresh();
                }
            });
            // Zero width with weight 1 splits the row into three equal tabs.
            tabs.addView(tabView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            tabViews[i] = tabView;
        }
        root.addView(tabs);

        // The four views are stacked in one FrameLayout. refresh leaves at most one list visible,
        // or else the empty text.
        FrameLayout content = new FrameLayout(activity);
        chapterList = newListView();
        markList = newListView();
        noteList = new RecyclerView(activity);
        noteList.setLayoutManager(new LinearLayoutManager(activity));
        emptyView = new TextView(activity);
        emptyView.setText(R.string.catalog_empty);
        emptyView.setGravity(Gravity.CENTER);
        content.addView(chapterList);
        content.addView(markList);
        content.addView(noteList);
        content.addView(emptyView);
        // Height 0 with weight 1 gives the content all the height left under the title and the
        // tabs.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        chapterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEntryTapped(chapterAdapter.getItem(position), chapterAdapter, position);
            }
        });
        markList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEntryTapped(markAdapter.getItem(position), markAdapter, position);
            }
        });
        // Only bookmarks and notes can be deleted; chapters have no long press. Returning true
        // consumes the press, so no click follows it.
        markList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                askRemove(markAdapter.getItem(position), markAdapter, position, R.string.catalog_delete_mark);
                return true;
            }
        });

        dialog.setContentView(root);
        // A touch outside the panel's 85% width closes it.
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        // applySize paints the background again each time the panel is shown or relaid out, so
        // colour changes reach it.
        window.setBackgroundDrawable(new ColorDrawable(bgColor));
        window.setGravity(Gravity.LEFT | Gravity.TOP);
        titleView.setTextColor(textColor);
        emptyView.setTextColor(ColorUtil.adjustAlpha(textColor, 0.5f));

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                if (windowStatusListener != null) {
                    windowStatusListener.onOpened(WINDOW_ID);
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                ListenerWindowStatus listener = windowStatusListener;
                if (listener != null) {
                    listener.onClosed(WINDOW_ID);
                }
            }
        });
    }

    private ListView newListView() {
        ListView list = new ListView(activity);
        list.setDivider(null);
        // A zero cache colour hint stops the list from painting a default colour behind its rows
        // while scrolling, so the page colour shows through.
        list.setCacheColorHint(0);
        return list;
    }

    /** The panel takes 85% of the reader's width and its full height. */
    private void applySize(int width, int height) {
        View decor = activity.getWindow().getDecorView();
        // A size of zero or less means the activity's decor view size is used. For example, a 1080
        // x 1920 reader gives a 918 x 1920 panel.
        if (width <= 0 || height <= 0) {
            width = decor.getWidth();
            height = decor.getHeight();
        }
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(bgColor));
        // If the decor view is not laid out yet, the panel falls back to wrap-content width and
        // full height.
        window.setLayout(width > 0 ? width * 85 / 100 : ViewGroup.LayoutParams.WRAP_CONTENT,
                height > 0 ? height : ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** Fills the list of the current tab from the book and marks the chosen tab. */
    private void refresh() {
        // There is nothing to fill before the dialog is built and a book is set.
        if (dialog == null || book == null) {
            return;
        }
        for (int i = 0; i < tabViews.length; i++) {
            // The chosen tab is in full text colour and the others at half alpha.
            tabViews[i].setTextColor(i == tab ? textColor : ColorUtil.adjustAlpha(textColor, 0.5f));
        }
        int count;
        if (tab == TAB_CHAPTER) {
            ArrayList<ChapterItem> chapters = book.getChapterList(false);
            ChapterItem current = core == null ? null : core.getCatalogItemCur();
            chapterAdapter = new ChapterAdapter(chapters, current, textColor, book);
            chapterList.setAdapter(chapterAdapter);
            // Scrolls to the chapter whose id matches the chapter being read. With no match, the
            // fresh list stays at its top.
            if (current != null) {
                for (int i = 0; i < chapters.size(); i++) {
                    if (chapters.get(i).getId() == current.getId()) {
                        chapterList.setSelection(i);
                        break;
                    }
                }
            }
            count = chapters.size();
        } else if (tab == TAB_MARK) {
            markAdapter = new BookMarkAdapter(book.getBookMarks(), textColor);
            markList.setAdapter(markAdapter);
            count = markAdapter.getCount();
        } else {
            // The notes are the book's highlights followed by the stored ideas for the book's mID,
            // in that order.
            ArrayList<LocalIdeaBean> notes = new ArrayList<LocalIdeaBean>(book.getHighlights());
            notes.addAll(IdeaStore.getInstance().queryByBook(book.getBookItem().mID));
            noteAdapter = new NoteAdapter(notes);
            noteList.setAdapter(noteAdapter);
            count = noteAdapter.getItemCount();
        }
        // Only the current tab's view is shown, and only when it has entries. For example,
        // TAB_MARK on a book without bookmarks shows just the empty text.
        chapterList.setVisibility(tab == TAB_CHAPTER && count > 0 ? View.VISIBLE : View.GONE);
        markList.setVisibility(tab == TAB_MARK && count > 0 ? View.VISIBLE : View.GONE);
        noteList.setVisibility(tab == TAB_NOTE && count > 0 ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(count > 0 ? View.GONE : View.VISIBLE);
    }

    private void onEntryTapped(Object item, Object adapter, int position) {
        // A null item is ignored. Otherwise the listener hears the item as added, and the panel
        // closes.
        if (item == null) {
            return;
        }
        if (itemActionListener != null) {
            itemActionListener.onItemAdded(item, adapter, position);
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void askRemove(final Object item, final Object adapter, final int position, int question) {
        if (item == null) {
            return;
        }
        // Asks the given question. Only event 11 from the dialog forwards the removal, with the
        // item and position captured when the question was asked.
        APP.showDialog(activity.getString(question), new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object extra) {
                if (which == 11 && itemActionListener != null) {
                    itemActionListener.onItemRemoved(item, adapter, position);
                }
            }
        }, null);
    }

    /** The notes tab: the book's highlights and page ideas, each its text and the note written on it. */
    private class NoteAdapter extends IdeaAdapter {

        private final List<LocalIdeaBean> notes;

        NoteAdapter(List<LocalIdeaBean> notes) {
            super(activity, null);
            this.notes = notes;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int pad = Util.dipToPixel(activity, 10);
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(0, pad, 0, pad);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView summary = new TextView(activity);
            summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            // Long texts are cut to three lines with an ellipsis.
            summary.setMaxLines(3);
            summary.setEllipsize(TextUtils.TruncateAt.END);
            TextView remark = new TextView(activity);
            remark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            row.addView(summary);
            row.addView(remark);
            return new NoteHolder(row, summary, remark);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final LocalIdeaBean note = notes.get(position);
            final NoteHolder h = (NoteHolder) holder;
            h.summary.setText(note.summary == null ? "" : note.summary);
            h.summary.setTextColor(textColor);
            h.remark.setText(note.remark == null ? "" : note.remark);
            h.remark.setTextColor(ColorUtil.adjustAlpha(textColor, 0.5f));
            // The remark shows only when it has text and, for a highlight, only when hasRemark is
            // also set. A highlight with remark text but hasRemark false hides it.
            h.remark.setVisibility((!(note instanceof BookHighLight) || ((BookHighLight) note).hasRemark)
                    && !TextUtils.isEmpty(note.remark) ? View.VISIBLE : View.GONE);
            // The position is read at click time through getAdapterPosition, not taken from bind
            // time.
            h.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onEntryTapped(note, NoteAdapter.this, h.getAdapterPosition());
                }
            });
            h.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    askRemove(note, NoteAdapter.this, h.getAdapterPosition(), R.string.catalog_delete_note);
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return notes.size();
        }

        /**
         * Every row has the same type, which is why onBindViewHolder can cast every holder to
         * NoteHolder.
         */
        @Override
        public int getItemViewType(int position) {
            return VIEW_TYPE_NOTE;
        }
    }

    /**
     * Keeps the row's two text views so binding needs no view lookups.
     */
    private static class NoteHolder extends RecyclerView.ViewHolder {
        final TextView summary;
        final TextView remark;

        NoteHolder(View itemView, TextView summary, TextView remark) {
            super(itemView);
            this.summary = summary;
            this.remark = remark;
        }
    }
}
