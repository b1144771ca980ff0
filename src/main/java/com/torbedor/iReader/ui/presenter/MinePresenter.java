/*
 * Drives the mine tab. Each refresh sets the night switch and the message dot from local state.
 * For a signed-in user it then fetches the account summary and shows it; a signed-out user gets
 * the logged-out page and no request. An account-change callback, registered in onCreate and
 * removed in onDestroy, runs the same refresh. The single HttpChannel field makes sure only the
 * newest request can update the page. Tap handlers open the login activity, the settings screen,
 * the message list or web pages built from the PAGE_ paths.
 */
package com.torbedor.iReader.ui.presenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import account.MineInfo;

import com.torbedor.iReader.Entrance.EntranceRouter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;
import com.torbedor.iReader.ui.fragment.MessageFragment;
import com.torbedor.iReader.setting.ui.ActivityMySetting;
import com.torbedor.iReader.ui.fragment.MineFragment;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import org.json.JSONObject;

import privilege.PrivilegeData;
import privilege.PrivilegeManager;

/**
 * The mine tab's presenter: on every resume it shows the signed-in user's balance and VIP state
 * from the server (GET {@link URL#URL_MINE_INFO}), or the logged-out page; the page's taps open
 * the login screen, the settings screen or the matching web page, and the night switch is stored.
 */
public class MinePresenter extends FragmentPresenter<MineFragment> {

    /** Request code of the login screen. */
    public static final int REQUEST_LOGIN = 28672;

    /**
     * Paths appended to URL_BASE_PHP and opened through openPage without a signature.
     */
    static final String PAGE_ACCOUNT = "/zyuc/account?src=mine";
    static final String PAGE_VOUCHERS = "/zyuc/voucher?src=mine";
    static final String PAGE_VIP = "/zytc/public/index.php?ca=FreeVip.Index&source=mine";
    static final String PAGE_MY_BOOKS = "/zybook/booklist/mine?src=mine";
    static final String PAGE_LIKE = "/zyuc/like?src=mine";
    static final String PAGE_HELP = "/zyuc/help?src=mine";
    static final String PAGE_SATISFACTION = "/zyuc/satisfaction?src=mine";
    static final String PAGE_RECHARGE = "/zyuc/recharge?src=mine";

    /**
     * The current mine-info request; it is replaced on every signed-in refresh and cancelled on
     * destroy.
     */
    private HttpChannel channel;

