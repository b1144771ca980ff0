/*
 * Feeds open SDK requests and responses straight into WXEntryActivity and WXPayEntryActivity. Each
 * case checks what the delivery leaves behind: the activity it starts, a renamed file, broadcasts,
 * toasts or Share's status. Every delivery gets a fresh activity from open, and each handled
 * delivery is expected to finish its activity. Where a response posts work, the main looper is
 * idled before its broadcast or toast is read. The refresh test counts the SDK's log lines.
 */
package com.vellelor.iReader.dj.zhdu.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.thirdAuthor.WXAuthHandler;
import com.vellelor.iReader.dj.zhdu.R;
import com.vellelor.iReader.ui.activity.WelcomeActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/** WeChat's deliveries to the app's wxapi entry points, as the open SDK hands them over. */
@RunWith(RobolectricTestRunner.class)
public class WeChatEntryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static <T extends Activity> T open(Class<T> type) {
        // Builds the activity with an empty Intent and runs it up to resumed and visible, so onReq
        // and onResp reach a live activity.
        return Robolectric.buildActivity(type, new Intent()).setup().get();
    }

    private static ShowMessageFromWX.Req fileMessage(String filePath, String extInfo) {
        WXAppExtendObject file = new WXAppExtendObject();
        // The file's current path goes in filePath and the name it should get goes in extInfo.
        file.filePath = filePath;
        file.extInfo = extInfo;
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.message = new WXMediaMessage(file);
        return req;
    }

    private static Intent started(Activity activity) {
        // Pops the next started intent, which is null when the activity started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void requestFromWeChatOpensTheAppOrTheSharedFile() throws Exception {
        WXEntryActivity entry = open(WXEntryActivity.class);
        entry.onReq(new GetMessageFromWX.Req());
        assertEquals(WelcomeActivity.class.getName(), started(entry).getComponent().getClassName());
        assertTrue(entry.isFinishing());

        File received = tmp.newFile("wx_received.tmp");
        entry = open(WXEntryActivity.class);
        // With extInfo 12345.epub, the received file is renamed to that name in its own folder.
        // The welcome intent then carries the renamed file's Uri as its data.
        entry.onReq(fileMessage(received.getPath(), "12345.epub"));
        File renamed = new File(received.getParentFile(), "12345.epub");
        assertFalse(received.exists());
        assertTrue(renamed.exists());
        Intent welcome = started(entry);
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertEquals(Uri.fromFile(renamed), welcome.getData());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void fileRequestsThatCannotBeOpenedOnlyOpenTheApp() throws Exception {
        // an id that climbs out of the received file's folder: the file is neither moved nor opened
        File received = new File(tmp.newFolder("inbox"), "wx_received.tmp");
        assertTrue(received.createNewFile());
        WXEntryActivity entry = open(WXEntryActivity.class);
        // Resolved against inbox, ../escaped.epub would land in the temporary root, which is where
        // the check below looks for it.
        entry.onReq(fileMessage(received.getPath(), "../escaped.epub"));
        assertTrue(received.exists());
        assertFalse(new File(tmp.getRoot(), "escaped.epub").exists());
        Intent welcome = started(entry);
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertNull(welcome.getData());

        // a message that is not a file: nothing is started, the entry still closes
        ShowMessageFromWX.Req text = new ShowMessageFromWX.Req();
        text.message = new WXMediaMessage(new WXTextObject("hello"));
        entry = open(WXEntryActivity.class);
        entry.onReq(text);
        // The text message starts nothing, unlike the rejected file, which still opens the app
        // without data.
        assertNull(started(entry));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void responseFromWeChatGoesToLoginOrEndsTheShare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.errCode = BaseResp.ErrCode.ERR_OK;
        auth.code = "auth-code-1";
        auth.state = "login-7";
        WXEntryActivity entry = open(WXEntryActivity.class);
        // A successful auth is passed on as an ACTION_AUTH_RESULT broadcast limited to the app's
        // own package. It carries the code and state as extras, and no toast shows.
        entry.onResp(auth);
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent result = sent.get(sent.size() - 1);
        assertEquals(WXAuthHandler.ACTION_AUTH_RESULT, result.getAction());
        assertEquals(app.getPackageName(), result.getPackage());
        assertEquals("auth-code-1", result.getStringExtra(WXAuthHandler.EXTRA_CODE));
        assertEquals("login-7", result.getStringExtra(WXAuthHandler.EXTRA_STATE));
        assertNull(ShadowToast.getLatestToast());
        assertTrue(entry.isFinishing());

        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        share.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        entry = open(WXEntryActivity.class);
        // A cancelled share shows the user_cancel toast and leaves the error code in Share's
        // private sharedStatus, which is read back by reflection.
        entry.onResp(share);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.user_cancel), ShadowToast.getTextOfLatestToast());
        assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL,
                (int) ReflectionHelpers.getField(Share.getInstance(), "sharedStatus"));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void payResultBecomesTheAppsPayBroadcast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PayResp paid = new PayResp();
        paid.errCode = BaseResp.ErrCode.ERR_OK;
        WXPayEntryActivity pay = open(WXPayEntryActivity.class);
        // A paid result sends the OK action, and this check reads the broadcast without idling the
        // looper first.
        pay.onResp(paid);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_OK", sent.get(sent.size() - 1).getAction());
        assertTrue(pay.isFinishing());

        // Each pair holds an SDK error code and the code the fail broadcast's JSON must carry. A
        // user cancel gives -9000 with pay_cancel; a communication error gives -8000 with
        // pay_fail.
        int[][] failures = {{BaseResp.ErrCode.ERR_USER_CANCEL, -9000}, {BaseResp.ErrCode.ERR_COMM, -8000}};
        for (int[] failure : failures) {
            PayResp failed = new PayResp();
            failed.errCode = failure[0];
            pay = open(WXPayEntryActivity.class);
            pay.onResp(failed);
            sent = shadowOf(app).getBroadcastIntents();
            Intent fail = sent.get(sent.size() - 1);
            assertEquals("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_FAIL", fail.getAction());
            JSONObject json = new JSONObject(fail.getStringExtra("KEY_PAY_RESULT_JSON"));
            assertEquals(failure[1], json.getInt("code"));
            assertEquals(app.getString(failure[1] == -9000 ? R.string.pay_cancel : R.string.pay_fail),
                    json.getString("msg"));
        }
    }

    @Test
    public void refreshBroadcastFromWeChatRegistersTheAppAgain() {
        Application app = RuntimeEnvironment.getApplication();
        int before = registrations();
        // The refresh action goes out as an ordinary broadcast. Registering the app again shows up
        // as exactly one more SDK log line.
        app.sendBroadcast(new Intent(ConstantsAPI.ACTION_REFRESH_WXAPP));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, registrations());
    }

    /** Registrations with WeChat the open SDK has logged (no WeChat here, so each one fails). */
    private static int registrations() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // A line counts only if its tag starts with MicroMsg.SDK and its message is non-null
            // and contains register app; the null check skips items without a message.
            if (item.tag.startsWith("MicroMsg.SDK") && item.msg != null && item.msg.contains("register app")) {
                n++;
            }
        }
        return n;
    }
}
