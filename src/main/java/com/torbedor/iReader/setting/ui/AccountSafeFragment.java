/*
 * Account and security screen showing the bound phone and two third-party bindings, each with a
 * switch. On resume it fills the views from the cached Account and, when logged in, requests fresh
 * bind info through UserInfoLoader and applies it on the UI thread. Turning a switch on binds the
 * platform, or runs an OAuth login when not logged in; turning it off unbinds after a confirm
 * dialog, and is refused when it would leave no phone and no other binding. Code-driven switch
 * changes go through setSwitchSilently so they never re-enter onCheckedChanged. Login screens
 * return with request code 28672 and are dispatched by their LauncherBy extra.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.LauncherForType;
import com.torbedor.iReader.account.Login.model.OauthLoginRequest;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.account.UserInfoCallback;
import com.torbedor.iReader.account.OauthLoginCallback;
import com.torbedor.iReader.account.ThirdPartyBindCallback;
import com.torbedor.iReader.account.UserInfoLoader;
import com.torbedor.iReader.account.UnbindOauthRequest;
import com.torbedor.iReader.account.ThirdPartyBindRequest;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.AppLockActivity;
import com.torbedor.iReader.ui.activity.AppLockSetPasswordActivity;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

/**
 * 账户与安全
 */
public class AccountSafeFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * The base PHP URL plus the secure-center path; openSecureCenter adds the common parameters
     * through URL.appendURLParam and then a pk marker.
     */
    private static final String secureCenterUrl = URL.URL_BASE_PHP
            + "/zybook3/app/app.php?ca=User_SecureCenter.Index";
    private TextView phoneDescView;
    private TextView weixinDescView;
    private TextView qqDescView;
    private TextView phoneBindView;
    private SwitchCompat weixinSwitch;
    private SwitchCompat qqSwitch;

    private View rootView;
    private boolean appLockPending;

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.setting_account_and_safe);
    }

    @Override
    public void setPresenter(Object presenter) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_account_safe, container, false);

        phoneDescView = (TextView) rootView.findViewById(R.id.tv_phone_desc);
        weixinDescView = (TextView) rootView.findViewById(R.id.tv_weixin_desc);
        phoneBindView = (TextView) rootView.findViewById(R.id.tv_phone_bind);

        qqDescView = (TextView) rootView.findViewById(R.id.tv_qq_desc);

        weixinSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_weixin);
        // The fragment is the switch listener; setSwitchSilently detaches and re-attaches this
        // same listener.
        weixinSwitch.setOnCheckedChangeListener(this);

        qqSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_qq);
        qqSwitch.setOnCheckedChangeListener(this);

        // Only phoneBindView is a click target; the two switches act through onCheckedChanged.
        phoneBindView.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // true asks for a network refresh after the cached values are shown.
        refreshAccountState(true);
    }

    /**
     * 弹出登录窗口
     */
    public boolean ensureLoggedIn(final LauncherByType launcherByType) {
        // Returns true at once when logged in; otherwise shows a dialog and returns false so
        // callers stop. The login is started through the activity, so its result goes to the
        // activity's onActivityResult.
        if (!Account.getInstance().isLoggedIn()) {
            AlertDialogController controller = new AlertDialogController();
            String tips = getActivity().getString(R.string.login_tip);
            String msg = getActivity().getString(R.string.app_lock_bind_phone_msg);
            controller.setListenerResult(new IDefaultFooterListener() {
                @Override
                public void onEvent(int eventType, Object data) {
                    // Event 1 is ignored and only 11 counts as confirm, which opens LoginActivity
                    // with launcherByType in the LauncherBy extra.
                    if (eventType == 1) {
                        return;
                    }
                    boolean confirm = eventType == 11;
                    if (confirm) {
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        intent.putExtra("LauncherBy", launcherByType);
                        getActivity().startActivityForResult(intent, 28672);

                        Util.overridePendingTransition(getActivity(), R.anim.push_bottom_in,
                                R.anim.options_panel_out);
                    }
                }
            });
            controller.showDialog(getActivity(), msg, tips, R.array.alert_cloud_login);
            return false;
        }
        return true;
    }

    private void toggleAppLock(boolean isClick) {
        if (isClick) {
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("tg", "1");
            BEvent.event("encrypt", params);
            Intent intent = new Intent(getActivity(), AppLockSetPasswordActivity.class);
            intent.putExtra("open_app_lock", true);
            getActivity().startActivity(intent);
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        } else {
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("tg", "0");
            BEvent.event("encrypt", params);
            Intent intent = new Intent(getActivity(), AppLockActivity.class);
            intent.putExtra("close_app_lock", true);
            getActivity().startActivity(intent);
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    private void changeAppLockPassword() {
        // Stops with a toast in multi-window mode, and does nothing unless app lock is enabled in
        // the general config. When not logged in, ensureLoggedIn shows the login dialog tagged
        // RESETSOFTPSW; onActivityResult calls this method again when a result carries that tag.
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
            return;
        }
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock) {
            if (ensureLoggedIn(LauncherByType.RESETSOFTPSW)) {
                BEvent.event("change_password");
                Intent intent = new Intent(getActivity(), AppLockActivity.class);
                intent.putExtra("setting_in", true);
                getActivity().startActivity(intent);
                Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
            }
        }
    }

    private void openSecureCenter() {
        // Not logged in: starts a login tagged ACCOUNTSAFE, and onActivityResult calls this again
        // on success, which then takes the logged-in branch.
        if (!Account.getInstance().isLoggedIn()) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.putExtra("LauncherBy", LauncherByType.ACCOUNTSAFE);
            startActivityForResult(intent, 28672);

            Util.overridePendingTransition(getActivity(), R.anim.push_bottom_in,
                    R.anim.options_panel_out);
        } else {
            Intent secureIntent = new Intent(getActivity(), ActivityWeb.class);
            // pk is appended after appendURLParam, so it comes after the common parameters.
            secureIntent.putExtra("url", URL.appendURLParam(secureCenterUrl) + "&pk=client_secCenter");
            secureIntent.putExtra("hideRightIcon", true);
            // 8450 routes the return from the web page to onWebReturn.
            startActivityForResult(secureIntent, 8450);

            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    private void switchUser() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra("LauncherBy", LauncherByType.SwitchUser);
        startActivityForResult(intent, 28672);

        Util.overridePendingTransition(getActivity(), R.anim.push_bottom_in,
                R.anim.options_panel_out);
    }

    private void fetchBindInfo() {
        // When the net type is -1 no request is made and the views keep the cached values from
        // refreshAccountState.
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
            return;
        }
        UserInfoLoader userInfoLoader = new UserInfoLoader();
        userInfoLoader.setCallback(new UserInfoCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(final boolean success, final Bundle bundle) {
                // All view updates from the callback are posted to the UI thread.
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure nothing changes, so the cached state shown earlier stays.
                        if (success) {
                            String bindPhone = bundle.getString("bindPhone");
                            // A non-empty bindWechat or bindQQ value means bound; a missing key
                            // reads as "" and so as unbound.
                            setSwitchSilently(weixinSwitch, !TextUtils.isEmpty(bundle.getString("bindWechat", "")));
                            setSwitchSilently(qqSwitch, !TextUtils.isEmpty(bundle.getString("bindQQ", "")));

                            setLimitedText(weixinDescView, bundle.getString("bindWechat", ""));
                            setLimitedText(qqDescView, bundle.getString("bindQQ", ""));

                            if (!TextUtils.isEmpty(bindPhone)) {
                                showPhone(bindPhone);
                            } else {
                                // showPhone("") sets the button to the bind label; the description
                                // is then replaced with the bind tip.
                                showPhone("");
                                phoneDescView.setText(APP.getString(R.string.setting_bind_phone_tip));
                            }
                        }
                    }
                });
            }
        });
        userInfoLoader.request();
    }

    private void setLimitedText(TextView desc, String weiXin) {
        // Both platform descriptions are passed through Util.getMaxLengthStr with this limit of
        // 11.
        int maxLength = 11;
        desc.setText(Util.getMaxLengthStr(weiXin, maxLength));
    }

    private void refreshAccountState(boolean isRequest) {
        //已登录
        if (Account.getInstance().isAccountLoaded() && Account.getInstance().isUserValid() && Account.getInstance().isLoggedIn()) {
            showPhone(Account.getInstance().getBindPhone());

            setLimitedText(weixinDescView, Account.getInstance().getBindWechat());
            setLimitedText(qqDescView, Account.getInstance().getBindQQ());

            setSwitchSilently(weixinSwitch, !TextUtils.isEmpty(Account.getInstance().getBindWechat()));
            setSwitchSilently(qqSwitch, !TextUtils.isEmpty(Account.getInstance().getBindQQ()));

            // After an unbind, callers pass false, which redraws from the locally cleared cache
            // without a request.
            if (isRequest) {
                fetchBindInfo();
            }
        } else {
            showUnboundState();
            setSwitchSilently(weixinSwitch, false);
            setSwitchSilently(qqSwitch, false);
        }
    }

    private void showUnboundState() {
        showPhone("");
        phoneDescView.setText(APP.getString(R.string.setting_bind_phone_tip));
        weixinDescView.setText("");
        qqDescView.setText("");

    }

    private void showPhone(String bindPhone) {
        // The description shows the phone through Util.getEncryPhone; the button reads bind when
        // the phone is empty and change-bind otherwise.
        phoneDescView.setText(Util.getEncryPhone(bindPhone));
        phoneBindView.setText(APP.getString(TextUtils.isEmpty(bindPhone) ? R.string.login_phone_bind_btn
                : R.string.login_phone_change_bind));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 28672 is shared by every login started from this fragment; the LauncherBy extra read
        // from the result data chooses the follow-up.
        switch (requestCode) {
            case 8450:
                onWebReturn();
                break;
            case 28672:
                // Cancelled results and results without data are ignored, so no follow-up and no
                // refresh happen.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    LauncherByType byType = (LauncherByType) data.getSerializableExtra("LauncherBy");
                    if (byType == LauncherByType.ACCOUNTSAFE) {
                        openSecureCenter();
                    } else if (byType == LauncherByType.AppLock) {
                        appLockPending = true;
                    } else if (byType == LauncherByType.RESETSOFTPSW) {
                        changeAppLockPassword();
                    }
                    // Each OK login result redraws and re-fetches, after any follow-up chosen
                    // above.
                    refreshAccountState(true);
                }
                break;
        }
    }

    private void onWebReturn() {
    }

    @Override
    public void onClick(View v) {
        // The target depends on state: not logged in goes to LOGIN, logged in with a phone to
        // CHANGE_PHONE_ORIGIN, otherwise BIND_PHONE; all use LauncherBy JSBindPhone and code
        // 28672.
        if (v == phoneBindView) {
            LauncherByType launcherBy = LauncherByType.JSBindPhone;
            LauncherForType launcherFor = null;
            if (!PluginRely.isLoginSuccess()) {
                launcherFor = LauncherForType.LOGIN;
            } else {
                if (!TextUtils.isEmpty(Account.getInstance().getBindPhone())) {
                    launcherFor = LauncherForType.CHANGE_PHONE_ORIGIN;
                } else {
                    launcherFor = LauncherForType.BIND_PHONE;
                }

            }

            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.putExtra("LauncherBy", launcherBy);
            intent.putExtra("LauncherFor", launcherFor);
            startActivityForResult(intent, 28672);

            Util.overridePendingTransition(getActivity(), R.anim.push_bottom_in,
                    R.anim.options_panel_out);
        }
    }

    private void setSwitchSilently(SwitchCompat toggle, boolean check) {
        // Removing the listener around setChecked keeps code-driven changes from calling
        // onCheckedChanged and starting a bind or unbind; the listener is always set back to this
        // fragment.
        toggle.setOnCheckedChangeListener(null);
        toggle.setChecked(check);
        toggle.setOnCheckedChangeListener(this);
    }


    private void toggleThirdPartyBinding(boolean isClick, final String platform) {
        //绑定弹出授权或绑定界面
        if (isClick) {
            // Logged in: the platform is bound to the current account with bind type 1, the
            // progress dialog shown in onStart.
            if (PluginRely.isLoginSuccess()) {
                ThirdPartyBindRequest thirdpartyRequest = new ThirdPartyBindRequest(null);
                thirdpartyRequest.setBindType(1);
                thirdpartyRequest.setCallback(new ThirdPartyBindCallback() {

                    @Override
                    public void onStart() {
                        APP.showProgressDialog(APP.getString(R.string.login_third_binding));
                    }

                    @Override
                    public void onResult(boolean success, String errMsg) {
                        // Progress is hidden in both onResult and onFinish, so either ending
                        // clears it.
                        APP.hideProgressDialog();
                        if (success) {
                            APP.showToast(APP.getString(R.string.login_third_bind_succ));
                            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Refreshes with request true, so bind info is fetched again
                                    // after a successful bind.
                                    refreshAccountState(true);
                                }
                            });
                        } else {
                            APP.showToast(errMsg);
                        }
                    }

                    @Override
                    public void onFinish() {
                        APP.hideProgressDialog();
                    }
                });
                thirdpartyRequest.bind(getActivity(), platform);
            } else {
                // Not logged in: an OAuth login on the platform runs instead of a bind, and a
                // failure only shows errMsg.
                OauthLoginRequest oauthLoginRequest = new OauthLoginRequest(getActivity());
                oauthLoginRequest.setCallback(new OauthLoginCallback() {

                    @Override
                    public void onStart() {
                        APP.showProgressDialog(APP.getString(R.string.progressing));
                    }

                    @Override
                    public void onResult(boolean success, int errCode, String errMsg) {
                        APP.hideProgressDialog();
                        if (!success) {
                            APP.showToast(errMsg);
                        }
                    }

                    @Override
                    public void onFinish() {
                    }

                });
                oauthLoginRequest.login(platform);
            }
        } else {//取消授权情况
            // Refused when no phone is bound and the other platform is unbound too. Example:
            // turning off "weixin" with an empty bindPhone and an empty bindQQ takes this branch,
            // while a bound phone or a bound QQ value leads to the confirm dialog below.
            if (TextUtils.isEmpty(Account.getInstance().getBindPhone())
                    && (("weixin".equals(platform) && TextUtils.isEmpty(Account.getInstance().getBindQQ())
                    || (!"weixin".equals(platform)) && TextUtils.isEmpty(Account.getInstance().getBindWechat())))) {
                APP.showDialog(APP.getString(R.string.login_phone_unbind), APP.getString(R.string.login_phone_bind_onlyone), R.array.shelf_sync_tip, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int which, Object msg) {
                        // The user already turned the switch off; only event 11 turns it back on,
                        // silently.
                        if (which == 11) {
                            setSwitchSilently("weixin".equals(platform) ? weixinSwitch : qqSwitch, true);
                        }
                    }
                }, null);
            } else {
                APP.showDialog(APP.getString(R.string.login_phone_unbind), APP.getString(R.string.login_phone_unbind_sure), R.array.safe_account_unbind_btn, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int which, Object msg) {
                        // Event 11 confirms the unbind; any other event cancels and silently turns
                        // the switch back on.
                        boolean success = which == 11;
                        if (success) {
                                APP.showProgressDialog(APP.getString(R.string.login_phone_unbinding));
                                UnbindOauthRequest request = new UnbindOauthRequest();
                                request.setCallback(new UnbindOauthRequest.UnbindCallback() {
                                    @Override
                                    public void onUnbindResult(boolean success, String errMsg) {
                                        APP.hideProgressDialog();
                                        if (success) {
                                            APP.showToast(APP.getString(R.string.login_phone_unbind_succ));
                                            // Only the cached value for that platform is cleared,
                                            // so refreshAccountState(false) shows it unbound
                                            // without a request.
                                            if ("weixin".equals(platform)) {
                                                Account.getInstance().setBindWechat("");
                                            } else {
                                                Account.getInstance().setBindQQ("");
                                            }
                                            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    refreshAccountState(false);
                                                }
                                            });
                                        } else {
                                            APP.showToast(errMsg);
                                            // On failure the switch is turned back on, on the UI
                                            // thread, since the binding remains.
                                            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    setSwitchSilently("weixin".equals(platform) ? weixinSwitch : qqSwitch, true);
                                                }
                                            });
                                        }
                                    }
                                });
                                request.unbindOauth(platform);
                            } else {
                                setSwitchSilently("weixin".equals(platform) ? weixinSwitch : qqSwitch, true);
                            }
                    }
                }, null);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each switch maps to its platform string, "weixin" or "qq", and isChecked is passed on as
        // the new state.
        if (buttonView == weixinSwitch) {
            toggleThirdPartyBinding(isChecked, "weixin");
        } else if (buttonView == qqSwitch) {
            toggleThirdPartyBinding(isChecked, "qq");
        }
    }
}