    private final IAccountChangeCallback accountListener = new IAccountChangeCallback() {
        @Override
        public boolean onBeforeAccountChange(String oldAccount, String newAccount) {
            return false;
        }

        @Override
        public boolean onAfterAccountChange(String oldAccount, String newAccount) {
            // The view update is posted to the UI thread and is skipped if the fragment has lost
            // its view by then.
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isViewAttached() && getView().getView() != null) {
                        // After a logout the logged-out page is shown first, then refresh redraws
                        // the rest.
                        if (!Account.getInstance().isLoggedIn()) {
                            getView().showLogoutState();
                        }
                        refresh();
                    }
                }
            });
            return false;
        }
    };

    public MinePresenter(MineFragment fragment) {
        super(fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the removal in onDestroy, so account changes only reach a presenter whose
        // fragment is alive.
        Account.getInstance().addAccountChangeCallback(accountListener);
    }

    @Override
    public void onDestroy() {
        Account.getInstance().removeAccountChangeCallback(accountListener);
        // Cancelling keeps a pending mine-info reply from arriving after destroy.
        if (channel != null) {
            channel.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        refresh();
    }

    @Override
    public void onResume() {
        // Runs on every resume, so returning from login, settings or a web page redraws the
        // account state.
        refresh();
    }

    /** Shows the night switch and the account; a signed-in user's data is asked from the server. */
    public void refresh() {
        // Needs both an attached fragment and its view; before the view exists or after it is
        // destroyed, nothing happens.
        if (!isViewAttached() || getView().getView() == null) {
            return;
        }
        // Sets the switch from the stored night setting, passing false where a tap on the row
        // passes true.
        getView().setNightModeChecked(ConfigMgr.getInstance().getGeneralConfig().mEnableNight, false);
        // The dot is drawn from the count already stored, before MsgCenterManager is asked to
        // refresh.
        getView().setMsgRedPoint(MsgCenterManager.getInstance().hasMsgNum());
        MsgCenterManager.getInstance().refresh();
        // Signed-out users never cause a mine-info request.
        if (!Account.getInstance().isLoggedIn()) {
            getView().showLoggedOutState();
            return;
        }
        getView().updateHeadState();
        // An older request is cancelled first, so only the latest reply can reach showMineInfo.
        if (channel != null) {
            channel.cancel();
        }
        channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener2() {
            @Override
            public void onHttpEvent(HttpEvent event, int type, Object data) {
                // Only success events are used; failures leave the page as it was, and a reply
                // arriving after the view is gone is dropped.
                if (type == HttpEvent.EVENT_SUCCESS && isViewAttached() && getView().getView() != null) {
                    showMineInfo((String) data);
                }
            }
        });
        channel.request(URL.appendURLParam(URL.URL_MINE_INFO), 0, 1);
    }

    private void showMineInfo(String reply) {
        try {
            JSONObject json = new JSONObject(reply);
            JSONObject body = json.optJSONObject("body");
            // The page changes only when the code is 0 and a body object exists.
            if (json.optInt("code", -1) != 0 || body == null) {
                return;
            }
            getView().showUserInfo(new MineInfo(body));
            // the VIP state of the same answer (body.userInfo.vipInfo) is kept for the whole app
            JSONObject userInfo = body.optJSONObject("userInfo");
            if (userInfo != null) {
                // VIP privileges are updated only when userInfo is present; the account summary
                // has already been shown either way.
                PrivilegeManager.getInstance().updatePrivilege(PrivilegeData.fromJson(userInfo.optJSONObject("vipInfo")));
            }
        } catch (Exception e) {
            // an unreadable answer leaves the page as it is
        }
    }

    private Activity activity() {
        return getView().getActivity();
    }

    private void openPage(String path) {
        // Pages open with appendURLParamNoSign, unlike the signed mine-info request.
        EntranceRouter.startOnlineUrl(activity(), URL.appendURLParamNoSign(URL.URL_BASE_PHP + path), "");
    }

    public void onHeadLoginClick() {
        // Started for a result with REQUEST_LOGIN, with the Person launcher type as the LauncherBy
        // extra.
        Intent intent = new Intent(activity(), LoginActivity.class);
        intent.putExtra("LauncherBy", LauncherByType.Person);
        activity().startActivityForResult(intent, REQUEST_LOGIN);
    }

    public void onHeadInfoClick() {
        openPage(PAGE_ACCOUNT);
    }

    public void onHeadVipClick() {
        openPage(PAGE_VIP);
    }

    public void onMsgClick() {
        // Opens the message list as a cover fragment above the current page.
        getView().getCoverFragmentManager().startFragment(new MessageFragment());
    }

    public void onAccountClick() {
        // The account and recharge pages need a signed-in user; otherwise the login screen opens
        // instead.
        if (Account.getInstance().isLoggedIn()) {
            openPage(PAGE_ACCOUNT);
        } else {
            onHeadLoginClick();
        }
    }

    public void onVouchersClick() {
        openPage(PAGE_VOUCHERS);
    }

    public void onVipClick() {
        openPage(PAGE_VIP);
    }

    public void onMyBooksClick() {
        openPage(PAGE_MY_BOOKS);
    }

    public void onSettingClick() {
        activity().startActivity(new Intent(activity(), ActivityMySetting.class));
    }

    public void onLikeClick() {
        openPage(PAGE_LIKE);
    }

    /** A tap on the night row flips the switch. */
    public void onNightModeClick() {
        // The new state is the inverse of the stored setting, not of the switch on screen. The
        // switch is updated first, then the setting is stored.
        boolean night = !ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        getView().setNightModeChecked(night, true);
        onNightModeChanged(night);
    }

    public void onNightModeChanged(boolean checked) {
        // Stores the choice in the general config, which the next refresh reads back for the
        // switch.
        ConfigMgr.getInstance().getGeneralConfig().enableNight(checked);
    }

    public void onHelpClick() {
        openPage(PAGE_HELP);
    }

    public void onSatisfactionClick() {
        openPage(PAGE_SATISFACTION);
    }

    public void onRechargeClick() {
        if (Account.getInstance().isLoggedIn()) {
            openPage(PAGE_RECHARGE);
        } else {
            onHeadLoginClick();
        }
    }
}
