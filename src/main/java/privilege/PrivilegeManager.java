/*
 * Gives the rest of the app one lazily created entry point for privilege checks, updates, server
 * refresh and opening purchase pages. All data goes through one PrivilegeStore, which loads saved
 * values when the manager is first created. Membership needs status 1 and an expiry later than the
 * current time, and optionally a successful login. It also switches reader settings back to
 * defaults: restoreReadSettings runs only for non-members, while resetLayoutModes always clears
 * two-page and vertical layout.
 */
package privilege;

import android.support.annotation.NonNull;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.StringHelper;

/**
 * 特权管理类，提供获取特权信息的相关接口
 */
public class PrivilegeManager {
    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static PrivilegeManager instance;

    /**
     * Built together with the manager, so stored values are read when getInstance is first called.
     */
    @NonNull
    private PrivilegeStore repository = new PrivilegeStore();

    /**
     * The lock is taken only while the instance is still null, and the second null check stops two
     * threads from each building one.
     */
    public static PrivilegeManager getInstance() {
        if (instance == null) {
            synchronized (PrivilegeManager.class) {
                if (instance == null) {
                    instance = new PrivilegeManager();
                }
            }
        }

        return instance;
    }

    private boolean isValid() {
        return repository.isPrivilegeValid();
    }

    /**
     * 检查当前用户是否是会员
     *
     * @param isLogoutCheck 是否需要登陆检查
     * @return true:会员，false:非会员
     */
    public boolean isPrivilegeAvailable(boolean isLogoutCheck) {
        // With the check on, a logged-out user is never treated as a member, whatever the stored
        // values say.
        if (isLogoutCheck && !PluginRely.isLoginSuccess()) {
            return false;
        }

        return isValid();
    }

    /**
     * 更新会员信息
     *
     * @param info 最新的会员信息
     */
    public void updatePrivilege(PrivilegeData info) {
        // A null argument is ignored, and only fields that changed are saved and broadcast.
        repository.updateInfo(info);
    }

    public void updatePrivilegeFields(int status, long expireTime, String fullScreenOrderUrl, String halfScreenOrderUrl,
                                      String expireTimeDate) {
        // Swaps the two links into the PrivilegeData constructor's order, half-screen first and
        // then full-screen.
        repository.updateInfo(new PrivilegeData(status, halfScreenOrderUrl, fullScreenOrderUrl, expireTime, expireTimeDate));
    }

    /**
     * 当前会员信息重置
     */
    public void reset() {
        repository.reset();
    }

    /**
     * 从服务端重新获取一次特权信息
     */
    public void fetchFromServer() {
        // The reply arrives later and is stored through PrivilegeStore.onSuccess; while a request
        // is pending, another call does nothing.
        repository.requestRefresh();
    }

    /** As {@link #fetchFromServer()}; {@code type} and {@code isLogoutCheck} are kept for the callers' form. */
    public void refresh(int type, boolean isLogoutCheck) {
        fetchFromServer();
    }

    /**
     * 展示会员页面
     *
     * @param type          {@link PrivilegeConstants#TYPE_FULL_SCREEN}表示全屏，{@link PrivilegeConstants#TYPE_HALF_SCREEN}表示半屏
     * @param isLogoutCheck 是否需要登陆检查，true表示需要检查
     */
    public void openPrivilegePage(int type, boolean isLogoutCheck) {
        // A logged-out user is sent to login, and the page is not opened afterwards.
        if (isLogoutCheck && !PluginRely.isLoginSuccess()) {
            PluginRely.login(PluginRely.getCurrActivity());
            return;
        }

        String url = getPrivilegeUrl(type);

        if (StringHelper.isEmpty(url)) {
            return;
        }

        // Every type other than half-screen takes this branch, and only this branch passes the
        // link through URL.appendURLParam.
        if (type != PrivilegeConstants.TYPE_HALF_SCREEN) {
            PluginRely.startActivityOrFragment(APP.getCurrActivity(), URL.appendURLParam(url), null);
        } else {
            ActivityFee.launch(APP.getCurrActivity(), url);
        }
    }

    /**
     * 获取用户会员跳转链接
     *
     * @param type {@link PrivilegeConstants#TYPE_FULL_SCREEN}或者{@link PrivilegeConstants#TYPE_HALF_SCREEN}
     */
    public String getPrivilegeUrl(int type) {
        // Stays null for any type other than 0 or 1. For those two the store substitutes a default
        // link when none is stored, so the result is not empty.
        String url = null;

        switch (type) {
            case PrivilegeConstants.TYPE_HALF_SCREEN:
                url = repository.getHalfScreenUrl();
                break;
            case PrivilegeConstants.TYPE_FULL_SCREEN:
                url = repository.getFullScreenUrl();
                break;
            default:
                break;
        }

        return url;
    }

    /**
     * 非特权用户时恢复阅读设置
     */
    public void restoreReadSettings() {
        // Members keep their settings; the rest of the method runs only for users who are not
        // members.
        if (isPrivilegeAvailable(false)) {
            return;
        }

        //判断屏幕方向相关
        if (ConfigMgr.getInstance().getReadConfig().mScreenDirection != 0) {
            // Direction 0 is the value restored for users who are not members.
            ConfigMgr.getInstance().getReadConfig().changeScreenDirctionTo(0);
        }

        //判断滚动翻页模式相关
        if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode
                == Integer.parseInt(APP.getString(R.string.pageturn_effect_scroll_value))) {
            // Replaces the scroll page-turn effect with the page effect; both values are parsed
            // from string resources, and any other effect is left unchanged.
            ConfigMgr.getInstance().getReadConfig().changeTurnBookEffectTo(Integer.parseInt(APP.getString(R.string.pageturn_effect_page_value)));
        }
    }

    /**
     * 关闭双页模式和竖排布局模式
     */
    public static void resetLayoutModes() {
        // Runs with no privilege check, so any caller turns both modes off.
        if (ConfigMgr.getInstance().getReadConfig().mEnableTwoPage) {
            ConfigMgr.getInstance().getReadConfig().enableTwoPage(false);
        }
        if (ConfigMgr.getInstance().getReadConfig().mIsVLayout) {
            ConfigMgr.getInstance().getReadConfig().changeHVLayout(false);
        }
    }
}
