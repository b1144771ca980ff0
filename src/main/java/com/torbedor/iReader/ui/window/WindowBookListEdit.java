/*
 * Builds, in code, a white editing form: a name field and a description field, an error prompt
 * under each, and cancel and complete buttons. The current type decides whether the name field
 * shows and which Content class complete builds. Both complete and cancel go to one listener. The
 * prompts stay hidden until the caller reveals them through the two getters, and every complete
 * hides them again.
 */
package com.torbedor.iReader.ui.window;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.dj.zhdu.R;

/**
 * The panel that edits a book list: type 1 its name and description, type 2 the note on one of
 * its books. "Complete" hands what was typed to the {@link IBookListClickListener}; the prompts
 * under the fields show the server's reasons for refusing it.
 */
public class WindowBookListEdit extends LinearLayout {

    /** What was typed: the description (type 2: the book's note). */
    public static class Content {
        public String description;
    }

    /** Type 1: the list's name as well. */
    public static class BookListContent extends Content {
        public String name;
    }

    public interface IBookListClickListener {
        void onClickComplete(Content content);

        void onClickCancel();
    }

    private final EditText nameEdit;
    private final EditText introduceEdit;
    private final TextView titleFilterPrompt;
    private final TextView contentFilterPrompt;
    /**
     * Starts at 1, so the name field shows and complete builds a BookListContent until
     * setCurrentType says otherwise.
     */
    private int currentType = 1;
    private IBookListClickListener listener;

    public WindowBookListEdit(Activity activity) {
        super(activity);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        // Clickable, so taps on the form's background are consumed here rather than reaching views
        // behind it.
        setClickable(true);
        int pad = Util.dipToPixel2(activity, 15);
        setPadding(pad, pad, pad, pad);
        nameEdit = new EditText(activity);
        nameEdit.setHint(R.string.booklist_detail_name_hint);
        Util.limitInputLength(nameEdit, 15);
        titleFilterPrompt = prompt(activity);
        introduceEdit = new EditText(activity);
        introduceEdit.setHint(R.string.booklist_detail_description_hint);
        Util.limitInputLength(introduceEdit, 1000);
        contentFilterPrompt = prompt(activity);
        addView(nameEdit);
        addView(titleFilterPrompt);
        addView(introduceEdit);
        addView(contentFilterPrompt);
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.END);
        TextView cancel = button(activity, R.string.booklist_detail_cancel);
        TextView complete = button(activity, R.string.booklist_detail_complete);
        buttons.addView(cancel);
        buttons.addView(complete);
        addView(buttons);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickCancel();
                }
            }
        });
        complete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                complete();
            }
        });
    }

    private static TextView prompt(Activity activity) {
        TextView view = new TextView(activity);
        // Hidden at first and hidden again on each complete; the caller makes it visible with the
        // server's message.
        view.setTextColor(0xFFE8554D);
        view.setVisibility(GONE);
        return view;
    }

    private static TextView button(Activity activity, int text) {
        TextView view = new TextView(activity);
        view.setText(text);
        int pad = Util.dipToPixel2(activity, 12);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }

    private void complete() {
        // Without a listener, complete does nothing, not even hiding the prompts.
        if (listener == null) {
            return;
        }
        // Old prompts are cleared before the listener runs, so a prompt the listener shows for
        // this attempt stays visible.
        titleFilterPrompt.setVisibility(GONE);
        contentFilterPrompt.setVisibility(GONE);
        Content content;
        // Any type other than 1 is handled like type 2: a plain Content without a name.
        if (currentType == 1) {
            BookListContent list = new BookListContent();
            // Text is passed on as typed, empty strings included; no trimming or checks happen
            // here.
            list.name = nameEdit.getText().toString();
            content = list;
        } else {
            content = new Content();
        }
        content.description = introduceEdit.getText().toString();
        listener.onClickComplete(content);
    }

    /** 1 edits the list's name and description, 2 the note on a book (no name field). */
    public void setCurrentType(int type) {
        currentType = type;
        // Type 2 only hides the name field; text already in it stays, and complete ignores it.
        nameEdit.setVisibility(type == 1 ? VISIBLE : GONE);
    }

    public int getCurrentType() {
        return currentType;
    }

    public void setBookListName(String name) {
        nameEdit.setText(name);
    }

    public void setIntruduce(String introduce) {
        // Null and empty both clear the field.
        introduceEdit.setText(TextUtils.isEmpty(introduce) ? "" : introduce);
    }

    public void setIBookListClickListener(IBookListClickListener listener) {
        this.listener = listener;
    }

    /**
     * Handed out so the caller can set the server's reason and make the prompt visible.
     */
    public TextView getTitlefilterPromptTv() {
        return titleFilterPrompt;
    }

    public TextView getContentfilterPromptTv() {
        return contentFilterPrompt;
    }
}
