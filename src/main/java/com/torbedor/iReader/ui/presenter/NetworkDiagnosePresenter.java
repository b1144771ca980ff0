/*
 * Measures how well the app server can be reached, in three steps on one background thread: a DNS
 * lookup, up to three timed requests to the client-address API, and a timed fixed-size download.
 * Each step's result is posted to the main thread and shown only while the fragment is attached.
 * The last post also sets the finished flag and clears running. The volatile flags let the UI
 * thread read progress written by the worker. The presenter also opens the system network settings
 * and saves the results view as a PNG.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ScrollView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.NetworkDiagnoseFragment;
import com.vellelor.iReader.dj.zhdu.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;

/**
 * Runs the network diagnosis of {@link NetworkDiagnoseFragment} on a worker thread, against the
 * app's server ({@link URL#URL_BASE_PHP}): the DNS lookup of the server's host, the link (the
 * average time of {@link #LINK_TRIES} requests for the client address, each answered with code 0)
 * and the CDN (a download of {@link #CDN_SIZE} bytes, which must arrive whole). Each result goes
 * to the fragment on the main thread, then the overall result (all three passed).
 */
public class NetworkDiagnosePresenter extends FragmentPresenter<NetworkDiagnoseFragment> {

    /**
     * The link time is the total time of these tries divided by this number.
     */
    static final int LINK_TRIES = 3;
    /**
     * 16384 bytes; the CDN check passes only when exactly this many bytes arrive.
     */
    static final int CDN_SIZE = 16 * 1024;
    /**
     * Applied separately to connecting and to reading, in milliseconds.
     */
    private static final int TIMEOUT = 10000;

    /**
     * Volatile because they are written on the worker thread or the main thread and read from the
     * other.
     */
    private volatile boolean running;
    private volatile boolean finished;
    private volatile long dnsTime;

    public NetworkDiagnosePresenter(NetworkDiagnoseFragment view) {
        super(view);
    }

    /** True once all checks ran and the overall result was shown. */
    public boolean isDiagnoseFinished() {
        return finished;
    }

    /** How long the DNS lookup took (ms). */
    public long getDnsTime() {
        return dnsTime;
    }

