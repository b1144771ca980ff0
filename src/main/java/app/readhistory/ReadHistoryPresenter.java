/*
 * Drives the reading-history screen. Each load stores the keyword and asks ReadHistoryFetcher to
 * search. Results come back through onSearchResult and are shown only if they match the latest
 * keyword. Deleting goes through filterExisting; its onFilterResult callback closes edit mode and
 * reloads with the same keyword. Clicks outside edit mode open a book-detail fragment, with a
 * fallback, or a book-store page. Opening a book reads the local file when it exists and otherwise
 * hands the item to the fetcher.
 */
package app.readhistory;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailHelper;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.DyncPlugin;
import com.torbedor.iReader.read.history.ui.ReadHistoryAdapter.ItemActionListener;
import com.torbedor.iReader.read.history.ui.ReadHistoryAdapter.SelectionListener;
import com.torbedor.iReader.read.history.ui.ReadHistoryFragment;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtils;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import model.readhistory.ReadHistoryFetcher;
import model.readhistory.ReadHistoryFetcher.ResultListener;
import model.readhistory.ReadHistoryItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReadHistoryPresenter extends FragmentPresenter<ReadHistoryFragment> implements
        View.OnClickListener,
		ItemActionListener, SelectionListener, ResultListener {

    /**
     * The latest search term. loadHistory sets it and never leaves it null, and it is used to drop
     * stale search results.
     */
    private String keyword;

    /**
     * The fetcher reports back to this presenter through ResultListener.
     */
    private ReadHistoryFetcher loader = new ReadHistoryFetcher(this);

    public ReadHistoryPresenter(ReadHistoryFragment view) {
        super(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load uses an empty keyword.
        loadHistory("");
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean res = false;
        // Both codes deselect the item whose id is in arg1 and consume the message; any other
        // message goes to the superclass.
        switch(msg.what) {
        case 920006:
        case 920007:
            if (isViewAttached()) getView().deselectItem(String.valueOf(msg.arg1));
            res = true;
            break;
        }
        return res || super.handleMessage(msg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.delete_view:
            getView().showDeleteConfirm();
            break;
        case R.id.tv_cancel:
            getView().hideEditMode();
            break;

        case R.id.btn_select:
            getView().toggleSelectAll();
            break;
        }
    }

    @Override
    public void onSelectionChanged(ReadHistoryItem item, boolean isChecked) {
        getView().updateSelectCount();
    }

    @Override
    public void onBookClick(ReadHistoryItem item) {
        // Taps are ignored in edit mode, and so is the click event below.
        if (!getView().isEditMode()) {
            if (!item.isSpecialType()) {
                // When the stored switch is "Y" (the default), the plugin's detail fragment is
                // loaded by reflection. Any Throwable from that falls back to openBookDetail.
                if ("Y".equalsIgnoreCase(SPHelper.getInstance().getString("localDataSwitch", "Y"))) {
                    try {
                        PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_djbookdetail");
                        ClassLoader classloader = IreaderApplication.getInstance().getClassLoader();
                        Class<?> cls = classloader.loadClass("com.torbedor.iReader.bookDetail.ui.fragment.BookDetailFragment");
                        // With an empty bookId nothing opens, and the fallback is not used either.
                        if (!StringUtils.isEmpty(item.bookId)){
                            Bundle bundle = new Bundle();
                            // For bookId "123" the arguments are key "17B123" and pk "BL123".
                            bundle.putString("key", "17B" + item.bookId);
                            bundle.putString("pk", "BL" + item.bookId);
                            getView().getCoverFragmentManager().startFragment((BaseFragment) cls.newInstance(), bundle);
                        }
                    } catch (Throwable  e) {
                        // Catching Throwable also covers a missing plugin class and failures while
                        // creating the fragment.
                        BookListDetailHelper.openBookDetail(item.bookId);
                    }
                }else{
                    BookListDetailHelper.openBookDetail(item.bookId);
                }
            } else {
                // Special-type items open a book-store page. The id, the name and reqType=26 are
                // appended to the query unencoded.
                String url = DyncPlugin.getPluginPath("pluginwebdiff_djbookstore") + "/BookStoreFragment?key=ch_readClub_detail&id="
                    + item.bookId + "&name=" + item.name + "&reqType=26";
                url = URL.appendURLParam(url);
                PluginRely.startActivityOrFragment(getView().getActivity(), url, null);
            }

            // Logged for both kinds of item.
            Map<String, String> map = new HashMap<String, String>();
            map.put("page_type", "Reading_Log");
            map.put("cli_res_type", item.bookId);

            BEvent.clickEvent(map, false, null);
        }
    }

    @Override
    public boolean onBookLongClick(ReadHistoryItem item, int position) {
        // A long press enters edit mode with the pressed position preselected, and returning true
        // consumes the press.
        getView().showEditMode(new int[] { position });
        return true;
    }

    @Override
    public void onBookOpen(ReadHistoryItem item) {
        // A null item or one that is already selected does nothing.
        if (item == null || item.selected)
            return;
        String path = item.path;
        if (item.isSpecialType()) {
            Bundle bundle = new Bundle();
            bundle.putInt("reqType", 26);
            // Integer.parseInt throws if bookId is not numeric.
            bundle.putInt("albumId", Integer.parseInt(item.bookId));
            DyncPlugin.startPluginPage(getView().getActivity(), DyncPlugin.getPluginPath("pluginwebdiff_djbookstore") + "/ClubPlayerFragment", bundle);
        } else if (FILE.isExist(path)) {
            PluginRely.openBook(path, true);
        } else {
            loader.openBook(item);
        }
    }

    @Override
    public boolean onBookDownload(ReadHistoryItem item) {
        if (item != null) {
            // Returns true only for a normal book whose local file is missing. Special types are
            // added to the shelf through a map of type, album id and album name.
            boolean isNeedShowDialog = false;
            if (item.isSpecialType()) {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                String type = String.valueOf(item.type);
                String bookId = item.bookId;
                String albumName = item.name;
                hashMap.put("type", type);
                hashMap.put("albumId", bookId);
                hashMap.put("albumName", albumName);
                PluginRely.add2Bookshelf(hashMap);
            } else {
                PluginRely.addToBookShelf(Integer.parseInt(item.bookId));
                if (!FILE.isExist(item.path)) {
                    isNeedShowDialog = true;
                }
            }
            return isNeedShowDialog;
        }
        return false;
    }

    @Override
    public void onSearchResult(String keyword, List<ReadHistoryItem> items) {
        // Results that arrive after the view is detached are dropped.
        if (!isViewAttached()) return;
        // Only results for the latest keyword are shown, so a slow older search cannot overwrite
        // newer results.
        if (this.keyword.equals(keyword)) getView().showResults(items, keyword);
    }

    @Override
    public void onFilterResult(Set<ReadHistoryItem> existing) {
        if (!isViewAttached()) return;
        // Once deletion finishes, the progress dialog is hidden, edit mode is closed and the list
        // is reloaded with the same keyword.
        PluginRely.hideProgressDialog(getView().getActivity());
        getView().hideEditMode();

        loadHistory(this.keyword);
    }

    public void loadHistory(String keyword) {
        // Null becomes "" so the keyword comparison in onSearchResult always has a value to
        // compare.
        if (keyword == null) keyword = "";
        this.keyword = keyword;
        loader.search(keyword);
    }

    public void deleteHistory(Set<ReadHistoryItem> deleting) {
        // The outcome arrives later in onFilterResult.
        loader.filterExisting(deleting);
    }

    public void openSearch(String url) {
        Bundle bAnim = new Bundle();
        bAnim.putString("keyWord", url);
        // The given string is passed to the search plugin as its keyWord argument.
        PluginFactory.launchSearchPlugin(getView().getActivity(), bAnim, 3);
    }

}
