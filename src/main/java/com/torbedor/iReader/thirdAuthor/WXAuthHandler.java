/*
 * authorize registers a receiver for ACTION_AUTH_RESULT, keyed by a fresh state string, and sends
 * a SendAuth request. WeChat's answer reaches handleResp, which rebroadcasts it with that state.
 * The receiver whose state matches unregisters itself and calls its listener. Several requests can
 * be in flight at once, and each waits only for its own state.
 */
package com.torbedor.iReader.thirdAuthor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.torbedor.iReader.app.APP;

/**
 * Takes WeChat's answer to a login (auth) request and passes it on inside the app as the broadcast
 * {@link #ACTION_AUTH_RESULT}: the error code, the one-time auth code and the state the request
 * carried. The broadcast is limited to this app's package, since the code grants a login.
 * {@link #authorize} sends such a request and receives its answer.
 */
public final class WXAuthHandler {

    public static final String ACTION_AUTH_RESULT = "com.torbedor.iReader.WX_AUTH_RESULT";
    public static final String EXTRA_ERR_CODE = "errCode";
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_STATE = "state";

    private WXAuthHandler() {
    }

    /** Told WeChat's answer to one {@link #authorize} request. */
    public interface AuthListener {
        /** {@code errCode} is BaseResp.ErrCode.ERR_OK with the one-time {@code code}, else WeChat's error. */
        void onAuth(int errCode, String code);
    }

    /**
     * Asks WeChat for a login authorisation and registers the receiver of its answer (the broadcast
     * above), which tells {@code listener} once, on the main thread. False, with nothing sent, when
     * WeChat is not installed.
     */
    public static boolean authorize(Context context, final AuthListener listener) {
        IWXAPI api = WXApiManager.getApi(context);
        if (api == null || !api.isWXAppInstalled()) {
            return false;
        }
        final Context app = context.getApplicationContext();
        // nanoTime makes the state unique per request, so a receiver ignores answers meant for
        // another request and stays registered for its own.
        final String state = "login" + System.nanoTime();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (state.equals(intent.getStringExtra(EXTRA_STATE))) {
                    // Unregistering before notifying makes the listener run at most once, even if
                    // the same answer is broadcast twice.
                    app.unregisterReceiver(this);
                    // A missing error code reads as ERR_COMM.
                    listener.onAuth(intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM), intent.getStringExtra(EXTRA_CODE));
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_AUTH_RESULT);
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // can reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(receiver, filter);
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = state;
        // The request is sent after registering, so the answer cannot arrive before anyone
        // listens.
        api.sendReq(req);
        return true;
    }

    /** True when {@code resp} answers an auth request (and was passed on); false for any other. */
    public static boolean handleResp(BaseResp resp) {
        if (resp == null || resp.getType() != ConstantsAPI.COMMAND_SENDAUTH) {
            return false;
        }
        Context context = APP.getAppContext();
        Intent intent = new Intent(ACTION_AUTH_RESULT);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_ERR_CODE, resp.errCode);
        // A COMMAND_SENDAUTH answer that is not a SendAuth.Resp carries no state, so no authorize
        // receiver matches it and no listener is called.
        if (resp instanceof SendAuth.Resp) {
            intent.putExtra(EXTRA_CODE, ((SendAuth.Resp) resp).code);
            intent.putExtra(EXTRA_STATE, ((SendAuth.Resp) resp).state);
        }
        context.sendBroadcast(intent);
        return true;
    }
}
