package com.torbedor.iReader.thirdAuthor;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.torbedor.iReader.app.APP;

/**
 * Takes WeChat's answer to a login (auth) request and passes it on inside the app as the broadcast
 * {@link #ACTION_AUTH_RESULT}: the error code, the one-time auth code and the state the request
 * carried. The broadcast is limited to this app's package, since the code grants a login.
 */
public final class WXAuthHandler {

    public static final String ACTION_AUTH_RESULT = "com.torbedor.iReader.WX_AUTH_RESULT";
    public static final String EXTRA_ERR_CODE = "errCode";
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_STATE = "state";

    private WXAuthHandler() {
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
        if (resp instanceof SendAuth.Resp) {
            intent.putExtra(EXTRA_CODE, ((SendAuth.Resp) resp).code);
            intent.putExtra(EXTRA_STATE, ((SendAuth.Resp) resp).state);
        }
        context.sendBroadcast(intent);
        return true;
    }
}