    /** Starts the checks; does nothing while they run. */
    public void startDiagnose() {
        // A second call during a run is ignored; running is cleared only by the last result or by
        // a post that finds the fragment detached.
        if (running) {
            return;
        }
        running = true;
        // Reset so isDiagnoseFinished reports false until this run's final result is shown.
        finished = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                diagnose();
            }
        }, "NetworkDiagnose").start();
    }

    private void diagnose() {
        String base = URL.URL_BASE_PHP;
        long start = System.currentTimeMillis();
        // The lookup is timed whether it succeeds or not, so dnsTime also covers a failed lookup.
        String ip = resolve(base);
        dnsTime = System.currentTimeMillis() - start;
        final boolean dnsOk = ip != null;
        // Copied into final locals because the posted Runnable reads them later on the main
        // thread.
        final String serverIp = ip;
        post(new Runnable() {
            @Override
            public void run() {
                if (dnsOk) {
                    mView.showDnsResult(dnsTime, serverIp);
                } else {
                    mView.showDnsError(dnsTime);
                }
            }
        });

        long total = 0;
        // A failed DNS step skips the link loop entirely, leaving total at 0 and the link failed.
        boolean linkOk = dnsOk;
        for (int i = 0; i < LINK_TRIES && linkOk; i++) {
            long t = System.currentTimeMillis();
            byte[] answer = fetch(URL.appendURLParam(base + "/api/client/addr"));
            total += System.currentTimeMillis() - t;
            // Each try must return HTTP 200 with a JSON code of 0; the first failure stops the
            // loop.
            linkOk = answer != null && codeOf(answer) == 0;
        }
        // Tries of 120, 90 and 150 ms give 360 / 3 = 120 ms.
        final long linkTime = total / LINK_TRIES;
        final boolean link = linkOk;
        post(new Runnable() {
            @Override
            public void run() {
                mView.showLinkResult(linkTime, serverIp, link);
                mView.showLinkStatus(linkTime, !link, link);
            }
        });

        String cdnUrl = URL.appendURLParamNoSign(base + "/api/diagnose/cdn?size=" + CDN_SIZE);
        // The CDN URL's host is resolved on its own, and the download is skipped when that fails.
        final String cdnIp = resolve(cdnUrl);
        long t = System.currentTimeMillis();
        byte[] data = cdnIp == null ? null : fetch(cdnUrl);
        final long cdnTime = System.currentTimeMillis() - t;
        // A short, long or missing body fails the check: 16000 bytes is a failure.
        final boolean cdn = data != null && data.length == CDN_SIZE;
        final boolean overall = dnsOk && link && cdn;
        post(new Runnable() {
            @Override
            public void run() {
                mView.showCdnStatus(cdnTime, cdnIp, cdn);
                mView.showCdnResult(cdnTime, !cdn, cdn);
                // Set before the overall result is shown, so the fragment already sees the run as
                // finished while handling it.
                finished = true;
                running = false;
                mView.showOverallResult(overall);
            }
        });
    }

    /** The address of the host of {@code url}, or null if it cannot be resolved. */
    private static String resolve(String url) {
        try {
            // Any failure, a bad URL or an unknown host included, is logged and gives null.
            return InetAddress.getByName(new java.net.URL(url).getHost()).getHostAddress();
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    /** The body of a GET of {@code url} answered with HTTP 200, or null. */
    private static byte[] fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new java.net.URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Any status but 200 counts as a failure, and the body is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Reads the whole body into memory until the stream ends.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            return out.toByteArray();
        } catch (Exception e) {
            LOG.e(e);
            return null;
        } finally {
            if (connection != null) {
                // Always disconnected, also after an error or a non-200 status.
                connection.disconnect();
            }
        }
    }

    /** The "code" of a JSON answer; -1 if it is not one. */
    private static int codeOf(byte[] answer) {
        try {
            // Decodes the bytes as UTF-8; invalid JSON or a missing code gives -1, which fails the
            // link try.
            return new JSONObject(new String(answer, java.nio.charset.StandardCharsets.UTF_8)).optInt("code", -1);
        } catch (Exception e) {
            return -1;
        }
    }

    private void post(final Runnable showResult) {
        APP.getCurrHandler().post(new Runnable() {
            @Override
            public void run() {
                // A detached fragment drops the result and clears running, so a later
                // startDiagnose can start again.
                if (isViewAttached()) {
                    showResult.run();
                } else {
                    running = false;
                }
            }
        });
    }

    /** Offline: opens the system's network settings so the user can connect. */
    public void handleNetError() {
        try {
            // Throws when no activity handles the settings intent, and the user then gets a toast
            // instead.
            mView.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        } catch (Exception e) {
            APP.showToast(R.string.diagnose_no_net_settings);
        }
    }

    /**
     * Saves the whole content of {@code scrollView} (the results, also the part scrolled out of
     * sight) as a PNG under the app's pictures folder and tells the user where.
     */
    public void takeScreenshot(ScrollView scrollView) {
        if (scrollView == null || scrollView.getChildCount() == 0) {
            return;
        }
        View content = scrollView.getChildAt(0);
        // At least 1 pixel each way, because Bitmap.createBitmap rejects a zero width or height,
        // as in a view not yet laid out.
        int width = Math.max(content.getWidth(), 1);
        int height = Math.max(content.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Filled white first so that transparent parts of the views are not transparent in the
        // PNG.
        canvas.drawColor(Color.WHITE);
        content.draw(canvas);
        File dir = APP.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir returns null when external storage is unavailable; the internal
        // files folder is used then.
        if (dir == null) {
            dir = APP.getAppContext().getFilesDir();
        }
        dir.mkdirs();
        // The millisecond timestamp gives each screenshot its own file.
        File file = new File(dir, "diagnose_" + System.currentTimeMillis() + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            APP.showToast(APP.getString(R.string.diagnose_screenshot_saved) + file.getAbsolutePath());
        } catch (Exception e) {
            LOG.e(e);
            APP.showToast(R.string.diagnose_screenshot_fail);
        } finally {
            // Recycled whether saving worked or not, since the bitmap is not used after
            // compressing.
            bitmap.recycle();
        }
    }
}
