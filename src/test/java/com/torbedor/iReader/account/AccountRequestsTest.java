/*
 * Drives the account requests (phone code, guest register, profile load and weixin unbind) against
 * a local AppServer on a free port. Each request's callback appends to a list, and await polls
 * that list. startServer writes the server's host into the debug shared preferences and reloads
 * DebugConfig before any request is built. stopServer logs the singleton Account out. Both methods
 * clear Account's prefs field, so an account saved through the singleton in one test doesn't carry
 * into the next.
 */
package com.torbedor.iReader.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.torbedor.iReader.app.DebugConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import server.AppServer;

/** The account requests of the login screens against the app's server. */
@RunWith(RobolectricTestRunner.class)
public class AccountRequestsTest {

    private AppServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port. getPort then gives the port actually bound, and
        // that is what goes into the custom host.
        server = AppServer.start(0);
        // commit writes synchronously, so the host is stored before DebugConfig.reload reads it;
        // the reload has to come after this write for requests to use the new host.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.dg.SP", Context.MODE_PRIVATE)
                .edit().putString("com.torbedor.iReader.custom_host", "127.0.0.1:" + server.getPort()).commit();
        DebugConfig.reload();
        // Nulls the singleton Account's prefs field before the test runs, the same way stopServer
        // does after it.
        ReflectionHelpers.setField(Account.getInstance(), "prefs", null);
    }

    @After
    public void stopServer() {
        server.stop();
        Account.getInstance().logout();
        ReflectionHelpers.setField(Account.getInstance(), "prefs", null);
    }

    /** Runs the main looper until {@code results} holds {@code n} entries (or about 5 s pass). */
    private static void await(List<?> results, int n) throws InterruptedException {
        // Runs up to 500 rounds of 10 ms, about 5 s in all. Each round sleeps so the request's
        // network work can progress, then idles the main looper so callbacks posted to it run.
        for (int i = 0; i < 500 && results.size() < n; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The assertion needs exactly n results, so a callback that fires twice fails here as well
        // as one that never fires.
        assertEquals(n, results.size());
    }

    @Test
    public void aPhoneCodeIsSentToAValidPhoneAndRefusedForAWrongNumber() throws Exception {
        // Each completion is stored as {ok, code, msg, sendType, interval}, so index 0 is ok,
        // index 1 the code and index 3 the send type.
        final List<Object[]> results = new ArrayList<>();
        PhoneCodeRequest request = new PhoneCodeRequest();
        request.setCallback(new PhoneCodeCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(boolean ok, int code, String msg, int sendType, int interval) {
                results.add(new Object[] {ok, code, msg, sendType, interval});
            }
        });
        request.requestPhoneCode("13800138000", PhoneCodeRequest.SEND_TYPE_VOICE, "1");
        await(results, 1);
        assertEquals(true, results.get(0)[0]);
        assertEquals(PhoneCodeRequest.SEND_TYPE_VOICE, results.get(0)[3]);
        // The server records exactly one code for the valid number.
        assertEquals(1, server.phoneCodes("13800138000").size());

        // The 5-digit number fails with code 40002, and the server records no code for it;
        // results.get(1) is this second completion.
        request.requestPhoneCode("12345", PhoneCodeRequest.SEND_TYPE_SMS, "1");
        await(results, 2);
        assertFalse((Boolean) results.get(1)[0]);
        assertEquals(40002, results.get(1)[1]);
        assertTrue(server.phoneCodes("12345").isEmpty());
    }

    @Test
    public void registerStoresAGuestAccountAndReportsAFailureAfterItsRetries() throws Exception {
        final List<String> results = new ArrayList<>();
        RegisterCallback callback = new RegisterCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(boolean ok, int code) {
                results.add(ok + " " + code);
            }
        };
        // Zeroes the static lastRequestTime before each register request, so a time left by an
        // earlier request in the same JVM has no bearing on this one.
        ReflectionHelpers.setStaticField(RegisterRequest.class, "lastRequestTime", 0L);
        RegisterRequest register = new RegisterRequest();
        register.setCallback(callback);
        register.requestRegister();
        await(results, 1);
        assertEquals("true 0", results.get(0));
        assertEquals("guest1", Account.getInstance().getUserName());
        assertTrue(Account.getInstance().isGuestAccount());
        // the stats SDK gets the user, not the user name as its channel
        assertFalse(bj.a_2.CALLS.contains("a guest1"));

        // With registering switched off on the server, the request fails with 50001 and the stored
        // guest1 account stays.
        server.setRegisterAvailable(false);
        ReflectionHelpers.setStaticField(RegisterRequest.class, "lastRequestTime", 0L);
        RegisterRequest failing = new RegisterRequest();
        failing.setCallback(callback);
        failing.requestRegister();
        await(results, 2);
        assertEquals("false 50001", results.get(1));
        // The hit count includes the successful first register, so subtracting 1 leaves only the
        // failing request's attempts: 4 in all.
        assertEquals(4, server.hits("/api/account/register") - 1);
        assertEquals("guest1", Account.getInstance().getUserName());
    }

    @Test
    public void aSignedInUserLoadsTheProfileAndUnbindsWeixinOnce() throws Exception {
        // The server's account k7/t7 has the nick Reader, a phone number, and the bindings wx7 and
        // qq7. saveAccount signs the singleton in with the same k7 and t7.
        server.addAccount("k7", "t7", "Reader", "13800138000", "wx7", "qq7");
        Account.getInstance().saveAccount("k7", "t7", null, "u7", "phone", "s7", "", "13800138000");
        final List<Bundle> profiles = new ArrayList<>();
        UserInfoLoader loader = new UserInfoLoader();
        loader.setCallback(new UserInfoCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(boolean ok, Bundle data) {
                profiles.add(data);
            }
        });
        // Loading the profile also updates the singleton's nick, which getFNick checks below.
        loader.requestK12UserInfo();
        await(profiles, 1);
        assertEquals("wx7", profiles.get(0).getString("bindWechat"));
        assertTrue(profiles.get(0).getString("avatar").endsWith("/avatar/k7.png"));
        assertEquals("Reader", Account.getInstance().getFNick());

        final List<String> unbinds = new ArrayList<>();
        UnbindOauthRequest.UnbindCallback unbindCallback = new UnbindOauthRequest.UnbindCallback() {
            @Override
            public void onUnbindResult(boolean isSuccess, String msg) {
                unbinds.add(isSuccess + " " + msg);
            }
        };
        UnbindOauthRequest unbind = new UnbindOauthRequest();
        unbind.setCallback(unbindCallback);
        // The first unbind clears only binding index 0 (wx7) and keeps qq7. The second finds
        // nothing bound and fails with the server's message.
        unbind.unbindOauth("weixin");
        await(unbinds, 1);
        assertEquals("true 解绑成功", unbinds.get(0));
        assertEquals("", server.bindings("k7")[0]);
        assertEquals("qq7", server.bindings("k7")[1]);
        unbind.unbindOauth("weixin");
        await(unbinds, 2);
        assertEquals("false 未绑定", unbinds.get(1));

        // a wrong token loads no profile
        Account.getInstance().saveAccount("k7", "old", null, "u7", "phone", "s7", "", "");
        // With the token old instead of t7, the result bundle carries errno 40101 rather than a
        // profile.
        loader.requestK12UserInfo();
        await(profiles, 2);
        assertEquals(40101, profiles.get(1).getInt("errno"));
    }
}
