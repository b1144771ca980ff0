/*
 * Tests the mine tab logged out and signed in, and the login screen it opens. That covers
 * phone-code login and the forgotten-password flow, all against a local AppServer holding account
 * data and phone codes. openMineTab and openLoginScreen are static so other tests reuse them, and
 * shownPage brings a ViewPager to rest by drawing frames. Screen texts from StartTest.texts are
 * joined by text into one string, so assertions can match neighbouring texts. Waits are inline
 * loops of a 10 ms sleep and a looper idle, up to 500 rounds, each followed by an assertion of the
 * same condition.
 */
package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.account.Login.ui.LoginViewPcode;
import com.torbedor.iReader.app.DebugConfig;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MineFragment;
import com.torbedor.iReader.ui.view.mine.AccountLineView;
import com.torbedor.iReader.ui.view.mine.MineHeadView;
import com.vellelor.iReader.dj.zhdu.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import server.AppServer;

/** The mine tab (MainTabConfig tab 3): the logged-out page with its login tap, and a user's balance from the server. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {

    /**
     * Null in the logged-out test, which needs no server; tearDown skips stopping it then.
     */
    private AppServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        // the account singleton outlives the test: drop this test's account and stored prefs
        Account.getInstance().logout();
        ReflectionHelpers.setField(Account.getInstance(), "prefs", null);
        // Reset because signed-in tests leave VIP state on the shared manager.
        privilege.PrivilegeManager.getInstance().reset();
    }

    /**
     * Shared with MineJobsTest.
     */
    static MineFragment openMineTab(ActivityBookShelf main) {
        Util.resetLastClickTime();
        StartTest.tabs(main).getTab(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Fails here if the click did not land on tab 3, before the slot lookup can hand back
        // another tab's fragment.
        assertEquals(3, MainTabConfig.currentPosition);
        Object tabFragment = ReflectionHelpers.getField(main, "mainTabFragment");
        Object[] slots = ReflectionHelpers.getField(tabFragment, "fragmentSlots");
        // fragmentSlots is indexed like the tabs, so slot 3 holds the mine fragment.
        return ReflectionHelpers.getField(slots[3], "fragment");
    }

    /** Starts the app and opens the login screen from the mine tab's head. */
    static LoginActivity openLoginScreen() throws InterruptedException {
        ActivityBookShelf main = StartTest.startToMainScreen();
        MineFragment mine = openMineTab(main);
        ((ViewGroup) mine.getView().findViewById(R.id.me_head_view)).getChildAt(0).performClick();
        // The head's first child opens the login screen for a result; the test builds
        // LoginActivity from the recorded intent itself.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** Lets the pager settle, drawing frames as the screen does, and answers the page in view. */
    static View shownPage(View root, ViewPager pager) {
        // The canvas is sized from root, so root must already be laid out, as it is for an
        // activity built with setup.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 rounds of 16 ms advance the clock by 960 ms with a draw after each, giving a page
        // scroll frames to run to its end.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page in view is the child whose left edge equals the pager's scroll offset; null
            // when none lines up, as mid-scroll.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View view) {
        // Every text is followed by '|', so texts "a" and "b" give "a|b|"; checks such as
        // "reader7|VIP|" rely on the bar after each.
        StringBuilder sb = new StringBuilder();
        for (String s : StartTest.texts(view)) {
            sb.append(s).append('|');
        }
        return sb.toString();
    }

    @Test
    public void loggedOutMinePageAsksForLoginAndATapOpensTheLoginScreen() throws Exception {
        // With the prefs field dropped and no account stored, the app starts logged out.
        ReflectionHelpers.setField(Account.getInstance(), "prefs", null);
        ActivityBookShelf main = StartTest.startToMainScreen();
        MineFragment mine = openMineTab(main);
        MineHeadView head = (MineHeadView) mine.getView().findViewById(R.id.me_head_view);
        assertTrue(text(head), text(head).contains("点击登录"));
        // Logged out, the vouchers row shows the mine_desc_vouchers text; the signed-in test
        // expects it empty instead.
        assertEquals(main.getString(R.string.mine_desc_vouchers),
                ReflectionHelpers.getField(mine.getView().findViewById(R.id.me_list_item_vouchers), "rightText"));

        ((ViewGroup) head).getChildAt(0).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(28672, login.requestCode);
    }

    @Test
    public void aSignedInUserSeesTheirBalanceAndVipFromTheServer() throws Exception {
        server = AppServer.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.dg.SP", Context.MODE_PRIVATE)
                .edit().putString("com.torbedor.iReader.custom_host", "127.0.0.1:" + server.getPort()).commit();
        DebugConfig.reload();
        // 120 and 5 come back as the two numbers in the account row's text; the expiry, one day
        // ahead in seconds, makes the user a VIP.
        server.setMineAsset("reader7", 120, 5, System.currentTimeMillis() / 1000 + 86400);
        ReflectionHelpers.setField(Account.getInstance(), "prefs", null);
        RuntimeEnvironment.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE).edit()
                .putString("user_name", "reader7").putString("session_id", "s1").putBoolean("logged_in", true).commit();

        ActivityBookShelf main = StartTest.startToMainScreen();
        MineFragment mine = openMineTab(main);
        AccountLineView account = (AccountLineView) mine.getView().findViewById(R.id.me_list_item_account);
        // Waits for the server's numbers to show, then asserts them together with the next text to
        // check their order.
        for (int i = 0; i < 500 && !text(account).contains("120阅饼/5代金券"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(text(account), text(account).contains("120阅饼/5代金券|充值"));
        MineHeadView head = (MineHeadView) mine.getView().findViewById(R.id.me_head_view);
        assertTrue(text(head), text(head).contains("reader7|VIP|"));
        String vipDesc = ReflectionHelpers.getField(mine.getView().findViewById(R.id.me_list_item_vip), "rightText");
        // With an expiry on the server, the VIP row's right text ends in 到期.
        assertTrue(vipDesc, vipDesc.endsWith("到期"));
        assertEquals("", ReflectionHelpers.getField(mine.getView().findViewById(R.id.me_list_item_vouchers), "rightText"));
    }

    @Test
    public void theLoginScreenLogsInWithAPhoneCodeFromTheServer() throws Exception {
        server = AppServer.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.dg.SP", Context.MODE_PRIVATE)
                .edit().putString("com.torbedor.iReader.custom_host", "127.0.0.1:" + server.getPort()).commit();
        DebugConfig.reload();
        // No account is stored here, so the login screen opens for a logged-out user.
        ReflectionHelpers.setField(Account.getInstance(), "prefs", null);
        LoginActivity login = openLoginScreen();
        View root = login.getWindow().getDecorView();

        StartTest.find(root, "手机号登录").performClick();
        // The phone page is picked by pager position once it settles; the cast throws if another
        // page is in view.
        LoginViewPcode form = (LoginViewPcode) shownPage(root, (ViewPager) login.findViewById(R.id.login_content));
        // an empty phone asks for no code
        StartTest.find(form, "获取验证码").performClick();
        // The toast shows the request was refused before anything went to the server.
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        form.setPhoneNum("13800138000");
        StartTest.find(form, "获取验证码").performClick();
        // Waits for both the server to store a code and the form to show its 60s countdown.
        for (int i = 0; i < 500 && (server.phoneCodes("13800138000").isEmpty() || !text(form).contains("60s")); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(text(form), text(form).contains("60s"));

        // a wrong code is told on the form and signs nobody in
        form.setSMSCode("wrong");
        StartTest.find(form, "登录").performClick();
        // The error view exists beforehand and only its visibility changes, so it is found once
        // and then polled.
        View codeFail = StartTest.find(form, "验证码错误，请重新输入");
        for (int i = 0; i < 500 && codeFail.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, codeFail.getVisibility());
        assertFalse(Account.getInstance().isLoggedIn());

        // The first code the server stored for this number is the one that signs in.
        form.setSMSCode(server.phoneCodes("13800138000").get(0));
        StartTest.find(form, "登录").performClick();
        for (int i = 0; i < 500 && !login.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Example: phone 13800138000 signs in as user name p13800138000, checked below.
        assertEquals(LauncherByType.Person, shadowOf(login).getResultIntent().getSerializableExtra("LauncherBy"));
        assertTrue(Account.getInstance().isLoggedIn());
        assertEquals("p13800138000", Account.getInstance().getUserName());
    }

    @Test
    public void aForgottenPasswordIsSetAfterThePhoneCodeIsChecked() throws Exception {
        server = AppServer.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.dg.SP", Context.MODE_PRIVATE)
                .edit().putString("com.torbedor.iReader.custom_host", "127.0.0.1:" + server.getPort()).commit();
        DebugConfig.reload();
        LoginActivity login = openLoginScreen();
        // Kept to check by identity, at the end, that the login fragment is back on top.
        Object loginFragment = login.getCoverFragmentManager().getTopFragment();
        View root = login.getWindow().getDecorView();
        StartTest.find(root, "手机号登录").performClick();
        StartTest.find(shownPage(root, (ViewPager) login.findViewById(R.id.login_content)), "忘记密码").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Object forget = login.getCoverFragmentManager().getTopFragment();
        assertTrue(forget instanceof com.torbedor.iReader.ui.fragment.LoginForgetpwdFragment);

        // The forget page's form is its loginView field, read by reflection.
        LoginViewPcode form = ReflectionHelpers.getField(forget, "loginView");
        form.setPhoneNum("13900139000");
        StartTest.find(form, "获取验证码").performClick();
        for (int i = 0; i < 500 && server.phoneCodes("13900139000").isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the code is typed, which enables the submit button
        ReflectionHelpers.<android.widget.EditText>getField(form, "code").setText(server.phoneCodes("13900139000").get(0));
        View submit = StartTest.find(form, "提交");
        assertTrue(submit.isEnabled());
        submit.performClick();
        // Ends once the forget page leaves the top of the cover stack.
        for (int i = 0; i < 500 && login.getCoverFragmentManager().getTopFragment() == forget; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Object setPwd = login.getCoverFragmentManager().getTopFragment();
        assertTrue(setPwd instanceof com.torbedor.iReader.ui.fragment.LoginSetpwdFragment);

        // The password box is the first child of the setpwd group.
        View page = ((com.torbedor.iReader.ui.fragment.base.BaseFragment) setPwd).getView();
        ((android.widget.EditText) ((ViewGroup) page.findViewById(R.id.setpwd)).getChildAt(0)).setText("secret12");
        StartTest.find(page, "提交").performClick();
        // Waits until the login fragment is on top again, which means both password screens have
        // closed.
        for (int i = 0; i < 500 && login.getCoverFragmentManager().getTopFragment() != loginFragment; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The server must now hold the typed password for that phone number.
        assertEquals("secret12", server.password("13900139000"));
        // both screens are closed: the login screen is on top again
        assertTrue(login.getCoverFragmentManager().getTopFragment() == loginFragment);
    }
}
