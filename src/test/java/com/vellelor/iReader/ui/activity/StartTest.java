/*
 * Robolectric tests that drive the app's start from the launcher intent through the splash, the
 * privacy dialog and the permission request to the main screen's tabs, and that also cover the
 * initial tab choice and the package-install receiver. Shared static helpers launch
 * WelcomeActivity, grant the required permissions, walk a view tree for texts, a labelled button
 * or the tab bar, and poll the main looper for the next started activity; StoreTest reuses them.
 * startToMainScreen chains these helpers: it clears process-wide static state, launches, agrees to
 * the privacy dialog, waits for the ActivityBookShelf intent and then builds that activity itself,
 * because Robolectric only records intents for started activities and does not launch them.
 */
package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppState;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.MainTabItemView;
import com.vellelor.iReader.dj.zhdu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import ideastore.IdeaStore;
import permission.PermissionHelper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The launcher's start of the app: WelcomeActivity with the launcher intent. */
    static WelcomeActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start, resume and the first layout on the paused main looper before
        // the clock is advanced below.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        // Advances the main looper's clock by 400 ms so that tasks posted with delays up to that
        // run, including showing the privacy dialog that callers read next with
        // ShadowDialog.getLatestDialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return welcome;
    }

    static void grantPermissions() {
        // Grants the permissions through the application shadow, so runtime checks pass and the
        // start does not stop at a permission request; deniedPermissionsTakeTheDenialPath
        // deliberately skips this call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionHelper.REQUIRED_PERMISSIONS);
    }

    /**
     * Collects the text of every TextView under a view, depth-first in pre-order, for assertions
     * and for click's failure message; button labels are included because a Button is a TextView.
     */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /**
     * Clicks the dialog button whose label is the string resource text and falls back to
     * otherText, because the dialog may use either label; if neither matches, the assertion
     * message lists every text found.
     */
    static void click(Dialog dialog, int text, int otherText) {
        View root = dialog.getWindow().getDecorView();
        View button = find(root, RuntimeEnvironment.getApplication().getString(text));
        if (button == null) {
            button = find(root, RuntimeEnvironment.getApplication().getString(otherText));
        }
        assertNotNull("no button " + texts(root), button);
        button.performClick();
        // Runs the work the click posted, such as dismissing the dialog and continuing the start,
        // before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first TextView in pre-order whose text equals the given text exactly, or null; a
     * label with extra spaces would not match.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the activity starts another one; returns that intent. */
    static Intent awaitStarted(Activity activity) throws InterruptedException {
        // Polls at most 500 times: each round sleeps 10 ms of real time so background threads can
        // post, then runs 50 ms of simulated time, which gives about 5 s real and 25 s simulated
        // before returning null. peekNextStartedActivity leaves the intent queued, so a later
        // getNextStartedActivity still sees it.
        for (int i = 0; i < 500; i++) {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return null;
    }

    /** Agrees to the privacy dialog and follows the start to the main screen. */
    static ActivityBookShelf startToMainScreen() throws InterruptedException {
        // the app's quick-click guard is static: a click of an earlier test in this process, made at
        // the same simulated time, would drop this test's first one
        Util.resetLastClickTime();
        // so is the page-idea store, opened on an earlier test's files
        ReflectionHelpers.setStaticField(IdeaStore.class, "instance", null);
        grantPermissions();
        // screens an earlier main screen of this test started are not this start's
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        WelcomeActivity welcome = launch();
        click(ShadowDialog.getLatestDialog(), R.string.user_agreement_positiveBtn1, R.string.user_agreement_positiveBtn2);
        Intent shelf = awaitStarted(welcome);
        assertNotNull("the start did not open the main screen", shelf);
        // The started intent is only recorded, so the main screen is built here from that same
        // intent and keeps its extras.
        assertEquals(ActivityBookShelf.class.getName(), shelf.getComponent().getClassName());
        ActivityBookShelf main = Robolectric.buildActivity(ActivityBookShelf.class, shelf).setup().get();
        // 1.5 s of simulated time lets the main screen's posted setup finish before tests inspect
        // its tabs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return main;
    }

    /**
     * Finds the bottom tab bar by its type anywhere under the decor view.
     */
    static NightAnimateMainTabFrameLayout tabs(Activity main) {
        return findTabs(main.getWindow().getDecorView());
    }

    private static NightAnimateMainTabFrameLayout findTabs(View view) {
        if (view instanceof NightAnimateMainTabFrameLayout) {
            return (NightAnimateMainTabFrameLayout) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                NightAnimateMainTabFrameLayout found = findTabs(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Reads each tab's private bottomText field by reflection in tab index order, so the expected
     * list is compared in tab order.
     */
    static List<String> tabNames(NightAnimateMainTabFrameLayout tabs) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names.add((String) ReflectionHelpers.getField(tabs.getTab(i), "bottomText"));
        }
        return names;
    }

    /**
     * The full first start: the splash shows the app name and one reading_slogan string, the
     * dialog shows the policy link text, agreeing persists the flag, and the main screen ends with
     * the four tab labels in order.
     */
    @Test
    public void launchShowsSplashThenPrivacyAndReachesTheMainTabs() throws Exception {
        grantPermissions();
        WelcomeActivity welcome = launch();
        List<String> splash = texts(welcome.getWindow().getDecorView());
        assertTrue(splash.toString(), splash.contains(welcome.getString(R.string.app_name)));
        List<String> slogans = Arrays.asList(welcome.getResources().getStringArray(R.array.reading_slogan));
        // Any one slogan passes, since the test does not fix which entry of the array the splash
        // shows.
        assertTrue(splash.toString(), splash.stream().anyMatch(slogans::contains));

        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        assertTrue(texts(privacy.getWindow().getDecorView()).stream().anyMatch(t -> t.contains("《隐私政策》")));
        click(privacy, R.string.user_agreement_positiveBtn1, R.string.user_agreement_positiveBtn2);
        // Agreement is persisted in SPHelper under user_agree_privacy_dialog; the denial test sets
        // that key directly to skip the dialog.
        assertTrue(SPHelper.getInstance().getBoolean("user_agree_privacy_dialog", false));

        Intent shelf = awaitStarted(welcome);
        assertEquals(ActivityBookShelf.class.getName(), shelf.getComponent().getClassName());
        ActivityBookShelf main = Robolectric.buildActivity(ActivityBookShelf.class, shelf).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        NightAnimateMainTabFrameLayout tabs = tabs(main);
        assertEquals(Arrays.asList("书架", "书城", "发现", "我的"), tabNames(tabs));
    }

    @Test
    public void laterStoresTheDelayAndGoesOn() throws Exception {
        grantPermissions();
        WelcomeActivity welcome = launch();
        // The negative button leaves agreement false but records the delay, and the start must
        // still move on to another activity.
        click(ShadowDialog.getLatestDialog(), R.string.user_agreement_NegativeBtn1, R.string.user_agreement_NegativeBtn2);
        assertFalse(SPHelper.getInstance().getBoolean("user_agree_privacy_dialog", false));
        assertTrue(SPHelper.getInstance().getBoolean("user_delay_agree_privacy_dialog", false));
        assertNotNull(awaitStarted(welcome));
    }

    @Test
    public void deniedPermissionsTakeTheDenialPath() throws Exception {
        // With agreement already stored the privacy dialog is skipped, and since no permissions
        // were granted the app requests them.
        SPHelper.getInstance().setBoolean("user_agree_privacy_dialog", true);
        WelcomeActivity welcome = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // the app asked for its permissions; the user refuses them
        String[] asked = PermissionHelper.REQUIRED_PERMISSIONS;
        int[] refused = new int[asked.length];
        // -1 is PackageManager.PERMISSION_DENIED, so every requested permission is reported as
        // refused.
        Arrays.fill(refused, -1);
        // The result is handed straight to the fragment PermissionHelper registers under its class
        // name as tag, in place of the framework's callback.
        welcome.getFragmentManager().findFragmentByTag("permission.PermissionHelper")
                .onRequestPermissionsResult(0, asked, refused);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog denial = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(denial.isShowing());
        assertTrue(texts(denial.getWindow().getDecorView()).stream().anyMatch(t -> t.contains("缺少以下权限")));
        // the permission request went to the system; nothing else starts, the main screen stays shut
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(welcome).getNextStartedActivity().getAction());
        // Even after 2 s more of simulated time nothing further is started, so the denial dialog
        // does not run on into the main screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void tabTapsSwitchTabsAndRecordTheClick() throws Exception {
        ActivityBookShelf main = startToMainScreen();
        NightAnimateMainTabFrameLayout tabs = tabs(main);
        // Picks whichever of tabs 0 and 1 is not current so the tap always switches tabs: if the
        // shelf opened on 1, tab 0 is tapped, otherwise tab 1.
        int target = MainTabConfig.currentPosition == 1 ? 0 : 1;
        // The guard is reset again because the start's own dialog click happened at the same
        // simulated time as this tap.
        Util.resetLastClickTime();
        tabs.getTab(target).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(target, MainTabConfig.currentPosition);
        assertTrue(((MainTabItemView) tabs.getTab(target)).isSelected());
        // 1 - target is the other one of the two tabs: 0 when target is 1, and 1 when target is 0.
        assertFalse(((MainTabItemView) tabs.getTab(1 - target)).isSelected());
        // The tab click must be the newest recorded BEvent, with page_type tab_bar and the tapped
        // index as cli_res_id.
        BEvent.Record click = BEvent.getEvents().get(BEvent.getEvents().size() - 1);
        assertEquals("tab_bar", click.params.get("page_type"));
        assertEquals(String.valueOf(target), click.params.get("cli_res_id"));
    }

    @Test
    public void initialTabReturnsToTheStoreLeftLastOnlineAndIsTheShelfOffline() throws Exception {
        // a returning user (guide done) who left the app on the store
        GuideHelper.saveGuideVersion(Device.APP_UPDATE_VERSION);
        AppState.setState(5);
        ActivityBookShelf online = startToMainScreen();
        // With the guide version saved and that state set, an online start opens on tab 1.
        assertEquals(1, MainTabConfig.currentPosition);
        online.finish();

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the same intent rebuilt into a new main screen must open on tab
        // 0 instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildActivity(ActivityBookShelf.class, online.getIntent()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(0, MainTabConfig.currentPosition);
    }

    /** The start registers the APK receiver: an app installed afterwards is recorded and announced. */
    @Test
    public void anAppInstalledAfterTheStartIsRecordedAndAnnounced() throws Exception {
        // the receivers are registered once a process; this test's application is a new one
        ReflectionHelpers.setStaticField(APP.class, "receiversRegistered", false);
        startToMainScreen();
        Context app = RuntimeEnvironment.getApplication();
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.reader"));
        BooleanSupplier recorded = () -> BEvent.getEvents().stream()
                .anyMatch(e -> e.name.equals("apk_installed") && "com.example.reader".equals(e.params.get("value")));
        // the init registers it on its thread after the main screen was asked for
        for (int i = 0; i < 300 && !recorded.getAsBoolean(); i++) {
            Thread.sleep(10);
            // The broadcast is resent every round because the receiver is registered on another
            // thread at an unknown moment, and a broadcast sent before that is lost; the loop
            // allows up to 300 rounds of 10 ms.
            app.sendBroadcast(added);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(recorded.getAsBoolean());
        // Besides the event, the receiver re-broadcasts the install under the Install action with
        // the package name; findFirst().get() throws if no such broadcast was sent.
        Intent announced = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.torbedor.iReader.download.Install".equals(i.getAction())).findFirst().get();
        assertEquals("com.example.reader", announced.getStringExtra("packageName"));
    }
}
