/*
 * Base activity for setting screens that reacts to two handler messages. On 128 it cancels pending
 * message 3, hides the progress dialog, refreshes the adapter and calls the subclass's
 * onDataLoaded hook. On 131 it hides the dialog and shows the tip_internet_error toast. Subclasses
 * must assign adapter before 128 arrives.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;

public abstract class AbsActivitySetting extends ActivityBase implements View.OnClickListener, APP.CancelCallback {
    protected BaseAdapter adapter;

    @Override
    public boolean handleMessage(Message msg) {
        boolean isHandled = false;
        switch (msg.what) {
            case 128:
                this.getHandler().removeMessages(3);
                this.hideProgressDialog();
                this.adapter.notifyDataSetChanged();
                this.onDataLoaded();
                isHandled = true;
                break;
            case 131:
                this.hideProgressDialog();
                APP.showToast(R.string.tip_internet_error);
                isHandled = true;
                break;
            default:
                break;
        }
        // Codes not handled here fall through to ActivityBase, so both this class and the base can
        // handle messages.
        return isHandled || super.handleMessage(msg);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.hideProgressDialog();
    }

    @Override
    public void finish() {
        super.finish();
        // Called right after super.finish() so this right-push pair replaces the default exit
        // animation.
        Util.overridePendingTransition(AbsActivitySetting.this, R.anim.push_right_in, R.anim.push_right_out);
    }

    protected abstract void onDataLoaded();
}
