/*
 * Robolectric tests of the app shell outside the shelf cover several areas. For WelcomeActivity
 * they check the privacy dialog's links, push clicks and launches with a file. For
 * ActivityBookShelf they check back-to-exit, new intents, tab re-taps, red points, the community
 * tip and the hot-start ad page. Most tests start through StartTest. startMain follows the same
 * path but keeps the ActivityController, so a test can send new intents or drive the lifecycle
 * itself. lastEvent reads the newest BEvent record, and findWithText searches a view tree
 * depth-first for a TextView containing a piece of text.
 */
package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.app.AppState;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.MainTabItemView;
import com.vellelor.iReader.dj.zhdu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** The shell's other jobs: privacy links, push clicks, launches with data, main screen, hot-start ad. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    private static void idle(long ms) {
        // This advances the looper clock by ms in one step and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The start to the main screen, as StartTest's, keeping the controller; the splash, which has
     * finished itself by then, is ended as the system would.
     */
    private static ActivityController<ActivityBookShelf> startMain() throws InterruptedException {
        StartTest.grantPermissions();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup runs create, start and resume on the splash.
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup();
        idle(400);
        // The first launch shows the user agreement, and this presses its agree buttons.
        StartTest.click(ShadowDialog.getLatestDialog(), R.string.user_agreement_positiveBtn1, R.string.user_agreement_positiveBtn2);
        // The shelf is built from the very intent the splash started, so it gets the same extras
        // and data.
        Intent shelf = StartTest.awaitStarted(welcome.get());
        ActivityController<ActivityBookShelf> main = Robolectric.buildActivity(ActivityBookShelf.class, shelf).setup();
        idle(1500);
        assertTrue(welcome.get().isFinishing());
        // Robolectric does not destroy a finishing activity by itself, so the splash's lifecycle
        // is finished here.
        welcome.pause().stop().destroy();
        return main;
    }

    private static BEvent.Record lastEvent() {
        List<BEvent.Record> events = BEvent.getEvents();
        // This throws if no event has been recorded. Callers use it only after an action that
        // records one.
        return events.get(events.size() - 1);
    }

    /**
     * Returns the first match in depth-first order, or null if no TextView contains part.
     */
    private static TextView findWithText(View view, String part) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findWithText(((ViewGroup) view).getChildAt(i), part);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void privacyLinksOpenThePrivacyAndProtocolPages() {
        StartTest.grantPermissions();
        WelcomeActivity welcome = StartTest.launch();
        TextView bottom = findWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "《隐私政策》");
        Spanned text = (Spanned) bottom.getText();
        String[] links = {"隐私政策", "用户协议"};
        String[] pages = {URL.URL_PRIVACY_AGREEMENT, URL.URL_USE_PROTOCOL};
        for (int i = 0; i < links.length; i++) {
            int at = text.toString().indexOf(links[i]);
            // The span is taken at the link's first character, found with indexOf in the dialog's
            // bottom text.
            ClickableSpan[] spans = text.getSpans(at, at + 1, ClickableSpan.class);
            Util.resetLastClickTime();
            spans[0].onClick(bottom);
            // Each link starts an ACTION_VIEW intent whose data is its page's URL.
            Intent page = shadowOf(welcome).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(Uri.parse(pages[i]), page.getData());
        }
    }

    @Test
    public void pushClickWhileInFrontRecordsTheClickAndCloses() {
        // A process entry for this package with foreground importance makes the app look as if it
        // is in front.
        ActivityManager.RunningAppProcessInfo front = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), 1, null);
        front.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(front));

        Intent push = new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class)
                .putExtra("fromPush", true).putExtra("action", "3").putExtra("pushId", "42")
                .putExtra("pushType", "book").putExtra("pushTitle", "t").putExtra("pushContent", "c");
        // Only create runs, because the activity handles the push and finishes within onCreate.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, push).create().get();

        assertTrue(welcome.isFinishing());
        BEvent.Record click = lastEvent();
        assertEquals("push", click.type);
        assertEquals("click", click.params.get("action"));
        assertEquals("42", click.params.get("push_id"));
        assertEquals("book", click.params.get("push_type"));
        // Nothing is started, since the app is already in front.
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void launchWithATextFileOpensItFromTheShelf() throws Exception {
        StartTest.grantPermissions();
        // The privacy agreement is marked as accepted, so no dialog stands between the launch and
        // the shelf.
        SPHelper.getInstance().setBoolean("user_agree_privacy_dialog", true);
        File book = new File(RuntimeEnvironment.getApplication().getFilesDir(), "book.txt");
        try (FileOutputStream out = new FileOutputStream(book)) {
            out.write("第一章".getBytes(StandardCharsets.UTF_8));
        }
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(book), "text/plain");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, view).setup().get();
        idle(400);

        Intent shelf = StartTest.awaitStarted(welcome);
        assertEquals(ActivityBookShelf.class.getName(), shelf.getComponent().getClassName());
        // The splash passes the file's Uri on to the shelf as its data.
        assertEquals(Uri.fromFile(book), shelf.getData());
        ActivityBookShelf main = Robolectric.buildActivity(ActivityBookShelf.class, shelf).setup().get();
        // The shelf starts the TXT reader during setup with the file's path, without any tap.
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_BookBrowser_TXT.class.getName(), reader.getComponent().getClassName());
        assertEquals(book.getPath(), reader.getStringExtra("FilePath"));
    }

    @Test
    public void backTwiceWithinASecondExits() throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        main.onBackPressed();
        assertEquals(main.getString(R.string.app_exist), ShadowToast.getTextOfLatestToast());
        // 1100 ms passes the one-second window, so the next press only shows the toast again.
        idle(1100);
        main.onBackPressed();
        assertFalse("a second press after the second has passed only warns again", main.isFinishing());
        // A third press within the second after the previous one finishes the activity and records
        // an "exit" event.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals("exit", lastEvent().type);
    }

    @Test
    public void newIntentWithNavPositionPicksTheTab() throws Exception {
        ActivityController<ActivityBookShelf> controller = startMain();
        ActivityBookShelf main = controller.get();
        // The navPosition extra in a new intent selects tab 2 without a tap.
        controller.newIntent(new Intent(main, ActivityBookShelf.class).putExtra("navPosition", 2));
        idle(100);
        assertEquals(2, MainTabConfig.currentPosition);
        assertTrue(StartTest.tabs(main).getTab(2).isSelected());
    }

    @Test
    public void reTapOfTheCurrentTabReachesTheTab() throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        int current = MainTabConfig.currentPosition;
        // the main tab fragment's handler is the current tab's
        Handler tab = main.getCoverFragmentManager().getTopFragment().getHandler();
        Util.resetLastClickTime();
        StartTest.tabs(main).getTab(current).performClick();
        // The click posts message 910030 to the tab's handler at once. After idling it has been
        // handled, and the tab position is unchanged.
        assertTrue(tab.hasMessages(910030));
        idle(100);
        assertFalse(tab.hasMessages(910030));
        assertEquals(current, MainTabConfig.currentPosition);
    }

    @Test
    public void redPointsFollowTheMessagesAndTheFirstVisit() throws Exception {
        AppState.setState(5);
        // Three messages for the mine tab light its red point.
        MsgCenterManager.getInstance().setMineMsgNum(3);
        ActivityBookShelf main = StartTest.startToMainScreen();
        NightAnimateMainTabFrameLayout tabs = StartTest.tabs(main);
        MainTabItemView discover = (MainTabItemView) tabs.getTab(2);
        MainTabItemView mine = (MainTabItemView) tabs.getTab(3);
        assertTrue(mine.isRedPointShown());
        assertTrue(discover.isRedPointShown());

        Util.resetLastClickTime();
        discover.performClick();
        idle(200);
        assertFalse(discover.isRedPointShown());
        Util.resetLastClickTime();
        mine.performClick();
        idle(200);
        assertFalse(mine.isRedPointShown());
        // Opening the mine tab clears the stored message count as well as the point.
        assertFalse(MsgCenterManager.getInstance().hasMineMsgNum());
        Util.resetLastClickTime();
        tabs.getTab(0).performClick();
        idle(200);
        assertFalse("the discover point stays off once visited", discover.isRedPointShown());
        assertFalse(mine.isRedPointShown());
    }

    @Test
    public void communityTipShowsOverTheMineTabOnceTheMainScreenIsDrawn() throws Exception {
        // 120 community messages are shown capped as "99+".
        MsgCenterManager.getInstance().setMsgNumForType(120, "community");
        SPHelper.getInstance().setLong("msg_center_time_community", System.currentTimeMillis());
        ActivityBookShelf main = StartTest.startToMainScreen();
        // the first frame of the main screen
        View decor = main.getWindow().getDecorView();
        // Drawing the decor view once stands for the first frame, which the tip waits for.
        decor.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        idle(100);
        TextView count = findWithText(main.getWindow().getDecorView(), "99+");
        assertNotNull("no community tip", count);
        assertEquals(View.VISIBLE, ((View) count.getParent()).getVisibility());
        // After 5100 ms the tip's container is gone, so it stays up for about five seconds.
        idle(5100);
        assertEquals(View.GONE, ((View) count.getParent()).getVisibility());
    }

    @Test
    public void returnFromBackgroundOpensTheHotStartAdPageWhichClosesWithoutAnAd() throws Exception {
        ActivityController<ActivityBookShelf> controller = startMain();
        ActivityBookShelf main = controller.get();
        shadowOf(main).clearNextStartedActivities();

        // back within the minute since the splash: no ad
        ShowAdActivity.launchTime = System.currentTimeMillis();
        // A full pause, stop, restart and resume is treated as a return from the background.
        controller.pause().stop().restart().resume();
        assertNull(shadowOf(main).getNextStartedActivity());

        // back after more than a minute
        ShowAdActivity.launchTime = 0;
        // A launchTime of 0 puts the splash far more than a minute in the past.
        controller.pause().stop().restart().resume();
        Intent ad = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowAdActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals("SCREEN_TYPE_HOT", ad.getStringExtra("screen_type"));

        // the ad plugin has no ad: the page closes at once and frees the global-dialog flag
        ActivityController<ShowAdActivity> adPage = Robolectric.buildActivity(ShowAdActivity.class, ad).create();
        assertTrue(adPage.get().isFinishing());
        adPage.destroy();
        // Once the page is destroyed, the global-dialog flag is clear again.
        assertFalse(GlobalFieldRely.isShowingGlobalDialog);
    }
}
