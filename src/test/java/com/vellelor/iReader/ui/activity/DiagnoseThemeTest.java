package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.torbedor.iReader.app.DebugConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.theme.listener.ThemeSwitchListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.ui.activity.NetworkDiagnoseActivity;
import com.torbedor.iReader.ui.fragment.ThemeDetailFragment;
import com.vellelor.iReader.dj.zhdu.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.AppServer;

/** The network diagnosis and the theme detail screens, opened through their page://main routes. */
@RunWith(RobolectricTestRunner.class)
public class DiagnoseThemeTest {

    /**
     * A fresh server per test, pointed to by the custom host that setUp stores.
     */
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.dg.SP", Context.MODE_PRIVATE)
                .edit().putString("com.torbedor.iReader.custom_host", "127.0.0.1:" + server.getPort()).commit();
        DebugConfig.reload();
    }

    @After
    public void tearDown() {
        server.stop();
        // the skin outlives the test in the theme and config singletons: back to the built-in one
        ThemeManager.getInstance().setThemeMode(0, null, new ThemeSwitchListener() {
            @Override
            public void onSwitchStart() {
            }

            @Override
            public void onSwitchSuccess() {
            }

            @Override
            public void onSwitchFail() {
            }
        });
        ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(ITheme.DEFAULT_SKIN_NAME);
    }

    /**
     * Each round sleeps 10 ms and advances the main looper 50 ms, for up to 500 rounds. It doesn't
     * assert at the end; the assertions that follow each call report a timeout.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    @Test
    public void networkDiagnosisChecksTheServer() throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        // Start-up already calls /api/client/addr, so the count is taken first; the diagnosis must
        // add exactly three.
        int addrHits = server.hits("/api/client/addr");
        PluginRely.startActivityOrFragment(main, "page://main/NetworkDiagnoseActivity", null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NetworkDiagnoseActivity.class.getName(), intent.getComponent().getClassName());
        // The route only records an intent for NetworkDiagnoseActivity, so the test builds the
        // activity from it.
        NetworkDiagnoseActivity diagnose = Robolectric.buildActivity(NetworkDiagnoseActivity.class, intent).setup().get();
        TextView result = diagnose.findViewById(R.id.diagnose_tv_result);
        // The result view shows the tip text until the diagnosis ends, so any other text means it
        // has finished.
        await(() -> !result.getText().toString().equals(diagnose.getString(R.string.diagnose_result_tip)));

        assertEquals(diagnose.getString(R.string.diagnose_result_normal), result.getText().toString());
        assertEquals(addrHits + 3, server.hits("/api/client/addr"));
        assertEquals(1, server.hits("/api/diagnose/cdn"));
        String dns = ((TextView) diagnose.findViewById(R.id.dignose_tv_checking_1)).getText().toString();
        // The DNS line must show the loopback address, since the custom host is 127.0.0.1.
        assertTrue(dns, dns.contains("127.0.0.1"));
        String cdn = ((TextView) diagnose.findViewById(R.id.diagnose_tv_cdn_result)).getText().toString();
        assertTrue(cdn, cdn.endsWith(diagnose.getString(R.string.diagnose_normal)));
    }

    @Test
    public void themeDetailShowsTheSkinsPreviewsDownloadsAndAppliesIt() throws Exception {
        // The skin overrides two colours; preview 0 is expected filled with the first and preview
        // 1 with the second.
        server.addSkin("墨绿", "white=#2E7D32", "theme_color_font=#1B5E20");
        ActivityBookShelf main = StartTest.startToMainScreen();
        String preview = "http://127.0.0.1:" + server.getPort() + "/api/skin/preview?name=" + Uri.encode("墨绿") + "&index=";
        Bundle extras = new Bundle();
        extras.putStringArrayList(ThemeDetailFragment.ARG_URL, new ArrayList<>(Arrays.asList(preview + 0, preview + 1)));
        extras.putString(ThemeDetailFragment.ARG_FILE_PATH, main.getFilesDir() + "/skin_green.zip");
        PluginRely.startActivityOrFragment(main, "page://main/ThemeDetailFragment?title=" + Uri.encode("墨绿"), extras);
        ThemeDetailFragment page = (ThemeDetailFragment) main.getCoverFragmentManager().getTopFragment();
        // drawables is private, so it is read by reflection. An entry becomes a BitmapDrawable
        // once its preview image has loaded.
        List<Drawable> previews = ReflectionHelpers.getField(page, "drawables");
        await(() -> previews.get(0) instanceof BitmapDrawable && previews.get(1) instanceof BitmapDrawable);
        // Pixel (5, 5) must equal the skin colour with full alpha.
        assertEquals(0xFF2E7D32, ((BitmapDrawable) previews.get(0)).getBitmap().getPixel(5, 5));
        assertEquals(0xFF1B5E20, ((BitmapDrawable) previews.get(1)).getBitmap().getPixel(5, 5));

        TextView status = page.getView().findViewById(R.id.tv_download_item_Status);
        assertEquals("下载", status.getText().toString());
        // paused while the network stalls and tapped again, the download starts over alone
        server.holdSkinFiles(true);
        status.performClick();
        DOWNLOAD_INFO info = FileDownloadManager.getInstance().getProperty(main.getFilesDir() + "/skin_green.zip").mDownload_INFO;
        // Held by the server, the first download is still reading once some bytes have arrived.
        await(() -> info.downloadSize > 0);
        // The first tap pauses and removes the running thread. The second sets the size back to 0
        // and starts a new thread. The old thread fails its runner check on its next chunk and
        // quits, so the server sees exactly two downloads.
        status.performClick();
        status.performClick();
        await(() -> server.hits("/api/skin/download") == 2);
        server.holdSkinFiles(false);
        // Once released, the second download finishes; as a skin it is unzipped before counting as
        // done, and it must then become the reader skin.
        await(() -> "墨绿".equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin));

        assertEquals("墨绿", ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
        assertEquals(2, server.hits("/api/skin/download"));
        // Gives the stale first thread time to end. It quits before adding its last chunk, so
        // downloadSize counts only the second download's bytes and must equal the total.
        Thread.sleep(200);
        assertEquals(info.fileTotalSize, info.downloadSize);
        // The theme's white is now the skin's first colour.
        assertEquals(0xFF2E7D32, ThemeManager.getInstance().getColor(R.color.white));
        assertEquals("使用中", status.getText().toString());
    }

    /** A downloaded skin whose file is gone by the next start is offered for download again. */
    @Test
    public void aSkinWhoseFileIsGoneIsOfferedForDownloadAgainAfterTheNextStart() throws Exception {
        server.addSkin("深蓝", "white=#0D47A1");
        ActivityBookShelf main = StartTest.startToMainScreen();
        Bundle extras = new Bundle();
        String path = main.getFilesDir() + "/skin_blue.zip";
        extras.putString(ThemeDetailFragment.ARG_FILE_PATH, path);
        PluginRely.startActivityOrFragment(main, "page://main/ThemeDetailFragment?title=" + Uri.encode("深蓝"), extras);
        TextView status = main.getCoverFragmentManager().getTopFragment().getView().findViewById(R.id.tv_download_item_Status);
        status.performClick();
        await(() -> "使用中".equals(status.getText().toString()));
        // back on the built-in skin, the downloaded file is deleted
        ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(ITheme.DEFAULT_SKIN_NAME);
        // Deleting the file leaves a finished record with no file behind it.
        assertTrue(new java.io.File(path).delete());
        StartTest.awaitStarted(StartTest.launch());
        // The next start is expected to drop that record, as checkBookAndDeleteRecord does for
        // finished downloads whose file is gone.
        await(() -> FileDownloadManager.getInstance().getProperty(path) == null);
        PluginRely.startActivityOrFragment(main, "page://main/ThemeDetailFragment?title=" + Uri.encode("深蓝"), extras);
        TextView again = main.getCoverFragmentManager().getTopFragment().getView().findViewById(R.id.tv_download_item_Status);
        // With its record gone, the skin's button offers the download again.
        assertEquals("下载", again.getText().toString());
    }
}
