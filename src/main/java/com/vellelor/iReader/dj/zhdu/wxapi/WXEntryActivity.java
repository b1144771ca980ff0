/*
 * Receives callbacks from the WeChat open SDK and acts on them. onCreate and onNewIntent hand the
 * current intent to the shared API from WXApiManager, which calls back onReq or onResp on this
 * activity. A launch request opens WelcomeActivity, and a show-message request carries a file path
 * plus an id in extInfo: the file is renamed to that id in the same folder and opened through
 * WelcomeActivity. Responses that WXAuthHandler does not take are treated as share results,
 * recorded on Share and shown as a toast. onResp and both handled request types finish the
 * activity.
 */
package com.vellelor.iReader.dj.zhdu.wxapi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.vellelor.iReader.dj.zhdu.R;
import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.thirdAuthor.WXApiManager;
import com.torbedor.iReader.thirdAuthor.WXAuthHandler;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.io.IOException;

public class WXEntryActivity extends ActivityBase implements IWXAPIEventHandler
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // handleIntent parses the SDK data in the intent and calls onReq or onResp on this
        // activity.
        WXApiManager.getApi(getApplicationContext()).handleIntent(getIntent(), this);

    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would still return the first intent and the old request
        // would be handled again.
        setIntent(intent);
        WXApiManager.getApi(getApplicationContext()).handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq)
    {
        // Request types other than these two leave the activity open, because nothing calls finish
        // for them.
        switch (baseReq.getType())
        {
        case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
            // 从微信启动
            openWelcome();
            break;
        case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
            // 微信点击文件进行阅读
            handleFileMessage((ShowMessageFromWX.Req) baseReq);
            break;
        default:
            break;
        }
       
    }

    @Override
    public void onResp(BaseResp resp)
    {
        
        // A true result means the auth handler took the response, so no share status or toast
        // follows; finish still runs.
        if (!WXAuthHandler.handleResp(resp))
        {
            String result = "";
            // ERR_AUTH_DENIED and every unlisted code give the same share_fail text, and only
            // ERR_OK counts as a share success.
            switch (resp.errCode)
            {
            case BaseResp.ErrCode.ERR_OK:
                result = APP.getString(R.string.share_success);
                // 分享成功，统计
                Share.getInstance().onShareWxSuccess();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = APP.getString(R.string.user_cancel);
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = APP.getString(R.string.share_fail);
                break;
            default:
                result = APP.getString(R.string.share_fail);
                break;
            }
            // The raw errCode is stored, not the mapped text, and recycle comes after it.
            Share.getInstance().setSharedStatus(resp.errCode);
            Share.getInstance().recycle();
            APP.showToast(result);
        }
        finish();
    }

    private void openWelcome()
    {
        startActivity(new Intent(this, WelcomeActivity.class));
        finish();
    }

    private void handleFileMessage(ShowMessageFromWX.Req req)
    {

        try
        {
            // A media object of another type throws ClassCastException here; the catch below
            // prints it, and the finally still finishes.
            WXAppExtendObject obj = (WXAppExtendObject) req.message.mediaObject;
            String id = obj.extInfo;
            // The target path is FILE.getPath(obj.filePath) + id, and it must resolve inside that
            // folder. With folder "/d/" and id "book.txt" the target is "/d/book.txt" and the
            // check passes; with id "../x" it resolves to "/x" and the file is not touched.
            if (!TextUtils.isEmpty(obj.filePath) && !TextUtils.isEmpty(id)
                    && isInsideFolder(FILE.getPath(obj.filePath), new File(FILE.getPath(obj.filePath) + id)))
            {
                String filePath;
                File file = new File(obj.filePath);
                // If the delivered file is gone, the else branch still opens a file that already
                // has the id name; otherwise the welcome screen opens with no data.
                if (file.exists())
                {
                    filePath = FILE.getPath(obj.filePath) + id;
                    if (!obj.filePath.equals(filePath))
                    {
                        // The rename result is not checked, so the exists test below decides
                        // whether a file URI is passed on.
                        file.renameTo(new File(filePath));
                    }
                    File newF = new File(filePath);
                    if (newF.exists())
                    {
                        Intent intent = new Intent(this, WelcomeActivity.class);
                        // CLEAR_TOP removes activities above a WelcomeActivity already in the
                        // task, so that instance gets the file URI.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setData(Uri.fromFile(newF));
                        startActivity(intent);
                    } else
                    {
                        startActivity(new Intent(this, WelcomeActivity.class));
                    }
                } else
                {
                    filePath = FILE.getPath(obj.filePath) + id;
                    File newF = new File(filePath);
                    if (newF.exists())
                    {
                        Intent intent = new Intent(this, WelcomeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setData(Uri.fromFile(newF));
                        startActivity(intent);
                    } else
                    {
                        startActivity(new Intent(this, WelcomeActivity.class));
                    }
                }
            } else
            {
                startActivity(new Intent(this, WelcomeActivity.class));
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            finish();
        }

    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before comparing, and an IOException
     * from them reaches the caller's catch.
     */
    private static boolean isInsideFolder(String folder, File file) throws IOException
    {
        // A null folder becomes "", which canonicalizes to the process working directory.
        String base = new File(folder == null ? "" : folder).getCanonicalPath();
        String target = file.getCanonicalPath();
        // The trailing separator stops "/a/b" from matching "/a/bc/x", and it also makes the
        // folder itself fail the test.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

}
