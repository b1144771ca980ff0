/*
 * When the SDK's refresh action arrives, it asks WXApiManager for the API again with this context.
 * Broadcasts with any other action, or with no action, do nothing.
 */
package com.vellelor.iReader.dj.zhdu.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.torbedor.iReader.thirdAuthor.WXApiManager;
import com.torbedor.iReader.tools.StringUtils;

public class WxRegisterReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {

        // 收到微信刷新广播时重新获取API实例
        String cmd = intent.getAction();
        if (!StringUtils.isEmpty(cmd))
        {
            if (cmd.equals(ConstantsAPI.ACTION_REFRESH_WXAPP))
            {
                // The returned API is not kept; only the call into WXApiManager matters here.
                WXApiManager.getApi(context);
            }
        }
    }

}
