/*
 * Runs the Wi-Fi transfer server while the transfer list is shown and keeps the list and the shelf
 * offer in step with it. onActivityCreated binds the list, starts the server on the Wi-Fi folder
 * and toasts its address and port; onDestroy drops pending callbacks and stops the server. The
 * server reports each upload through onUploadChanged, and every report is reposted to a
 * main-looper handler, which adds, updates or ends a list row. Each ended upload restarts a short
 * delay, after which askSync offers the books that succeeded. confirmSync and clearUploadList then
 * act on the same two lists.
 */
package com.torbedor.iReader.ui.presenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.manager.ShelfDataManager;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.local.wifi.WifiTransferServer;
import com.torbedor.iReader.ui.fragment.WifiSendlistFragment;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Wi-Fi transfer list's presenter. While the list is open it runs the transfer server and
 * tells the user its address; each file sent from a browser shows in the list with its progress
 * and state. A moment after the last transfer ended, the user is asked whether to put the books
 * received so far on the shelf.
 */
public class WifiSendPresenter extends FragmentPresenter<WifiSendlistFragment>
        implements WifiTransferServer.Listener {

    /**
     * Milliseconds to wait after an upload ends before offering the shelf; another upload ending
     * within that time pushes the offer back.
     */
    private static final long SYNC_DELAY = 1500;

    /** The list shown; the adapter keeps this same list. */
    private final List<FileIndexItem> uploads = new ArrayList<>();
    /** Books received and not yet offered to the shelf. */
    private final List<FileIndexItem> received = new ArrayList<>();
    /**
     * Main-looper handler that runs every server report and the delayed shelf offer; onDestroy
     * clears it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WifiTransferServer server;

    /**
     * Offers the shelf only once no row is still uploading; for example, if three files end within
     * 1.5 s of each other, a single dialog appears 1.5 s after the last one.
     */
    private final Runnable askSync = new Runnable() {
        @Override
        public void run() {
            for (FileIndexItem item : uploads) {
                // A running upload cancels this offer; its own ending posts the offer again.
                if (item.mUploadStatus == FileIndexItem.STATUS_UPLOADING) {
                    return;
                }
            }
            if (!received.isEmpty() && isViewAttached()) {
                mView.showSyncDialog("已收到" + received.size() + "本书，是否加入书架？");
            }
        }
    };

    public WifiSendPresenter(WifiSendlistFragment view) {
        super(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        mView.updateList(uploads);
        server = new WifiTransferServer(new File(PATH.getWifiDir()), this);
        try {
            // start() returns the port in use, which the address toast needs.
            int port = server.start();
            APP.showToast("在电脑浏览器打开 http://" + address() + ":" + port);
        } catch (IOException e) {
            APP.showToast("WLAN传书无法启动");
        }
    }

    @Override
    public void onDestroy() {
        // Removing every callback first keeps a delayed askSync from running after the screen is
        // gone.
        handler.removeCallbacksAndMessages(null);
        if (server != null) {
            server.stop();
        }
    }

    @Override
    public void onUploadChanged(final FileIndexItem item, final boolean started) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isViewAttached()) {
                    return;
                }
                if (started) {
                    // New uploads go to the top, so the latest transfer is listed first.
                    uploads.add(0, item);
                    mView.updateList(uploads);
                } else if (item.mUploadStatus == FileIndexItem.STATUS_UPLOADING) {
                    mView.updateProgress(item);
                } else {
                    mView.updateStatus(item);
                    // contains() keeps an item reported twice as succeeded from being offered
                    // twice.
                    if (item.mUploadStatus == FileIndexItem.STATUS_SUCCEEDED && !received.contains(item)) {
                        received.add(item);
                    }
                    // Removing before reposting restarts the delay, so only one offer is ever
                    // pending.
                    handler.removeCallbacks(askSync);
                    handler.postDelayed(askSync, SYNC_DELAY);
                }
            }
        });
    }

    /** Puts the books received so far on the shelf. */
    public void confirmSync() {
        int count = 0;
        for (FileIndexItem item : received) {
            // A result of zero or more counts as added; books that fail are still dropped from
            // received below.
            if (ShelfDataManager.addToShelf(new File(item.mFilePath)) >= 0) {
                count++;
            }
        }
        // Clearing after the loop means no book, added or not, is offered again.
        received.clear();
        APP.showToast("已加入书架" + count + "本书");
    }

    /** Drops the ended transfers from the list; those still arriving stay. */
    public void clearUploadList() {
        // Walking from the end keeps the indexes of rows not yet checked valid as rows are
        // removed.
        for (int i = uploads.size() - 1; i >= 0; i--) {
            if (uploads.get(i).mUploadStatus != FileIndexItem.STATUS_UPLOADING) {
                uploads.remove(i);
            }
        }
        mView.updateList(uploads);
    }

    /** This device's address on the local network (its first site-local IPv4 address). */
    private static String address() {
        try {
            // Checks each interface and each of its addresses in order and returns the first
            // site-local IPv4 one, for example a 192.168.x.x address on a home network.
            for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(face.getInetAddresses())) {
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Reached when no interface has a site-local IPv4 address or when listing interfaces
        // throws; the toast then shows the loopback address.
        return InetAddress.getLoopbackAddress().getHostAddress();
    }
}
