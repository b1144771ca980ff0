/*
 * Receives payment results from the WeChat open SDK and turns them into app broadcasts. onCreate
 * and onNewIntent hand the intent to the shared API, which calls onResp. Only pay responses are
 * acted on: success sends the OK broadcast, and any failure sends the fail broadcast with a JSON
 * result built by OnlineHelper. The activity finishes after every response.
 */
package com.vellelor.iReader.dj.zhdu.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.torbedor.iReader.online.OnlineHelper;
import com.torbedor.iReader.online.ui.ActivityOnlineBase;
import com.torbedor.iReader.thirdAuthor.WXApiManager;

public class WXPayEntryActivity extends ActivityOnlineBase implements
        IWXAPIEventHandler
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        WXApiManager.getApi(getApplicationContext()).handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the new intent so that handleIntent parses the latest
        // payment result.
        setIntent(intent);
        WXApiManager.getApi(getApplicationContext()).handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req)
    {
    }

    // 'ERR_OK = 0(用户同意)',
    // 'ERR_AUTH_DENIED = -4（用户拒绝授权）',
    // 'ERR_USER_CANCEL = -2（用户取消）',
    @Override
    public void onResp(BaseResp resp)
    {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX)
        {
            if (resp.errCode != BaseResp.ErrCode.ERR_OK)
            {
                // 支付失败，广播通知
                int code = resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? -9000
                        : -8000;
                Intent intent = new Intent(
                        "com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_FAIL");
                intent.putExtra("KEY_PAY_RESULT_JSON",
                        OnlineHelper.getPayResultJson(code));
                sendBroadcast(intent);
            } else
            {
                sendBroadcast(new Intent("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_OK"));
            }
        }
        // Runs for non-pay response types too, so this screen never stays open after a callback.
        finish();
    }

}
