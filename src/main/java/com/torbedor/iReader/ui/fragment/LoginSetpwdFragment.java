/*
 * Shows the set-password screen: onAttach creates the SetPwdPresenter, onCreateView inflates the
 * form and hands each submitted password to the presenter, and the navigation button calls the
 * presenter's onBack. The arguments carry the pcodeSid and isForgetPwd values given to
 * newInstance.
 */
package com.torbedor.iReader.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.account.Login.model.LoginModel;
import com.torbedor.iReader.account.Login.ui.LoginViewSetPwd;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.SetPwdPresenter;

public class LoginSetpwdFragment extends BaseFragment<SetPwdPresenter> {

    private LoginViewSetPwd.SubmitPwdListener submitListener = new LoginViewSetPwd.SubmitPwdListener() {

        @Override
        public void onSubmitPwd(String pwd) {
            mPresenter.submitPwd(pwd);
        }
    };

    public static LoginSetpwdFragment newInstance(String pcodeSid, boolean isForgetPwd) {
        LoginSetpwdFragment fragment = new LoginSetpwdFragment();
        // Both keys are always written, so a null pcodeSid is stored as null rather than left out.
        Bundle bundle = new Bundle();
        bundle.putString("pcodeSid", pcodeSid);
        bundle.putBoolean("isForgetPwd", isForgetPwd);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected boolean enableGesture() {
        // Gestures are always off for this screen, whatever the arguments.
        return false;
    }

    @Override
    protected int onCreateAnimation(boolean enter) {
        // Entering returns a style resource and leaving an anim resource; both go to the base
        // class as plain ints.
        if (enter) {
            return R.style.pushBottomInAnimation;
        } else {
            return R.anim.options_panel_exit;
        }
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle("设置密码");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setPresenter(new SetPwdPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.account_main_setpwd, null);
        LoginViewSetPwd setPwdView = (LoginViewSetPwd) v.findViewById(R.id.setpwd);
        setPwdView.setOnClickSubmitPwdListener(submitListener);
        // The LoginModel set-password state is set to 1 each time the view is created.
        LoginModel.setSetPwdState(1);
        return v;
    }

    @Override
    public void onNavigationClick(View v) {
        mPresenter.onBack();
    }

}
