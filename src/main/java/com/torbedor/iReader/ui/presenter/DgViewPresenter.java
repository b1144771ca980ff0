/*
 * Builds three text rows for the debug screen from static configuration values and the Account
 * singleton, adding each one through the fragment's addText.
 */
package com.torbedor.iReader.ui.presenter;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.DebugConfig;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.ui.fragment.DgViewFragment;

/**
 * Fills the debug state screen: the server environment and address in use, the package's channel
 * and version, and the account. Plugins would add one manifest row each; this build installs
 * none (PluginManager), so none are listed.
 */
public class DgViewPresenter extends FragmentPresenter<DgViewFragment> {

    /**
     * Indexed by DebugConfig.env, which must lie between 0 and 3.
     */
    private static final String[] ENV_LABELS = {"", "灰度", "仿真", "正式"};

    public DgViewPresenter(DgViewFragment view) {
        super(view);
    }

    /** Adds the state rows to the screen. */
    public void loadData() {
        // Each addText call is one row; this first row spans two lines.
        mView.addText("环境：" + ENV_LABELS[DebugConfig.env] + "\n服务器：" + URL.URL_BASE_PHP);
        mView.addText("渠道：" + Device.channelId + "，内部版本号：" + Device.APP_UPDATE_VERSION);
        Account account = Account.getInstance();
        mView.addText("用户：" + account.getUserName() + (account.isLoggedIn() ? "（已登录）" : "（未登录）"));
    }
}
