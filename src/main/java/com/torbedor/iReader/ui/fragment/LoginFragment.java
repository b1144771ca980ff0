/*
 * Hosts the account screens in one fragment: a show method picks a layout for the shared
 * account_stub ViewStub, builds the login subviews and routes their callbacks to the
 * LoginPresenter created in onAttach. On the login and change-password screens, setCurrentPage
 * moves a ZYViewPager whose swiping is turned off. A phone-code or third-party login may first
 * open a confirmation dialog; its continue event comes back through resumeLogin, which sets
 * loginConfirmed so the replayed attempt reaches the presenter. Each show method inflates the
 * stub, and an inflated ViewStub leaves the hierarchy, so only one show method can run per created
 * view.
 */
package com.torbedor.iReader.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Login.model.LoginModel;
import com.torbedor.iReader.account.Login.ui.ChangePwdListener;
import com.torbedor.iReader.account.Login.ui.ForgetPwdListener;
import com.torbedor.iReader.account.Login.ui.LoginViewChangePwdByPwd;
import com.torbedor.iReader.account.Login.ui.LoginViewPassword;
import com.torbedor.iReader.account.Login.ui.LoginViewPcode;
import com.torbedor.iReader.account.Login.ui.LoginViewWeiXin;
import com.torbedor.iReader.account.Login.ui.PcodeListener;
import com.torbedor.iReader.account.Login.ui.ThirdLoginListener;
import com.torbedor.iReader.account.Login.ui.LoginListener;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.DeviceUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.LoginPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import privilege.PrivilegeManager;

import java.util.ArrayList;

/**
 * 登录主界面
 */
public class LoginFragment extends BaseFragment<LoginPresenter> {
    /**
     * Page indices into contentPager. PAGE_PCODE and PAGE_PHONE share index 1, so isPhonePage is
     * also true on the code page. In this class PAGE_CHANGE_PWD (2) is only passed as a tag to the
     * confirm dialog, since each adapter here holds two views.
     */
    public final static int PAGE_LOGIN = 0;
    public final static int PAGE_PCODE = 1;//登录、绑定手机
    public final static int PAGE_PHONE = 1;
    public final static int PAGE_CHANGE_PWD = 2;

    /**
     * Set through setCurrentPage and reset to PAGE_LOGIN by showLoginView; onPageSelected and
     * state restore do not update it.
     */
    private int currentPage;

    private View agreementView;
    private View privacyView;
    private ZYViewPager contentPager;

    private LoginViewPcode pcodeView;
    private LoginViewPassword passwordView;
    private LoginViewWeiXin weiXinView;
    private LoginViewChangePwdByPwd changePwdView;
    private View rootView;

    private TextView newDeviceTip;
    private TextView newDeviceVerifyTip;
    private TextView phoneLostLink;

    /**
     * Returned by enableGesture; only the identify and bind-phone screens set it to true.
     */
    private boolean gestureEnabled = false;

