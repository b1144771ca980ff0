/*
 * Lets the user pick a book from the local database to add to a server book list. onCreate keeps
 * only stored books with a positive book id and holds them in books, in the same order as the
 * names shown. A tap sends one addBooks request, and the adding flag blocks further taps until the
 * reply comes. A reply with code 0 returns the book id to the caller in the bookId extra.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.online.ui.booklist.detail.BookListRequest;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.net.HttpCallback;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Adds a book to a book list: lists the shelf's online books (extras BOOK_LIST_ID, BOOK_LIST_NAME,
 * FROM_SOURCE, BOOK_LIST_BOOK_COUNT); a tap adds that book on the server, and the screen closes
 * with RESULT_OK once the server has it.
 */
public class ActivityBookListAddBook extends ActivityBase {

    /**
     * Runs parallel to the adapter's names, so a row position indexes its book directly.
     */
    private final ArrayList<BookItem> books = new ArrayList<>();
    /**
     * True while a request is out; taps during that time are ignored.
     */
    private boolean adding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("BOOK_LIST_NAME"));
        // A missing extra gives 0, so the request then goes to list "0".
        final String listId = String.valueOf(getIntent().getIntExtra("BOOK_LIST_ID", 0));
        ArrayList<String> names = new ArrayList<>();
        for (BookItem book : DBAdapter.getInstance().queryALLBook()) {
            // Books with mBookID 0 or below are left out, so every row has an id to send.
            if (book.mBookID > 0) {
                books.add(book);
                names.add(book.mName);
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (adding) {
                    return;
                }
                adding = true;
                // A one-element array, because addBooks takes several ids; ids[0] is also the id
                // returned to the caller.
                String[] ids = {String.valueOf(books.get(position).mBookID)};
                new BookListRequest().addBooks(listId, ids, new HttpCallback() {
                    @Override
                    public void onHttpEvent(int msgType, Object msgObj) {
                        // Reset on every event, so the user can tap again after a failure.
                        adding = false;
                        JSONObject reply = null;
                        try {
                            // Only message type 5 is parsed as the reply text; any other type, or
                            // text that is not JSON, leaves reply null and shows the fixed
                            // network-error text.
                            reply = msgType == 5 ? new JSONObject((String) msgObj) : null;
                        } catch (Exception e) {
                            reply = null;
                        }
                        // A missing code reads as -1, so only an explicit 0 counts as success;
                        // otherwise the server's msg is shown.
                        if (reply != null && reply.optInt("code", -1) == 0) {
                            // The book id goes back as a string.
                            setResult(RESULT_OK, new android.content.Intent().putExtra("bookId", ids[0]));
                            finish();
                        } else {
                            APP.showToast(reply == null ? "网络异常" : reply.optString("msg"));
                        }
                    }
                });
            }
        });
        setContentView(list);
    }
}
