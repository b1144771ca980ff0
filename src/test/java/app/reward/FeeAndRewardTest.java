/*
 * Runs the fee loader and the video-reward requester against a local AppServer. Each test points
 * the app's custom host at the server, sets up account and book data, sends a request and waits
 * for the callback on the main looper. The first test checks that a reward grants a chapter only
 * once and makes the book count as owned. The second checks that an unknown book is reported as a
 * failure. tearDown stops the server and resets the account between tests.
 */
package app.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.feeinfo.FeeInfo;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.DebugConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import server.AppServer;

/** A book's fee state and the chapter reward of a watched video, against the app's server. */
@RunWith(RobolectricTestRunner.class)
public class FeeAndRewardTest {

    private AppServer server;

    @After
    public void tearDown() {
        // Logging out and nulling Account's prefs field keep this test's account state from
        // reaching the next test.
        server.stop();
        Account.getInstance().logout();
        ReflectionHelpers.setField(Account.getInstance(), "prefs", null);
    }

    /**
     * Polls up to 500 times every 10 ms (about 5 s), idling the main looper so callbacks posted to
     * it run. The exact-count assert fails on a missing callback and on an extra one.
     */
    private static void await(List<?> results, int n) throws InterruptedException {
        for (int i = 0; i < 500 && results.size() < n; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(n, results.size());
    }

    @Test
    public void aWatchedVideoGivesTheChapterOnceAndTheBookThenCountsAsOwned() throws Exception {
        // Port 0 lets the server pick a free port, which is read back through getPort.
        server = AppServer.start(0);
        // The custom host is written to preferences, and DebugConfig.reload then points the app's
        // requests at the local server.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.dg.SP", Context.MODE_PRIVATE)
                .edit().putString("com.torbedor.iReader.custom_host", "127.0.0.1:" + server.getPort()).commit();
        DebugConfig.reload();
        // Clearing prefs before saveAccount keeps the saved guest account r1 apart from any
        // earlier state.
        ReflectionHelpers.setField(Account.getInstance(), "prefs", null);
        Account.getInstance().saveAccount("", "", null, "r1", "guest", "s1", "", "");
        // Book b1 is paid, not free, with fee unit 1. Account r1 exists on the server, and
        // chapters 3 and 4 have content, so either could be granted.
        server.setBookFee("b1", false, 1);
        server.addAccount("r1", "t1", "r1", "", "", "");
        server.setChapter("b1", 3, "第3章\n", 10);
        server.setChapter("b1", 4, "第4章\n", 10);

        final List<FeeInfo> fees = new ArrayList<>();
        FeeInfoLoader.FeeInfoCallback feeCallback = new FeeInfoLoader.FeeInfoCallback() {
            @Override
            public void onFeeInfo(FeeInfo fee) {
                fees.add(fee);
            }

            @Override
            public void onFailure() {
            }
        };
        new FeeInfoLoader().queryFeeInfo("b1", feeCallback);
        await(fees, 1);
        // Before any reward the book is neither owned (isAsset) nor free.
        assertFalse(fees.get(0).isAsset);
        assertFalse(fees.get(0).isFree);
        assertEquals(1, fees.get(0).feeUnit);

        final List<Object> rewards = new ArrayList<>();
        final List<Object> rewardFailures = new ArrayList<>();
        RewardRequester.RewardCallback rewardCallback = new RewardRequester.RewardCallback() {
            @Override
            public void onSuccess(Object data) {
                rewards.add(data);
            }

            @Override
            public void onFailure() {
                rewardFailures.add("failed");
            }
        };
        // The reward for video v1 asks for chapter 3 of b1. Success must make the server record r1
        // as owning chapter 3 and make the next fee query report isAsset true.
        new RewardRequester().requestWatchReward(RewardRequester.buildRewardParams("v1", "b1", 3, 0, 1), rewardCallback);
        await(rewards, 1);
        assertTrue(server.owns("r1", "b1", "3"));
        new FeeInfoLoader().queryFeeInfo("b1", feeCallback);
        await(fees, 2);
        assertTrue(fees.get(1).isAsset);

        // the same video does not pay twice: the server's message is shown, the failure is told
        new RewardRequester().requestWatchReward(RewardRequester.buildRewardParams("v1", "b1", 4, 0, 1), rewardCallback);
        // Waiting on the failure list means the test goes on only after onFailure; rewards stays
        // at 1 and chapter 4 is not granted.
        await(rewardFailures, 1);
        // The toast text is the server's message for a reward that was already claimed.
        assertEquals("奖励已领取", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rewards.size());
        assertFalse(server.owns("r1", "b1", "4"));
    }

    @Test
    public void aFeeQueryTheServerCannotAnswerIsToldAsAFailure() throws Exception {
        server = AppServer.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.dg.SP", Context.MODE_PRIVATE)
                .edit().putString("com.torbedor.iReader.custom_host", "127.0.0.1:" + server.getPort()).commit();
        DebugConfig.reload();
        final List<Object> failures = new ArrayList<>();
        // An unknown book id has no fee data on the server, so the loader must call onFailure;
        // await fails if it never does.
        new FeeInfoLoader().queryFeeInfo("unknown", new FeeInfoLoader.FeeInfoCallback() {
            @Override
            public void onFeeInfo(FeeInfo fee) {
            }

            @Override
            public void onFailure() {
                failures.add("failed");
            }
        });
        await(failures, 1);
    }
}
