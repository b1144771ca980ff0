/*
 * Forgot-password screen built on LoginViewPcode: the view's get-code and submit events are
 * forwarded to the presenter, and the presenter's results come back through showSmsCode,
 * showCodeFail and updateGetCode. Back navigation is handed to the presenter, and swipe gestures
 * are turned off.
 */
package com.torbedor.iReader.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.account.Login.ui.LoginViewPcode;
import com.torbedor.iReader.account.Login.ui.LoginListener;
import com.torbedor.iReader.account.Login.ui.PcodeListener;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.LoginForgetpwdPresenter;

public class LoginForgetpwdFragment extends BaseFragment<LoginForgetpwdPresenter> {
    private LoginViewPcode loginView;
    private View rootView;

    public LoginForgetpwdFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The presenter is made on attach rather than in the constructor, so a fresh one is set
        // each time the fragment attaches, before any view event can reach it.
        setPresenter(new LoginForgetpwdPresenter(this));
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.account_forgetpwd, null);
        loginView = (LoginViewPcode) rootView.findViewById(R.id.login_view);

        loginView.setLoginListener(loginListener);
        loginView.setPcodeListener(pcodeListener);

        loginView.setSubmitName("提交");
        loginView.initView();
        return rootView;
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle("忘记密码");
    }

    @Override
    protected boolean enableGesture() {
        return false;
    }

    @Override
    public void onNavigationClick(View view) {
        mPresenter.onBack();
    }

    private LoginListener loginListener = new LoginListener() {
        @Override
        public void onLogin(LoginType loginType, String userName, String pwd) {
            // The loginType from the view is ignored; every submit from this screen is sent as
            // LoginType.Forget.
            mPresenter.login(LoginType.Forget, userName, pwd);
        }
    };

    private PcodeListener pcodeListener = new PcodeListener() {

        @Override
        public void onGetCode(String phone, int type) {
            // The third argument is the same fixed string for every code request from this screen.
            mPresenter.getPcode(phone, type, "1");
        }
    };


    public void showSmsCode(String code) {
        loginView.setSMSCode(code);
        // Once a code arrives, the get-code control is disabled with countdown on and no message.
        // Submit state is then rechecked, since the code field is now filled.
        loginView.setGetCode(false, true, "");
        loginView.updateSubmitState();
    }

    public void showCodeFail() {
        loginView.setCodeFailVisible(View.VISIBLE);
    }

    public void updateGetCode(boolean enable, boolean countDown, String message) {
        loginView.setGetCode(enable, countDown, message);
    }

    @Override
    protected int onCreateAnimation(boolean enter) {
        int resId;
        // Entering returns a style resource id and leaving returns an anim resource id.
        if (enter) {
            resId = R.style.pushBottomInAnimation;
        } else {
            resId = R.anim.options_panel_exit;
        }
        return resId;
    }

}
