/*
 * Tests signing in through WeChat and QQ, the guest account of a first start, and the
 * account-safety screen, all against a local AppServer. startServer points the app's host at the
 * server and resets Account's prefs field and the register throttle, and tearDown undoes the
 * injected WeChat API and signs out so no account state carries into the next test. WeChat is
 * faked with a dynamic proxy whose requests the test inspects before calling the app's entry
 * activity with an answer, and QQ answers are given through QQSignIn.answer with codes the server
 * issues. openAccountSafety prepares a signed-in account k7 and opens its screen.
 */
package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.QQSignIn;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.model.OauthLoginRequest;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.account.RegisterRequest;
import com.torbedor.iReader.app.DebugConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.setting.ui.AccountSafeFragment;
import com.torbedor.iReader.thirdAuthor.WXApiManager;
import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.dj.zhdu.R;
import com.vellelor.iReader.dj.zhdu.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.AppServer;

/** Signing in by WeChat, the guest account of the first start, and the account-safety screen, against the app's server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private AppServer server;

    @Before
    public void startServer() throws Exception {
        server = AppServer.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.dg.SP", Context.MODE_PRIVATE)
                .edit().putString("com.torbedor.iReader.custom_host", "127.0.0.1:" + server.getPort()).commit();
        DebugConfig.reload();
        // Cleared here and again in tearDown, so each test starts with the Account singleton's
        // prefs field null.
        ReflectionHelpers.setField(Account.getInstance(), "prefs", null);
        // registering waits two minutes after the last try, which may be an earlier test's start
        ReflectionHelpers.setStaticField(RegisterRequest.class, "lastRequestTime", 0L);
    }

    @After
    public void tearDown() {
        server.stop();
        // The static API slot would otherwise keep this test's proxy for later tests.
        ReflectionHelpers.setStaticField(WXApiManager.class, "api", null);
        Account.getInstance().logout();
        ReflectionHelpers.setField(Account.getInstance(), "prefs", null);
    }

    /** Runs the main looper until {@code done} holds (or about 5 s pass). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void weChatsAnswerSignsIn() throws Exception {
        // WeChat is installed: it keeps the requests the app sends it
        final List<BaseReq> sentToWeChat = new ArrayList<>();
        // Every sendReq is recorded; boolean methods answer true except handleIntent, which
        // answers false, and all others return null.
        IWXAPI weChat = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] {IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        sentToWeChat.add((BaseReq) args[0]);
                    }
                    return method.getReturnType() == boolean.class ? !method.getName().equals("handleIntent") : null;
                });
        ReflectionHelpers.setStaticField(WXApiManager.class, "api", weChat);

        LoginActivity login = MineTest.openLoginScreen();
        StartTest.find(login.getWindow().getDecorView(), "微信登录").performClick();
        // Exactly one request must reach the fake WeChat; its state is echoed in the answer below.
        assertEquals(1, sentToWeChat.size());

        // the user agrees in WeChat, which answers through the app's entry activity
        SendAuth.Resp answer = new SendAuth.Resp();
        answer.errCode = BaseResp.ErrCode.ERR_OK;
        // The server issues a code for open id o9; with the request's state copied over, the
        // answer matches what the app sent.
        answer.code = server.weixinCode("o9");
        answer.state = ((SendAuth.Req) sentToWeChat.get(0)).state;
        // The entry activity is built and handed the answer directly; the login screen then
        // finishes with RESULT_OK and the server's user for o9, wo9.
        Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().get().onResp(answer);
        await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(Account.getInstance().isLoggedIn());
        assertEquals("wo9", Account.getInstance().getUserName());
    }

    @Test
    public void theFirstStartMakesAGuestAccount() throws Exception {
        // Set before the start so the first start can find the campaign.
        server.setMineActivity("a1", "新人礼包", "/zyuc/act/a1");
        ActivityBookShelf main = StartTest.startToMainScreen();
        // The guest account is registered in the background, so the user name starts empty and is
        // polled until it is set.
        await(() -> !Account.getInstance().getUserName().isEmpty());
        assertEquals("guest1", Account.getInstance().getUserName());
        assertTrue(Account.getInstance().isGuestAccount());

        // the server's new campaign puts a red point on the mine tab
        await(mine.MineActivityManager::hasUnreadActivity);
        Util.resetLastClickTime();
        StartTest.tabs(main).getTab(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ReflectionHelpers.getField(StartTest.tabs(main).getTab(3), "redPointShown"));
    }

    @Test
    public void accountSafetyShowsTheBoundPhone() throws Exception {
        // The mask keeps the first three and last four digits of 13800138000, giving 138****8000,
        // and the bind button then offers a change.
        ActivityBookShelf main = openAccountSafety("wx7", "13800138000");
        assertTrue(main.getCoverFragmentManager().getTopFragment() instanceof AccountSafeFragment);

        View page = ((AccountSafeFragment) main.getCoverFragmentManager().getTopFragment()).getView();
        TextView phone = (TextView) page.findViewById(R.id.tv_phone_desc);
        await(() -> phone.getText().toString().equals("138****8000"));
        assertEquals("138****8000", phone.getText().toString());
        assertEquals("更换", ((TextView) page.findViewById(R.id.tv_phone_bind)).getText().toString());
        assertEquals("wx7", ((TextView) page.findViewById(R.id.tv_weixin_desc)).getText().toString());
        assertTrue(((SwitchCompat) page.findViewById(R.id.switch_weixin)).isChecked());
    }

    @Test
    public void qqsAnswerBindsQqOnTheAccountSafetyScreenAndThenSignsIn() throws Exception {
        // Empty strings mean neither WeChat nor a phone is bound.
        ActivityBookShelf main = openAccountSafety("", "");
        View page = main.getCoverFragmentManager().getTopFragment().getView();
        TextView phone = (TextView) page.findViewById(R.id.tv_phone_desc);
        await(() -> phone.getText().toString().equals("未绑定"));
        // no phone is bound: the phone's button binds one
        assertEquals("绑定", ((TextView) page.findViewById(R.id.tv_phone_bind)).getText().toString());
        // Turning the QQ switch on starts a QQ sign-in, which the answer below completes with the
        // server's code for q7.
        page.findViewById(R.id.switch_qq).performClick();

        // the user agrees in QQ
        assertTrue(QQSignIn.answer(server.qqCode("q7")));
        TextView qq = (TextView) page.findViewById(R.id.tv_qq_desc);
        await(() -> qq.getText().toString().equals("q7"));
        assertEquals("q7", qq.getText().toString());
        // The server now lists q7 at index 1 of k7's bindings, besides the name shown on screen.
        assertEquals("q7", server.bindings("k7")[1]);
        assertTrue(((SwitchCompat) page.findViewById(R.id.switch_qq)).isChecked());

        // signed out, QQ signs the bound account in again
        Account.getInstance().logout();
        // After sign-out, a QQ login with the same q7 code must find the bound account, so the
        // user name comes back as k7.
        new OauthLoginRequest(main).login("qq");
        assertTrue(QQSignIn.answer(server.qqCode("q7")));
        await(() -> Account.getInstance().isLoggedIn());
        assertEquals("k7", Account.getInstance().getUserName());
    }

    /** Signs in the server's account k7 (bound to WeChat {@code weixin} and phone {@code phone}, "" none) and opens its account safety screen. */
    private ActivityBookShelf openAccountSafety(String weixin, String phone) throws Exception {
        // The server account k7 with token t7 matches the account preferences written next, so the
        // app starts already signed in as k7.
        server.addAccount("k7", "t7", "Reader", phone, weixin, "");
        RuntimeEnvironment.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE).edit()
                .putString("user_name", "k7").putString("k12_user_name", "k7").putString("k12_token", "t7")
                .putBoolean("logged_in", true).commit();
        ActivityBookShelf main = StartTest.startToMainScreen();
        PluginRely.startActivityOrFragment(main, "page://main/AccountSafeFragment", null);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
