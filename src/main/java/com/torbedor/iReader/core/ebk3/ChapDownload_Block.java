/*
 * Runs one chapter fetch on its own thread. start calls onStart at once, marks the book file as
 * running in Ebk3Downloader, and download streams the body to a temporary file that is renamed
 * into place only when it is complete. A JSON answer is parsed as an order and never written.
 * cancel only sets a flag, which the worker checks between buffers and before it reports, so a
 * cancelled task usually ends with no success or fail callback.
 */
package com.torbedor.iReader.core.ebk3;

import android.os.Handler;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.core.serializedEpub.bean.FeeButton;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Downloads one chapter of an online book into {@code chapFile} (used to repair a book whose
 * file was lost); reports start, success and failure on the main thread. A chapter that must be
 * paid for first comes as its order (JSON): the reader gets it as message 90071 (a
 * {@link ReadOrder}) and the download fails.
 */
public class ChapDownload_Block {

    private final String url;
    private final String bookFile;
    private final String chapFile;
    private final int bookId;
    private final int chapter;
    /**
     * Bound to the main looper, so the success and fail callbacks run on the main thread whatever
     * thread called start.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because cancel runs on a different thread from the worker that reads it.
     */
    private volatile boolean cancelled;
    /**
     * Starts as a no-op, so start never needs a null check.
     */
    private ChapDownloadListener listener = new ChapDownloadListener();

    public ChapDownload_Block(String url, String bookFile, String chapFile, int bookId, int chapter) {
        this.url = url;
        this.bookFile = bookFile;
        this.chapFile = chapFile;
        this.bookId = bookId;
        this.chapter = chapter;
    }

    public void setListener(ChapDownloadListener listener) {
        this.listener = listener == null ? new ChapDownloadListener() : listener;
    }

    public void cancel() {
        cancelled = true;
    }

    public void start() {
        // onStart runs synchronously on the calling thread, before the worker exists.
        listener.onStart();
        // Marked before the thread starts, so isDownloading is true at once; stopped always
        // follows download, whatever its result.
        Ebk3Downloader.getInstance().started(bookFile);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = download();
                Ebk3Downloader.getInstance().stopped(bookFile);
                // A cancelled task is unmarked but reports nothing; a cancel that comes after this
                // check still lets the posted result through.
                if (cancelled) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            listener.onSuccess();
                        } else {
                            listener.onFail();
                        }
                    }
                });
            }
        }, "chap-download-" + bookId + "-" + chapter).start();
    }

    private boolean download() {
        HttpURLConnection conn = null;
        // a file of this task's own: a cancelled task of the same chapter may still be ending
        File tmp = new File(chapFile + "." + Thread.currentThread().getId() + ".tmp");
        try {
            conn = (HttpURLConnection) new java.net.URL(url).openConnection();
            // Both timeouts are 15 seconds; a stalled connect or read throws, and the catch turns
            // it into a failure.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Any status other than 200 fails without sending a message.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // valueOf turns a null content type into "null", which does not match, so such a body
            // is treated as chapter data.
            if (String.valueOf(conn.getContentType()).startsWith("application/json")) {
                java.io.ByteArrayOutputStream json = new java.io.ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    byte[] buf = new byte[8192];
                    // The whole order is read into memory and never written to disk; the loop
                    // stops when read returns -1 at the end, and also on 0.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        json.write(buf, 0, n);
                    }
                }
                if (!cancelled) {
                    // A parse error throws JSONException, which the catch turns into a plain
                    // failure with no message; a parsed order still makes the download fail.
                    APP.sendMessage(90071, parseOrder(json.toString("UTF-8")));
                }
                return false;
            }
            // Creates the chapter folder if needed; if mkdirs fails, it shows up next as an error
            // opening the file, which counts as a failure.
            File parent = tmp.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    // Checked once per buffer of up to 8192 bytes; returning here leaves the
                    // partial temporary file to the finally block.
                    if (cancelled) {
                        return false;
                    }
                    out.write(buf, 0, n);
                }
            }
            // The rename happens only after the stream is fully written and closed, so chapFile
            // never holds a partial chapter from this task; a failed rename counts as a failure.
            return tmp.renameTo(new File(chapFile));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            // After a successful rename the temporary path no longer exists, so this only removes
            // what a failed or cancelled run left behind.
            tmp.delete();
        }
    }

    /** The order {"downloadInfo": {...}, "chargingInfo": {price}, "feePreInfo": {price, amount, autoBuy, buttons: [{name, type, url, light}]}}. */
    public static ReadOrder parseOrder(String json) throws JSONException {
        // downloadInfo must be present, since getJSONObject throws when it is absent; feePreInfo
        // is optional.
        JSONObject o = new JSONObject(json);
        ReadOrder order = new ReadOrder();
        JSONObject d = o.getJSONObject("downloadInfo");
        order.downloadInfo = new ReadOrder.ChapDownloadInfo();
        order.downloadInfo.bookId = d.optInt("bookId");
        order.downloadInfo.chapterId = d.optInt("chapterId");
        order.downloadInfo.feeUnit = d.optInt("feeUnit");
        // The null fallback keeps an absent preview URL null.
        order.downloadInfo.chapterPreReadUrl = d.optString("chapterPreReadUrl", null);
        order.chargingInfo = new ReadOrder.ChargingInfo();
        // optDouble gives NaN when price is absent, and the cast keeps NaN as a float.
        order.chargingInfo.price = (float) o.optJSONObject("chargingInfo").optDouble("price");
        JSONObject f = o.optJSONObject("feePreInfo");
        if (f != null) {
            order.mFeePreInfo = new ReadOrder.FeePreInfo();
            order.mFeePreInfo.mPrice = f.optString("price", null);
            order.mFeePreInfo.mAmount = f.optString("amount", null);
            order.mFeePreInfo.mAutoBuySwitch = f.optBoolean("autoBuy");
            JSONArray buttons = f.optJSONArray("buttons");
            // A missing buttons array gives an empty array rather than null, so the loop runs zero
            // times.
            order.mFeePreInfo.mFeeButtons = new FeeButton[buttons == null ? 0 : buttons.length()];
            for (int i = 0; i < order.mFeePreInfo.mFeeButtons.length; i++) {
                JSONObject b = buttons.getJSONObject(i);
                FeeButton button = order.mFeePreInfo.mFeeButtons[i] = new FeeButton();
                button.mName = b.optString("name");
                button.mType = b.optString("type");
                button.mUrl = b.optString("url");
                button.isLight = b.optBoolean("light");
            }
        }
        return order;
    }
}