    /**
     * Copies extras into a new Bundle so later changes to the caller's bundle do not reach the
     * arguments; with null extras no arguments are set at all.
     */
    public static LoginFragment newInstance(Bundle extras) {
        LoginFragment fragment = new LoginFragment();
        if (extras != null) {
            Bundle bundle = new Bundle();
            bundle.putAll(extras);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The presenter exists from here on, before onCreateView, so the listeners and click
        // handlers wired later can use mPresenter.
        setPresenter(new LoginPresenter(this));
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Kept in rootView because every show method looks up the stub and the subviews through
        // it.
        rootView = inflater.inflate(R.layout.account_main, null);
        return rootView;
    }

    @Override
    public void onNavigationClick(View v) {
        mPresenter.goBack();
    }

    /**
     * 登录界面，初始进入的为微信
     */
    public void showLoginView() {
        mToolbar.setTitle(R.string.login_title);

        // Once inflated the stub is replaced by its layout, so a second lookup of account_stub on
        // this view finds nothing.
        ViewStub vs = (ViewStub) rootView.findViewById(R.id.account_stub);
        vs.setLayoutResource(R.layout.account_main_login);
        vs.inflate();
        vs.requestFocus();

        weiXinView = new LoginViewWeiXin(getActivity());
        weiXinView.setPresenter(mPresenter);
        weiXinView.setThirdLoginClickListener(thirdLoginListener);

        pcodeView = new LoginViewPcode(getActivity());
        pcodeView.setPresenter(mPresenter);
        pcodeView.setLoginListener(loginListener);
        pcodeView.setPcodeListener(pcodeListener);
        pcodeView.setForgetPwdListener(forgetPwdListener);

        // The order fixes the pager indices: the WeChat view at 0 (PAGE_LOGIN) and the code view
        // at 1 (PAGE_PCODE, PAGE_PHONE).
        ArrayList<View> list = new ArrayList<View>();
        list.add(weiXinView);
        list.add(pcodeView);
        contentPager = (ZYViewPager) rootView.findViewById(R.id.login_content);
        contentPager.setCanScroll(false); // 禁止左右滑动，只能通过点击切换页面
        contentPager.setAdapter(new ViewsPagerAdapter(list));
        // true makes onPageSelected retitle the toolbar for each page.
        contentPager.setOnPageChangeListener(new PageChangeListener(true));

        currentPage = PAGE_LOGIN;

        agreementView = findViewById(R.id.useAgreement);
        privacyView = findViewById(R.id.privacyPolicy);
        agreementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPresenter != null) {
                    mPresenter.openUserAgreement();
                }
            }
        });

        privacyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPresenter != null) {
                    mPresenter.openPrivacy();
                }
            }
        });

        LoginModel.setLoginState(0);
    }

    /**
     * Fills the code view with the device number only when a number is found, the code view exists
     * and its phone field is still empty, so typed input is never overwritten; before any show
     * method this does nothing.
     */
    public void autoFillPhone(){
        String phone = DeviceUtil.getPhoneNumber(getActivity());
        if (!TextUtils.isEmpty(phone) && pcodeView != null && TextUtils.isEmpty(pcodeView.getPhoneNum())) {
            pcodeView.setPhoneNum(phone);
        }
    }

    /**
     * 修改密码界面
     * @param phoneNum 手机号
     */
    public void showChangePwdView(String phoneNum) {
        mToolbar.setTitle("修改密码");

        ViewStub vs = (ViewStub) rootView.findViewById(R.id.account_stub);
        vs.setLayoutResource(R.layout.account_main_changepwd);
        vs.inflate();
        vs.requestFocus();

        // On this screen index 0 is the code view and index 1 the change-password view; neither
        // gets the presenter, only the listeners.
        pcodeView = new LoginViewPcode(getActivity());
        changePwdView = new LoginViewChangePwdByPwd(getActivity());

        contentPager = (ZYViewPager) rootView.findViewById(R.id.login_content);
        contentPager.setCanScroll(false); // 禁止左右滑动，只能通过点击切换页面
        ArrayList<View> list = new ArrayList<View>();
        list.add(pcodeView);
        list.add(changePwdView);
        contentPager.setAdapter(new ViewsPagerAdapter(list));

        // The number is filled in before resetState; the forget-password listener is not wired on
        // this screen.
        pcodeView.setPhoneNum(phoneNum);
        pcodeView.resetState();
        pcodeView.setLoginListener(loginListener);
        pcodeView.setPcodeListener(pcodeListener);
        changePwdView.setListener(changePwdListener);

        // false keeps the fixed title on page changes.
        contentPager.setOnPageChangeListener(new PageChangeListener( false));
    }

    //绑定手机、设备验证都要显示的views
    public void initBindPhoneView(){

        mToolbar.setTitle(getResources().getString(R.string.account_phone_bind));

        ViewStub vs = (ViewStub) rootView.findViewById(R.id.account_stub);
        vs.setLayoutResource(R.layout.account_main_bindphone);
        vs.inflate();

        // Here the code view comes from the bind-phone layout itself and no pager is built, so
        // this path never assigns contentPager and setCurrentPage only records the index.
        pcodeView = (LoginViewPcode) rootView.findViewById(R.id.login_pcode);
        pcodeView.setLoginListener(loginListener);
        pcodeView.setPcodeListener(pcodeListener);
        pcodeView.setSubmitName(getResources().getString(R.string.btn_ok));

        newDeviceTip = (TextView) rootView.findViewById(R.id.login_new_divice_tip);
        newDeviceVerifyTip = (TextView) rootView.findViewById(R.id.login_new_divice_verify_tip);
        phoneLostLink = (TextView) rootView.findViewById(R.id.login_phone_lost);
    }

    /**
     * 设备验证界面
     */
    public void showIdentifyView(String phoneNum) {

    	// The shared bind-phone views are built first and the title is then replaced; a null or
    	// empty number gives an empty field that cannot be edited.
    	initBindPhoneView();
        mToolbar.setTitle(getResources().getString(R.string.account_phone_identify));
        pcodeView.setPhoneNum(TextUtils.isEmpty(phoneNum) ? "" : phoneNum);
        pcodeView.setNameEditable(false);

        gestureEnabled = true;
        newDeviceTip.setVisibility(View.VISIBLE);
        newDeviceVerifyTip.setVisibility(View.VISIBLE);
        newDeviceVerifyTip.setText(getResources().getString(R.string.account_safe_identify_tip));
        // Only the identify screen shows the phone-lost link and routes it to the presenter.
        phoneLostLink.setVisibility(View.VISIBLE);
        phoneLostLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.onPhoneLostLink();
            }
        });

        // Reports a show event with this screen's fixed page type and name.
        EventMapData data = new EventMapData();
        data.page_type = "account_code";
        data.page_name = "验证码校验账号";
        data.cli_res_type = "show";
        Util.showEvent(data);
    }

    /**
     * 绑定手机号界面
     */
    public void showBindPhoneView() {

    	// Uses the same base layout as showIdentifyView, but the phone field stays editable and
    	// the phone-lost link is left as laid out.
    	initBindPhoneView();
        newDeviceTip.setVisibility(View.VISIBLE);
        newDeviceVerifyTip.setVisibility(View.VISIBLE);
        newDeviceVerifyTip.setText(getResources().getString(R.string.account_safe_bind_tip));

        gestureEnabled = true;

        EventMapData data = new EventMapData();
        data.page_type = "account_phone";
        data.page_name = "手机号校验账号";
        data.cli_res_type = "show";
        Util.showEvent(data);
    }

    public void showLoginPage() {
        // Needs pcodeView, so a show method must have run first; onHide runs on the code view
        // before the pager leaves it.
        pcodeView.onHide();
        setCurrentPage(PAGE_LOGIN);
    }

    public void showPhonePage() {
        setCurrentPage(PAGE_PHONE);
    }

    public boolean isPhonePage() {
        return currentPage == PAGE_PHONE;
    }

    public boolean isLoginPage() {
        return currentPage == PAGE_LOGIN;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        // The index is stored before the null check, so it is kept even on screens without a
        // pager.
        this.currentPage = currentPage;
        if (contentPager != null) {
            contentPager.setScrollIndex(currentPage);
            contentPager.setCurrentItem(currentPage);
        }
    }

    public void setPasswordPhone(String phone) {
        if (passwordView != null) {
            passwordView.setPhoneNum(phone);
        }
    }

    /**
     * Takes a received SMS code, sets the get-code state with canGet false and an empty code, then
     * submits as if the user had pressed the button.
     */
    public void submitSmsCode(String code) {
        pcodeView.setSMSCode(code);
        pcodeView.setGetCode(false, true, "");
        pcodeView.submit();
    }

    public void showCodeFailTip() {
        pcodeView.setCodeFailVisible(View.VISIBLE);
    }

    public void updateGetCodeState(boolean canGet, boolean showInterval, String code) {
        pcodeView.setGetCode(canGet, showInterval, code);
    }

    @Override
    public boolean onBackPress() {
        return mPresenter.handleBackPress();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the pager index is saved, under "index"; screens without a pager save nothing.
        if (contentPager != null) {
            outState.putInt("index", contentPager.getCurrentItem());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null && contentPager != null) {
            // getInt gives 0 when the key is absent, so a bundle saved without a pager brings the
            // pager back to page 0; currentPage is left unchanged.
            int index = savedInstanceState.getInt("index");
            contentPager.setScrollIndex(index);
            contentPager.setCurrentItem(index, false);
        }
    }

    @Override
    protected void onFragmentResult(int resultCode, int resultType, Intent data) {
        // Copies the "phone" extra of a returned result into the password view; the result code
        // and type are not checked.
        if (data != null && passwordView != null) {
            passwordView.setPhoneNum(data.getStringExtra("phone"));
        }
    }

    @Override
    protected boolean enableGesture() {
        return gestureEnabled;
    }

    /**
     * Set by resumeLogin once the user continues in the dialog; while true, later logins in this
     * fragment skip the confirmation.
     */
    private boolean loginConfirmed = false;
    private LoginListener loginListener = new LoginListener() {
        @Override
        public void onLogin(LoginType loginType, String userName, String pwd) {
            // A login is held back when shouldShowLoginConfirm holds; the dialog is tagged
            // PAGE_PCODE so that continuing resubmits the code view.
            if (!loginConfirmed && shouldShowLoginConfirm()) {
                loginConfirmed = false;
                showLoginConfirmDialog(PAGE_PCODE);
                return;
            }

            mPresenter.login(loginType, userName, pwd, "");
        }
    };

    private ForgetPwdListener forgetPwdListener = new ForgetPwdListener() {
        @Override
        public void onForgetPwd() {
            mPresenter.forgetPwd();
        }
    };

    private PcodeListener pcodeListener = new PcodeListener() {
        @Override
        public void onGetCode(String userName, int type) {
            mPresenter.getCode(userName, type);
        }
    };

    private ThirdLoginListener thirdLoginListener = new ThirdLoginListener() {
        @Override
        public void onThirdLogin(LoginType type) {
            // Third-party logins use the PAGE_CHANGE_PWD tag, which resumeLogin maps to a WeChat
            // login.
            if (!loginConfirmed && shouldShowLoginConfirm()) {
                loginConfirmed = false;
                showLoginConfirmDialog(PAGE_CHANGE_PWD);
                return;
            }

            mPresenter.thirdLogin(type);
        }
    };

    private ChangePwdListener changePwdListener = new ChangePwdListener() {
        @Override
        public void onChangePwd(String userName, String code) {

            mPresenter.changePwd(userName, code);
        }
    };

    /**
     * True only when PrivilegeManager reports a privilege available (queried with false) and the
     * plugin side has no successful login yet.
     */
    public boolean shouldShowLoginConfirm() {
        return PrivilegeManager.getInstance().isPrivilegeAvailable(false)
                && !PluginRely.isLoginSuccess();
    }

    public void showLoginConfirmDialog(final int pageIndex) {
        ((ActivityBase)getActivity()).setDialogEventListener(new IDefaultFooterListener() {
            @Override
            public void onEvent(int eventCode, Object bundle) {
                // Only event code 11 resumes the login; any other code drops the attempt and
                // leaves loginConfirmed false.
                boolean isContinue = eventCode == 11;

                if (isContinue) {
                    resumeLogin(pageIndex);
                }
            }
        }, null);

        // The dialog request goes through the host activity's handler: arg1 carries the button
        // text array and obj the title and body strings.
        Message msg = new Message();
        String[] textForDialog = {"登录提醒",
                "登录后特权有丢失风险，有问题请联系客服"};
        msg.what = 3103;
        msg.arg1 = R.array.login_user_confirm_continue;
        msg.arg2 = 0;
        msg.obj = textForDialog;
        ((ActivityBase)getActivity()).getHandler().sendMessage(msg);
    }

    public void resumeLogin(int pageIndex) {
        // The flag is set before the replay, so the replayed call passes the guard in the listener
        // instead of reopening the dialog. PAGE_PCODE resubmits the code view, PAGE_CHANGE_PWD
        // replays a WeChat login, and any other value only sets the flag.
        loginConfirmed = true;
        if (pageIndex == PAGE_PCODE) {
            pcodeView.submit();
        } else if (pageIndex == PAGE_CHANGE_PWD) {
            thirdLoginListener.onThirdLogin(LoginType.ThirdPlatformWeixin);
        }
    }

    /**
     * Serves a fixed list of prebuilt views; the object for each page is the view itself, so
     * isViewFromObject compares identities.
     */
    private class ViewsPagerAdapter extends PagerAdapter {
        private ArrayList<View> views;

        public ViewsPagerAdapter(ArrayList<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = views.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        private boolean showTitle;//是否显示Title的文字

        public PageChangeListener(boolean showTitle) {
            this.showTitle = showTitle;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // With showTitle, index 0 gets the login title and any other index the phone-login
            // title; returning to index 0 also calls onShow on the code view.
            if (showTitle) {
                mToolbar.setTitle(position == PAGE_LOGIN ? "登录" : "手机号登录");
                if(position == PAGE_LOGIN){
                    pcodeView.onShow();
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
}
