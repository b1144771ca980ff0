/*
 * Extends EditText with span-based markup: bold and red are StyleSpan and ForegroundColorSpan
 * ranges, and each inserted item is an ItemSpan laid over its label text and carrying ready-made
 * HTML. A TextWatcher styles newly typed characters from the typeBold and typeRed flags and
 * reports the state through updateCursor after every change. An InputFilter drops newlines when
 * Enter is disabled and trims input to maxLength, counted by lengthFormated. getTextFormated walks
 * the spans to produce the HTML, which saveCache stores in SPHelper under a key per entrance.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.widget.editor.bean.BookInsertInfo;

import java.io.File;
import java.util.ArrayList;

/**
 * The editor's input: plain text with bold and red runs, emoticons, books and pictures. Each
 * emoticon, book or picture counts as one character ({@link #getLengthFormated()}); the text is
 * handed on as HTML ({@link #getTextFormated()}): {@code <b>}, {@code <font color>}, an emoticon's
 * saved form (see {@link ZyEditorHelper.EmotSaveFormat}), {@code <a href="book://id">} and
 * {@code <img src="path">}. At most 3 books and 9 pictures go into one text.
 */
public class ZyEditText extends EditText {

    public static final int COLOR_RED = 0xFFE8554D;
    static final int MAX_BOOKS = 3;
    static final int MAX_IMAGES = 9;
    /**
     * The entrance number is appended, so each entrance has its own cache key, e.g.
     * zyeditor_cache_3.
     */
    private static final String KEY_CACHE = "zyeditor_cache_";

    /** Told what the text at the cursor allows: bold and red on, books and pictures at their limit. */
    public interface UIUpdateListener {
        void onBoldUpdate(boolean enable);

        void onRedUpdate(boolean enable);

        void onBookUpdate(boolean enable);

        void onImgUpdate(boolean enable);
    }

    public interface ZyLongClickListener {
        boolean onZyLongClick(View view);
    }

    public interface ZyTextWatcher extends TextWatcher {
    }

    /** An inserted item covering its label text. */
    static class ItemSpan {
        /**
         * The complete HTML for the item, written out in place of its label by getTextFormated.
         */
        final String html;

        ItemSpan(String html) {
            this.html = html;
        }
    }

    static class EmotSpan extends ItemSpan {
        EmotSpan(String html) {
            super(html);
        }
    }

    static class BookSpan extends ItemSpan {
        final int bookId;

        BookSpan(BookInsertInfo info) {
            // The book name is wrapped in book-title marks and HTML-escaped. The id is an int and
            // goes into the link as is.
            super("<a href=\"book://" + info.bookId + "\">" + TextUtils.htmlEncode("《" + info.bookName + "》") + "</a>");
            bookId = info.bookId;
        }
    }

    static class ImgSpan extends ItemSpan {
        final String path;

        ImgSpan(String path, String pageTag) {
            // Both path and pageTag are HTML-escaped, and a null pageTag gives an empty alt.
            super("<img src=\"" + TextUtils.htmlEncode(path) + "\" alt=\"" + TextUtils.htmlEncode(pageTag == null ? "" : pageTag) + "\">");
            this.path = path;
        }
    }

    private UIUpdateListener uiUpdateListener;
    /**
     * typeBold and typeRed are the styles for the next typed text. They are what onTextChanged
     * applies and what the listener is shown.
     */
    private boolean typeBold;
    private boolean typeRed;
    private boolean enterDisabled;
    /**
     * -1 means no limit; the filter only checks the length when this is 0 or more.
     */
    private int maxLength = -1;
    private String maxLengthHint;

    public ZyEditText(Context context) {
        this(context, null);
    }

