package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torbedor.iReader.app.DebugConfig;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.ServerConfigHandler;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.fileDownload.UI.UIDownloadStatusTextView;
import com.torbedor.iReader.plugin.MineRely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.fragment.DgConfigFragment;
import com.torbedor.iReader.ui.fragment.DgViewFragment;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;
import com.vellelor.iReader.dj.zhdu.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipFile;

import server.AppServer;

/**
 * The debug screens (opened through their page://main/ routes), the update check and dialog with
 * its download button, and the plugin-loading page. Nothing in the app opens the plugin page yet,
 * so it is opened the way the app opens its pages: on the main screen's CoverFragmentManager.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DebugUpdateTest {

    private AppServer server;

    /**
     * The latest dialog is dismissed so that no test ends with it still open.
     */
    @After
    public void tearDown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void debugConfigSavesEnvironmentAndHostAndUrlFollows() throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        PluginRely.startActivityOrFragment(main, "page://main/DgConfigFragment", null);
        DgConfigFragment config = (DgConfigFragment) main.getCoverFragmentManager().getTopFragment();
        View page = config.getView();
        page.findViewById(R.id.more_config_tip).performClick();
        // switch_huidu selects url type 1, and the host typed next becomes the custom host.
        page.findViewById(R.id.switch_huidu).performClick();
        ((EditText) page.findViewById(R.id.custom_host_edit)).setText("127.0.0.1:8765");
        page.findViewById(R.id.dg_commit).performClick();

        SharedPreferences sp = main.getSharedPreferences("com.torbedor.iReader.dg.SP", Context.MODE_PRIVATE);
        assertEquals(1, sp.getInt("com.torbedor.iReader.UrlType", 0));
        assertEquals("127.0.0.1:8765", sp.getString("com.torbedor.iReader.custom_host", null));
        assertEquals(1, DebugConfig.urlType);
        assertEquals("http://127.0.0.1:8765", URL.URL_BASE_PHP);
        assertNotSame(config, main.getCoverFragmentManager().getTopFragment());

        // opened again, the screen shows what was saved; reset goes back to the default server
        DgConfigFragment again = new DgConfigFragment();
        // A new instance reads the saved values back into its fields.
        main.getCoverFragmentManager().startFragment(again);
        List<String> shown = StartTest.texts(again.getView());
        assertTrue(shown.toString(), shown.contains("灰度") && shown.contains("http://127.0.0.1:8765"));
        again.getView().findViewById(R.id.reset_commit).performClick();
        assertEquals(3, DebugConfig.urlType);
        assertEquals("https://service.example", URL.URL_BASE_PHP);
    }

    @Test
    public void debugViewShowsTheState() throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        PluginRely.startActivityOrFragment(main, "page://main/DgViewFragment", null);
        DgViewFragment view = (DgViewFragment) main.getCoverFragmentManager().getTopFragment();
        List<String> rows = StartTest.texts(view.getView().findViewById(R.id.dg_view_content_layout));
        // The first row puts the environment and the server on two lines, and the server shown is
        // whatever URL_BASE_PHP holds.
        assertTrue(rows.toString(), rows.contains("环境：正式\n服务器：" + URL.URL_BASE_PHP));
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("渠道：") && r.contains("内部版本号：")));
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("用户：")));
    }

    /** The server's message channel hands the shelf an update offer (task type 1). */
    private static Dialog offerUpdate(String offer) {
        // Calls the handler directly with type 1, empty ids and the offer JSON, then idles so that
        // the dialog it posts gets shown.
        new ServerConfigHandler().onTaskMessage(1, 0, "", "", offer);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no update dialog", dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void theUpdateCheckShowsTheServersOffer() throws Exception {
        server = AppServer.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.dg.SP", Context.MODE_PRIVATE)
                .edit().putString("com.torbedor.iReader.custom_host", "127.0.0.1:" + server.getPort()).commit();
        DebugConfig.reload();
        StartTest.startToMainScreen();
        // Queued only after the start, so the new dialog compared against before must come from
        // checkUpdate's request.
        server.addTaskMessage(1, 0, "{\"version\":\"7.5.0\",\"url\":\"\",\"description\":[\"新的书城\"],\"force\":0}");
        Dialog before = ShadowDialog.getLatestDialog();

        MineRely.checkUpdate();
        // Up to 200 rounds of 10 ms, about 2 s, until a dialog other than the one open before
        // appears.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotSame(before, dialog);
        assertTrue(dialog.isShowing());
        assertTrue(StartTest.texts(dialog.getWindow().getDecorView()).contains("新的书城"));
    }

    @Test
    public void updateOfferShowsItsRowsAndCloses() throws Exception {
        StartTest.startToMainScreen();
        Dialog dialog = offerUpdate("{\"version\":\"7.3.0\",\"url\":\"http://127.0.0.1:1/x.apk\","
                + "\"description\":[\"修复已知问题\",\"\",\"新增听书\"],\"force\":0}");
        View root = dialog.getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = StartTest.texts(root);
        assertTrue(texts.toString(), texts.contains("修复已知问题") && texts.contains("新增听书"));
        // The empty second description line is dropped rather than shown as an empty row.
        assertFalse(texts.toString(), texts.contains(""));
        // With force set to 0 the close button stays visible, and clicking it closes the dialog.
        assertEquals(View.VISIBLE, root.findViewById(R.id.dialog_public_top_bar_title_close).getVisibility());
        root.findViewById(R.id.dialog_public_top_bar_title_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void forcedUpdateHidesCloseAndDownloadsWithProgress() throws Exception {
        server = AppServer.start(0);
        StartTest.startToMainScreen();
        Dialog dialog = offerUpdate("{\"version\":\"7.3.0\",\"url\":\"http://127.0.0.1:" + server.getPort()
                + "/api/soft/apk?version=7.3.0\",\"description\":[\"必须更新\"],\"force\":1}");
        View root = dialog.getWindow().getDecorView();
        // With force set to 1 the subtitle is hidden. Once the download starts the close button is
        // hidden too, and the button stops taking clicks.
        assertEquals(View.GONE, root.findViewById(R.id.tv_sub_title).getVisibility());
        UIDownloadStatusTextView button = root.findViewById(R.id.soft_update_submit);
        button.performClick();
        assertEquals(View.GONE, root.findViewById(R.id.dialog_public_top_bar_title_close).getVisibility());
        assertFalse(button.isClickable());

        // the download ends in the system installer, opened on the downloaded package
        Intent install = null;
        // Up to 100 rounds of a 20 ms real sleep plus 100 ms of looper time, until the app starts
        // an activity: the installer's ACTION_VIEW for the package type.
        for (int i = 0; i < 100 && install == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("no installer", install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file is named update_ plus the offered version and sits under cache/apk in the
        // external files dir. Opening it as a zip shows that a real package was saved.
        File apk = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "cache/apk/update_7.3.0.apk");
        try (ZipFile zip = new ZipFile(apk)) {
            assertNotNull(zip.getEntry("assets/version.txt"));
        }
        assertTrue(button.getProgress() > 0);
        // The label shows the progress as a percentage; a progress of 37, for example, would read
        // 正在下载(37%).
        assertEquals("正在下载(" + button.getProgress() + "%)", button.getText().toString());
        // The forced dialog stays open even after the installer has been started.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void failedForcedDownloadOffersRetry() throws Exception {
        server = AppServer.start(0);
        StartTest.startToMainScreen();
        // This time the URL has no version parameter, and the download fails, as the retry text
        // below shows.
        Dialog dialog = offerUpdate("{\"version\":\"7.4.0\",\"url\":\"http://127.0.0.1:" + server.getPort()
                + "/api/soft/apk\",\"description\":[\"必须更新\"],\"force\":1}");
        View root = dialog.getWindow().getDecorView();
        UIDownloadStatusTextView button = root.findViewById(R.id.soft_update_submit);
        button.performClick();
        // Waits until the button takes clicks again, which marks the end of the download.
        for (int i = 0; i < 100 && !button.isClickable(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals("文件下载失败，点击重试", button.getText().toString());
        // A failure resets the progress to 0 and brings the close button back, even for a forced
        // update.
        assertEquals(0, button.getProgress());
        assertEquals(View.VISIBLE, root.findViewById(R.id.dialog_public_top_bar_title_close).getVisibility());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void downloadButtonFillsItsProgress() throws Exception {
        StartTest.startToMainScreen();
        Dialog dialog = offerUpdate("{\"version\":\"7.3.0\",\"url\":\"\",\"description\":[\"a\"],\"force\":1}");
        UIDownloadStatusTextView button = dialog.getWindow().getDecorView().findViewById(R.id.soft_update_submit);
        // At progress 40 on a 200 px wide button, 40% of 200 is 80 px. The pixel checks below
        // place the colour boundary between x = 75 and x = 85 on row y = 3, which fits that 80 px
        // mark.
        button.setProgress(40);
        // Measured and laid out at exactly 200 by 40 px, so the drawing has a known size.
        button.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        button.layout(0, 0, 200, 40);
        Bitmap bitmap = Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888);
        button.draw(new Canvas(bitmap));
        int done = RuntimeEnvironment.getApplication().getColor(R.color.color_B9433D);
        int rest = RuntimeEnvironment.getApplication().getColor(R.color.color_E8544D);
        assertEquals(done, bitmap.getPixel(10, 3));
        assertEquals(done, bitmap.getPixel(75, 3));
        assertEquals(rest, bitmap.getPixel(85, 3));
        assertEquals(rest, bitmap.getPixel(190, 3));
    }

    @Test
    public void pluginPageShowsProgressThenErrorAndRetries() throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        LoadPluginFragment page = LoadPluginFragment.newInstance("plugin://pluginwebdiff_demo/Page");
        // Started on the main screen's cover manager, like other pages. The spinner shows and the
        // error stays hidden until the load has run.
        main.getCoverFragmentManager().startFragment(page);
        TextView progress = page.getView().findViewById(R.id.progress);
        View error = page.getView().findViewById(R.id.error);
        View spinner = page.getView().findViewById(R.id.loading_progressBar);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(View.GONE, error.getVisibility());
        // no plugin package can be had in this build: the load ends on the error
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0%", progress.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, spinner.getVisibility());

        // a tap on the error loads again: the progress starts over and the load fails again
        page.setProgress("50%");
        // Setting 50% first means that the return to 0% shows the retry started over.
        error.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0%", progress.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());
    }
}
