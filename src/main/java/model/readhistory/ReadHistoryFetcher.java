/*
 * Runs read-history searches and deletions on a private background thread and delivers the results
 * to a ResultListener on the main thread. It also opens a history entry by fetching the book's
 * info from the server. Each public request posts a Runnable to the worker handler, which calls
 * ReadHistoryDatabase and then posts a dispatch back through the main-thread handler. shutdown
 * stops the worker and drops the listener, so dispatches already queued do nothing.
 */
package model.readhistory;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import data.readhistory.ReadHistoryDatabase;

public class ReadHistoryFetcher {

	public interface ResultListener {
		/**
		 * 按keyword搜索阅读历史，搜索结果为有序列表<br>
		 * 在主线程回调
		 */
		void onSearchResult(String keyword, List<ReadHistoryItem> list);

		/**
		 * 从数据库删除set中的项，返回删除成功的项<br>
		 * 在主线程回调
		 */
		void onFilterResult(Set<ReadHistoryItem> set);
	}

	private static final String TAG = "rh_ReadHistoryFetcher";
	/**
	 * Bound to the main looper so listener callbacks run on the UI thread.
	 */
	private Handler mMainHandler;
	/**
	 * Started in the constructor; it runs posted tasks one at a time, so one fetcher's searches
	 * and deletes never overlap.
	 */
	private HandlerThread mWorkThread;
	private Handler mWorkHandler;
	private ResultListener mListener;

	public ReadHistoryFetcher(ResultListener listener) {
		mListener = listener;
		mMainHandler = new Handler(Looper.getMainLooper());
		mWorkThread = new HandlerThread("ReadHistoryWorkThread");
		mWorkThread.start();
		mWorkHandler = new Handler(mWorkThread.getLooper());
	}

	public void openBook(ReadHistoryItem item) {
		// A -1 from Device.getNetType is treated as no network: a toast is shown and no request is
		// made.
		if (Device.getNetType() == -1) {
			APP.showToast(APP.getString(R.string.online_net_error_tip));
			return;
		}
		String url = URL.URL_BOOK_INFO + "bid=" + item.bookId;
		url = URL.appendURLParam(url);
		HttpChannel channel = new HttpChannel();
		channel.setOnHttpEventListener(new HttpEventListener2() {
			@Override
			public void onHttpEvent(HttpEvent event, int what, Object msg) {
				switch (what) {
				// what 5 carries the response body as a String, and any parse error or missing
				// field ends in the open-error toast. what 0 shows the network toast, and other
				// values are ignored.
				case 5:
					try {
						handleBookInfoResponse((String) msg);
					} catch (Exception e) {
						APP.showToast(APP.getString(R.string.book_open_error));
					}
					break;
				case 0:
					APP.showToast(APP.getString(R.string.online_net_error_tip));
					break;
				}
			}
		});
		channel.getUrlString(url);
	}

	public void search(final String keyword) {
		mWorkHandler.post(new Runnable() {
			@Override
			public void run() {
				// The current account's user name limits the search to that user's rows.
				String userId = Account.getInstance().getUserName();
				List<ReadHistoryItem> result = ReadHistoryDatabase.getInstance().searchHistory(userId, keyword);
				dispatchSearchResult(keyword, result);
			}
		});
	}

	public void filterExisting(final Set<ReadHistoryItem> items) {
		mWorkHandler.post(new Runnable() {
			@Override
			public void run() {
				// LinkedHashSet keeps the caller's iteration order for the items actually deleted.
				Set<ReadHistoryItem> result = new LinkedHashSet<ReadHistoryItem>();
				for (ReadHistoryItem item : items) {
					// Deletes each item by its userId_bookId key and keeps only those whose delete
					// reported true, so the listener receives the removed items.
					if (ReadHistoryDatabase.getInstance().deleteByUniqueId(item.getUniqueId())) {
						result.add(item);
					}
				}
				dispatchFilterResult(result);
			}
		});
	}

	public void shutdown() {
		// Once the looper has quit, further posts are dropped, so search and filterExisting do
		// nothing and the fetcher cannot restart.
		mWorkThread.quit();
		mListener = null;
	}

	private void dispatchSearchResult(final String keyword, final List<ReadHistoryItem> result) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Checked on the main thread, so a result arriving after shutdown is discarded.
				if (mListener != null) {
					mListener.onSearchResult(keyword, result);
				}
			}
		});
	}

	private void dispatchFilterResult(final Set<ReadHistoryItem> result) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onFilterResult(result);
				}
			}
		});
	}

	private void handleBookInfoResponse(String json) throws JSONException {
		JSONObject jso = new JSONObject(json);
		// A missing code defaults to -1 and gets the same error toast as any non-zero code.
		int code = jso.optInt("code", -1);
		if (code != 0) {
			APP.showToast(APP.getString(R.string.book_open_error));
			return;
		}
		// Reads body.buttonInfo[0].cmd. getJSONObject throws when a step is missing or buttonInfo
		// is empty, and openBook's listener turns that into the open-error toast.
		JSONObject bodyItem = jso.getJSONObject("body");
		JSONArray buttonInfoItem = bodyItem.getJSONArray("buttonInfo");
		JSONObject buttonInfoItemFirst = buttonInfoItem.getJSONObject(0);
		JSONObject cmd = buttonInfoItemFirst.getJSONObject("cmd");
		if (cmd != null) {
			// The command object is handed to the plugin layer as a JSON string.
			PluginRely.invokeJavascriptActionDoCommend(cmd.toString());
		}
	}
}
