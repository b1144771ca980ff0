/*
 * Checks mine-area work started from the launcher and the mine tab. It covers the server's VIP
 * state reaching PrivilegeManager, signing out on the settings screen, and push starting only
 * after the privacy dialog is accepted. The signed-in tests point the app at a local AppServer and
 * store an account before starting, as MessageTest does. tearDown undoes the account and resets
 * PrivilegeManager, since both singletons outlive a test. Waits use this file's await, which idles
 * the main looper without moving its clock.
 */
package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.DebugConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.setting.ui.ActivityMySetting;
import com.torbedor.iReader.thirdplatform.push.MultiPushAgent;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MineFragment;
import com.umeng.message.PushAgent;
import com.vellelor.iReader.dj.zhdu.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import privilege.PrivilegeManager;
import server.AppServer;

/**
 * The mine area's jobs from the launcher: VIP from the server, signing out on the settings screen,
 * push after the privacy agreement.
 */
@RunWith(RobolectricTestRunner.class)
public class MineJobsTest {

    /**
     * Null unless signIn ran; the push test never starts a server.
     */
    private AppServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        Account.getInstance().logout();
        ReflectionHelpers.setField(Account.getInstance(), "prefs", null);
        // Reset because the sign-out test sets VIP directly and later tests read the same manager.
        PrivilegeManager.getInstance().reset();
    }

    private void signIn(String user) throws Exception {
        server = AppServer.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.dg.SP", Context.MODE_PRIVATE)
                .edit().putString("com.torbedor.iReader.custom_host", "127.0.0.1:" + server.getPort()).commit();
        DebugConfig.reload();
        ReflectionHelpers.setField(Account.getInstance(), "prefs", null);
        RuntimeEnvironment.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE).edit()
                .putString("user_name", user).putString("session_id", "s1").putBoolean("logged_in", true).commit();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep, so at least 5 seconds; idle here runs only tasks
        // already due, with no clock advance.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void theServersVipStateReachesPrivilegeManagerAtStartAndOnTheMineTab() throws Exception {
        signIn("vip1");
        // The expiry is in seconds: current millis over 1000 plus 86400, one day ahead.
        server.setMineAsset("vip1", 0, 0, System.currentTimeMillis() / 1000 + 86400);
        ActivityBookShelf main = StartTest.startToMainScreen();
        await(() -> PrivilegeManager.getInstance().isPrivilegeAvailable(true));

        // the membership ends on the server: the mine tab's answer turns VIP off
        server.setMineAsset("vip1", 0, 0, 0);
        // The server's expiry is now 0, so the request the mine tab makes must turn VIP off.
        MineTest.openMineTab(main);
        await(() -> !PrivilegeManager.getInstance().isPrivilegeAvailable(false));
    }

    @Test
    public void aSignedInUserSignsOutOnTheSettingsScreen() throws Exception {
        signIn("reader9");
        ActivityBookShelf main = StartTest.startToMainScreen();
        // VIP is set locally rather than by the server, so the later check shows that sign-out
        // itself clears it.
        PrivilegeManager.getInstance().updatePrivilegeFields(1, System.currentTimeMillis() / 1000 + 86400, "", "", "");
        MineFragment mine = MineTest.openMineTab(main);
        Util.resetLastClickTime();
        mine.getView().findViewById(R.id.me_list_item_setting).performClick();
        // The settings click is recorded by the shadow, and the test builds ActivityMySetting from
        // that intent itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityMySetting.class.getName(), intent.getComponent().getClassName());
        ActivityMySetting settings = Robolectric.buildActivity(ActivityMySetting.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView rows = settings.findViewById(android.R.id.list);
        // The list is measured and laid out by hand so its rows exist as children to search.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        View logout = StartTest.find(rows, "退出登录");
        // find may return a text inside a row; walking up to the list's direct child gives the row
        // view that getPositionForView and performItemClick expect.
        while (logout.getParent() != rows) {
            logout = (View) logout.getParent();
        }
        int position = rows.getPositionForView(logout);
        rows.performItemClick(logout, position, rows.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(settings.isFinishing());
        assertFalse(Account.getInstance().isLoggedIn());
        assertFalse(PrivilegeManager.getInstance().isPrivilegeAvailable(false));
        // The mine fragment opened before sign-out is read afterwards: its head must show the
        // login prompt again.
        String head = String.join("|", StartTest.texts(mine.getView().findViewById(R.id.me_head_view)));
        assertTrue(head, head.contains("点击登录"));
    }

    @Test
    public void pushStartsOnceThePrivacyAgreementIsGiven() throws Exception {
        // Clears the agent held by MultiPushAgent and PushAgent's static instance, so state from
        // an earlier test cannot make push look started.
        ReflectionHelpers.setField(MultiPushAgent.getInstance(), "agent", null);
        ReflectionHelpers.setStaticField(PushAgent.class, "instance", null);
        // With the agreement not given, launch shows the privacy dialog and push must wait for it.
        PrivacyDialogHelper.netWarnAgreed = false;
        StartTest.grantPermissions();
        WelcomeActivity welcome = StartTest.launch();
        shadowOf(Looper.getMainLooper()).idle();
        // No app key yet shows push did not start before the agreement.
        assertNull(MultiPushAgent.getInstance().getAppKey());

        StartTest.click(ShadowDialog.getLatestDialog(), R.string.user_agreement_positiveBtn1,
                R.string.user_agreement_positiveBtn2);
        // After the dialog the welcome screen starts the shelf; building the shelf from that
        // intent is what the wait below depends on.
        Intent shelf = StartTest.awaitStarted(welcome);
        Robolectric.buildActivity(ActivityBookShelf.class, shelf).setup();
        await(() -> MultiPushAgent.getInstance().getAppKey() != null);
        assertEquals("youmeng", MultiPushAgent.getInstance().getName());
        PushAgent push = PushAgent.getInstance(RuntimeEnvironment.getApplication());
        assertTrue((boolean) ReflectionHelpers.getField(push, "registered"));
        assertTrue((boolean) ReflectionHelpers.getField(push, "enabled"));
    }
}