    public ZyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // typed text takes the styles switched on
                if (count > 0 && s instanceof Editable) {
                    if (typeBold) {
                        ((Editable) s).setSpan(new StyleSpan(Typeface.BOLD), start, start + count, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (typeRed) {
                        ((Editable) s).setSpan(new ForegroundColorSpan(COLOR_RED), start, start + count, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // After every edit the listener is told again without re-reading the styles from
                // the text, so a style switched on stays on while typing.
                updateCursor(false);
            }
        });
        setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // in is the part of source about to be inserted. Returning null keeps the insert
                // unchanged.
                CharSequence in = source.subSequence(start, end);
                boolean changed = false;
                // With Enter disabled, newlines are removed from typed or pasted text, e.g. "a\nb"
                // goes in as "ab".
                if (enterDisabled && TextUtils.indexOf(in, '\n') >= 0) {
                    in = in.toString().replace("\n", "");
                    changed = true;
                }
                if (maxLength >= 0) {
                    // room is the limit minus the formatted length that remains once the replaced
                    // range (dend - dstart) is taken out. For example, maxLength 10 with 8 counted
                    // characters and 1 character replaced gives room 3, so pasting "abcde" keeps
                    // "abc".
                    int room = maxLength - (lengthFormated(dest) - (dend - dstart));
                    if (in.length() > room) {
                        if (!TextUtils.isEmpty(maxLengthHint)) {
                            APP.showToast(maxLengthHint);
                        }
                        // A room of 0 or less rejects the whole insert; otherwise the part that
                        // fits is kept. The hint is shown only when something is cut.
                        return room <= 0 ? "" : in.subSequence(0, room);
                    }
                }
                return changed ? in : null;
            }
        }});
    }

    public void setZyUIUpdateListener(UIUpdateListener listener) {
        uiUpdateListener = listener;
    }

    public void setZyOnLongClickListener(final ZyLongClickListener listener) {
        // A null listener clears the long-click handler. Otherwise the view is passed through, and
        // the listener's return value says whether the long click was consumed.
        setOnLongClickListener(listener == null ? null : new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return listener.onZyLongClick(v);
            }
        });
    }

    public void setZyTextWatcher(ZyTextWatcher watcher) {
        addTextChangedListener(watcher);
    }

    /** No line breaks: Enter adds nothing. */
    public void disableKeyEventEnter() {
        enterDisabled = true;
    }

    /** Input beyond {@code max} characters is cut off, with {@code hint} shown. */
    public void setMaxLength(int max, String hint) {
        maxLength = max;
        maxLengthHint = hint;
    }

    // ---- styles

    public void setStyleBold() {
        // The flag makes later typing bold, and a selection, if there is one, is made bold at
        // once.
        typeBold = true;
        applyToSelection(new StyleSpan(Typeface.BOLD));
    }

    public void clearStyleBold() {
        typeBold = false;
        removeFromSelection(StyleSpan.class);
    }

    public void setStyleColorRed() {
        typeRed = true;
        applyToSelection(new ForegroundColorSpan(COLOR_RED));
    }

    public void clearStyleColorRed() {
        typeRed = false;
        removeFromSelection(ForegroundColorSpan.class);
    }

    public boolean isCurCursorBold() {
        // Checks the character just before the cursor, or from 0 at the start of the text.
        // updateCursor uses the result to set typeBold when the cursor moves.
        return getText().getSpans(Math.max(0, getSelectionStart() - 1), getSelectionStart(), StyleSpan.class).length > 0;
    }

    public boolean isCurCursorRed() {
        return getText().getSpans(Math.max(0, getSelectionStart() - 1), getSelectionStart(), ForegroundColorSpan.class).length > 0;
    }

    private void applyToSelection(Object span) {
        // With no selection only the flag changes, and nothing in the text is styled.
        if (getSelectionEnd() > getSelectionStart()) {
            getText().setSpan(span, getSelectionStart(), getSelectionEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Removes the style only inside the selection. Spans reaching past it are removed and put
     * back, with their old flags, over the parts outside. For example, bold over 2–10 with
     * selection 4–6 leaves bold 2–4 and 6–10.
     */
    private void removeFromSelection(Class<?> type) {
        int selStart = getSelectionStart(), selEnd = getSelectionEnd();
        if (selEnd <= selStart) {
            return;
        }
        Editable text = getText();
        for (Object span : text.getSpans(selStart, selEnd, type)) {
            int spanStart = text.getSpanStart(span), spanEnd = text.getSpanEnd(span), flags = text.getSpanFlags(span);
            // getSpans also returns spans that only touch the ends of the selection, and those are
            // left alone.
            if (spanEnd <= selStart || spanStart >= selEnd) {
                continue;
            }
            text.removeSpan(span);
            if (spanStart < selStart) {
                text.setSpan(copySpan(span), spanStart, selStart, flags);
            }
            if (spanEnd > selEnd) {
                text.setSpan(copySpan(span), selEnd, spanEnd, flags);
            }
        }
    }

    /**
     * Setting the same span object again would move it, so each kept piece gets a new span of the
     * same style or colour.
     */
    private static Object copySpan(Object span) {
        if (span instanceof StyleSpan) {
            return new StyleSpan(((StyleSpan) span).getStyle());
        }
        return new ForegroundColorSpan(((ForegroundColorSpan) span).getForegroundColor());
    }

    /**
     * Tells the listener the state at the cursor; {@code fromStyle}: the typing styles follow the
     * text under the cursor too.
     */
    public void updateCursor(boolean fromStyle) {
        if (fromStyle) {
            typeBold = isCurCursorBold();
            typeRed = isCurCursorRed();
        }
        if (uiUpdateListener != null) {
            uiUpdateListener.onBoldUpdate(typeBold);
            uiUpdateListener.onRedUpdate(typeRed);
            // true means the limit is reached, i.e. three books or nine pictures are already in
            // the text.
            uiUpdateListener.onBookUpdate(getText().getSpans(0, length(), BookSpan.class).length >= MAX_BOOKS);
            uiUpdateListener.onImgUpdate(getText().getSpans(0, length(), ImgSpan.class).length >= MAX_IMAGES);
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Skipped while there is no text or no listener. With a listener set, a cursor move also
        // copies the style under the cursor into the typing flags.
        if (getText() != null && uiUpdateListener != null) {
            updateCursor(true);
        }
    }

    // ---- items

    /** Puts the emoticon at the cursor: as its text only when {@code asText}, else as one item. */
    public void inputEmot(ZyEditorHelper.EmotSaveFormat emot, boolean asText) {
        // The label is the emoticon's character if it has one, else its name in square brackets,
        // e.g. the name smile gives [smile].
        String label = !TextUtils.isEmpty(emot.strChar) ? emot.strChar : "[" + emot.name + "]";
        // asText inserts the label with no span, so it is counted and written out as plain text.
        insertItem(label, asText ? null : new EmotSpan(emot.toHtml()));
    }

    /** Deletes what is before the cursor: a whole item, or one character. */
    public void delEmot() {
        int at = getSelectionStart();
        if (at <= 0) {
            return;
        }
        Editable text = getText();
        // An item ending exactly at the cursor is removed whole, label and span together, so no
        // partial label is left behind.
        for (ItemSpan span : text.getSpans(at - 1, at, ItemSpan.class)) {
            if (text.getSpanEnd(span) == at) {
                int from = text.getSpanStart(span);
                text.removeSpan(span);
                text.delete(from, at);
                return;
            }
        }
        // Otherwise one code point is deleted, so a character stored as a surrogate pair goes as a
        // whole.
        text.delete(at - Character.charCount(Character.codePointBefore(text, at)), at);
    }

    public void inputBookItem(BookInsertInfo info) {
        insertItem("《" + info.bookName + "》", new BookSpan(info));
    }

    public void inputImg(String path, String pageTag) {
        insertItem("[图片]", new ImgSpan(path, pageTag));
    }

    private void insertItem(String label, ItemSpan span) {
        // A negative selection is treated as position 0, and end is never before start.
        int start = Math.max(0, getSelectionStart());
        int end = Math.max(start, getSelectionEnd());
        // Both styles are off during the replace, so onTextChanged adds no bold or red span to the
        // label. They are restored right after.
        boolean bold = typeBold, red = typeRed;
        typeBold = false;
        typeRed = false;
        // added is measured from the length, not the label, because the input filter may shorten
        // or drop the label. For example, a 6-character label with room for 2 gives added 2; with
        // no room it gives 0 and no span is set.
        int before = length() - (end - start);
        getText().replace(start, end, label);
        int added = length() - before;
        typeBold = bold;
        typeRed = red;
        if (span != null && added > 0) {
            getText().setSpan(span, start, start + added, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The cursor moves to just after the inserted label.
        setSelection(Math.min(length(), start + added));
    }

    /** The online ids of the books in the text, in text order. */
    public ArrayList<Integer> getBookIds() {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        Editable text = getText();
        BookSpan[] spans = text.getSpans(0, text.length(), BookSpan.class);
        // Sorting by span start puts the ids in the order the books appear in the text.
        java.util.Arrays.sort(spans, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
        for (BookSpan span : spans) {
            ids.add(span.bookId);
        }
        return ids;
    }

    /** True when every picture in the text is still on the device. */
    public boolean checkImgSpanValid() {
        for (ImgSpan span : getText().getSpans(0, length(), ImgSpan.class)) {
            // A null path, or a path that is not an existing regular file, makes the whole check
            // false.
            if (span.path == null || !new File(span.path).isFile()) {
                return false;
            }
        }
        return true;
    }

    // ---- what is handed on

    /** The length with each emoticon, book or picture counted as one character. */
    public int getLengthFormated() {
        return lengthFormated(getText());
    }

    private static int lengthFormated(Spanned text) {
        int length = text.length();
        for (ItemSpan span : text.getSpans(0, text.length(), ItemSpan.class)) {
            // Each item's label counts as 1, so a 6-character label takes away 5. For example,
            // "hi" plus a 6-character book label gives 8 - 5 = 3.
            length -= text.getSpanEnd(span) - text.getSpanStart(span) - 1;
        }
        return length;
    }

    /** The text as HTML, trimmed of surrounding white space. */
    public String getTextFormated() {
        Editable text = getText();
        int from = 0, to = text.length();
        // Leading and trailing white space in the raw text is left out before anything is written.
        while (from < to && Character.isWhitespace(text.charAt(from))) {
            from++;
        }
        while (to > from && Character.isWhitespace(text.charAt(to - 1))) {
            to--;
        }
        StringBuilder out = new StringBuilder();
        int i = from;
        while (i < to) {
            ItemSpan item = null;
            // An item is used only where its span starts at i. A span that began earlier has
            // already been written whole.
            for (ItemSpan span : text.getSpans(i, i + 1, ItemSpan.class)) {
                if (text.getSpanStart(span) == i) {
                    item = span;
                }
            }
            if (item != null) {
                out.append(item.html);
                // Jumps past the item's label, but not past the trimmed end.
                i = Math.min(to, text.getSpanEnd(item));
                continue;
            }
            // Plain text is written in runs up to the next span boundary of any type, so an item's
            // start ends a run and is picked up on the next pass. Each run is HTML-escaped and its
            // newlines become <br>.
            int next = Math.min(to, text.nextSpanTransition(i, to, Object.class));
            String run = TextUtils.htmlEncode(text.subSequence(i, next).toString()).replace("\n", "<br>");
            boolean bold = text.getSpans(i, next, StyleSpan.class).length > 0;
            boolean red = text.getSpans(i, next, ForegroundColorSpan.class).length > 0;
            if (red) {
                // The colour is always the fixed red, in upper-case hex without alpha: COLOR_RED &
                // 0xFFFFFF gives E8554D, so the tag is <font color="#E8554D">. Bold is wrapped
                // outside the font tag.
                run = "<font color=\"#" + Integer.toHexString(COLOR_RED & 0xFFFFFF).toUpperCase() + "\">" + run + "</font>";
            }
            if (bold) {
                run = "<b>" + run + "</b>";
            }
            out.append(run);
            i = next;
        }
        return out.toString();
    }

    /** Keeps the text being written from entrance {@code entrance}, until {@link #deleteCache}. */
    public void saveCache(int entrance) {
        // The stored form is the trimmed HTML, so spans become tags and white space at the ends is
        // lost.
        SPHelper.getInstance().setString(KEY_CACHE + entrance, getTextFormated());
    }

    public void deleteCache(int entrance) {
        // Clearing writes an empty string under the same key instead of removing the key.
        SPHelper.getInstance().setString(KEY_CACHE + entrance, "");
    }
}
