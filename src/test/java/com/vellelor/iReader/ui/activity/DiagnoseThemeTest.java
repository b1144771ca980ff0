package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.torbedor.iReader.app.DebugConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.activity.NetworkDiagnoseActivity;
import com.vellelor.iReader.dj.zhdu.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import server.AppServer;

/** The network diagnosis and the theme detail screens, opened through their page://main routes. */
@RunWith(RobolectricTestRunner.class)
public class DiagnoseThemeTest {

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
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    @Test
    public void networkDiagnosisChecksTheServer() throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        int addrHits = server.hits("/api/client/addr");
        PluginRely.startActivityOrFragment(main, "page://main/NetworkDiagnoseActivity", null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NetworkDiagnoseActivity.class.getName(), intent.getComponent().getClassName());
        NetworkDiagnoseActivity diagnose = Robolectric.buildActivity(NetworkDiagnoseActivity.class, intent).setup().get();
        TextView result = diagnose.findViewById(R.id.diagnose_tv_result);
        await(() -> !result.getText().toString().equals(diagnose.getString(R.string.diagnose_result_tip)));

        assertEquals(diagnose.getString(R.string.diagnose_result_normal), result.getText().toString());
        assertEquals(addrHits + 3, server.hits("/api/client/addr"));
        assertEquals(1, server.hits("/api/diagnose/cdn"));
        String dns = ((TextView) diagnose.findViewById(R.id.dignose_tv_checking_1)).getText().toString();
        assertTrue(dns, dns.contains("127.0.0.1"));
        String cdn = ((TextView) diagnose.findViewById(R.id.diagnose_tv_cdn_result)).getText().toString();
        assertTrue(cdn, cdn.endsWith(diagnose.getString(R.string.diagnose_normal)));
    }
}
