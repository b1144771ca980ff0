/*
 * Shows the user's book lists, fetched from the server, in a plain list below a notice page. ids
 * and rows are filled side by side from the reply, so a row's position gives the list id passed to
 * BookListEntrance.startDetail. Loading happens in onResume: the first time, and again whenever
 * another screen has set the static needRefresh flag. A failed load keeps the previous rows and
 * shows a toast.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.Entrance.BookListEntrance;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.online.ui.booklist.detail.BookListRequest;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.net.HttpCallback;
import com.vellelor.iReader.dj.zhdu.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The user's book lists, from the server (BookListRequest.requestMyLists): one row per list
 * with its book count; a tap opens the list's detail over this screen.
 */
public class ActivityMyBookList extends ActivityBase {

    /** Set when a list changed elsewhere (liked, collected), so this screen loads the lists again. */
    public static boolean needRefresh;

    /**
     * Same order as rows; the two are rebuilt together on every successful load.
     */
    private final ArrayList<String> ids = new ArrayList<>();
    private final ArrayList<String> rows = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView noteView;
    /**
     * Set only after a successful load, so a failed first load is tried again on the next resume.
     */
    private boolean loaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The notice page's second child is used as the empty-list note, and it stays hidden until
        // a load returns no lists.
        LinearLayout page = (LinearLayout) UiUtil.noticePage(this, "我的书单", getString(R.string.booklist_none));
        noteView = (TextView) page.getChildAt(1);
        noteView.setVisibility(View.GONE);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BookListEntrance.startDetail(ActivityMyBookList.this, ids.get(position));
            }
        });
        // Height 0 with weight 1 lets the list fill the space the notice page leaves.
        page.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(page);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // needRefresh is cleared before the request, so a change reported while the request runs
        // triggers another load on a later resume.
        if (!loaded || needRefresh) {
            needRefresh = false;
            loadLists();
        }
    }

    private void loadLists() {
        new BookListRequest().requestMyLists(new HttpCallback() {
            @Override
            public void onHttpEvent(int msgType, Object msgObj) {
                JSONArray lists = null;
                try {
                    // Type 5 carries the reply text, whose body array holds the lists; any other
                    // type, bad JSON or a missing body gives null.
                    lists = msgType == 5 ? new JSONObject((String) msgObj).optJSONArray("body") : null;
                } catch (Exception e) {
                    lists = null;
                }
                if (lists == null) {
                    APP.showToast(R.string.tip_net_error);
                    return;
                }
                loaded = true;
                // Replaced rather than appended, so a reload does not duplicate rows.
                ids.clear();
                rows.clear();
                for (int i = 0; i < lists.length(); i++) {
                    JSONObject list = lists.optJSONObject(i);
                    ids.add(list.optString("id"));
                    // For example a list named Sci-fi with count 3 shows as "Sci-fi（3本）"; a
                    // missing count reads as 0.
                    rows.add(list.optString("name") + "（" + list.optInt("count") + "本）");
                }
                // The note shows only when the server returned an empty array.
                noteView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
                adapter.notifyDataSetChanged();
            }
        });
    }
}
