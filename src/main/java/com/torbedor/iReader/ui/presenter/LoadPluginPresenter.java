/*
 * onCreate reads the "url" argument and posts loadPlugin to the fragment's handler. loadPlugin
 * retries every VIEW_WAIT_MS until the fragment has a view, then takes the plugin id from the URL
 * host and installs the plugin if needed. It then finishes the fragment and opens the plugin page
 * with the same arguments. A failure shows the error view with the URL.
 */
package com.torbedor.iReader.ui.presenter;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;

/**
 * Loads the plugin behind a "plugin://&lt;pluginId&gt;/&lt;page&gt;" URL for a
 * {@link LoadPluginFragment} (its argument "url"): a plugin that is not installed is installed,
 * then the page opens in the fragment's place with the fragment's arguments. A plugin that cannot
 * be installed ends on the fragment's error view, whose tap tries again.
 */
public class LoadPluginPresenter extends FragmentPresenter<LoadPluginFragment> {

    /** How long to wait before looking again when the fragment's views are not made yet. */
    private static final long VIEW_WAIT_MS = 100;

    public LoadPluginPresenter(LoadPluginFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = mView.getArguments();
        // A missing bundle or key gives a null url, which loadPlugin turns into the error view.
        final String url = args == null ? null : args.getString("url");
        // onCreate runs before the views exist; the result is shown once they do
        mView.getHandler().post(new Runnable() {
            @Override
            public void run() {
                loadPlugin(url);
            }
        });
    }

    /** Starts loading the plugin of {@code url}, showing progress and then the outcome. */
    public void loadPlugin(final String url) {
        if (mView.getView() == null) {
            // the handler's messages are dropped when the fragment is destroyed, which ends this
            mView.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadPlugin(url);
                }
            }, VIEW_WAIT_MS);
            return;
        }
        mView.setProgress("0%");
        String pluginId = pluginIdOf(url);
        // && binds tighter than ||, so this fails on a null id, or on a plugin that is not
        // installed and whose install fails; an installed plugin never calls install.
        if (pluginId == null || !PluginManager.isInstall(pluginId) && !PluginManager.install(pluginId)) {
            mView.showError(url);
            return;
        }
        mView.setProgress("100%");
        // The activity is read before finish destroys and detaches the fragment.
        android.app.Activity activity = mView.getActivity();
        mView.finish();
        com.torbedor.iReader.plugin.dync.DyncPlugin.startFragment(activity, url, mView.getArguments());
    }

    /** "plugin://pluginwebdiff_x/Page?a=b" gives "pluginwebdiff_x"; other URLs give null. */
    private static String pluginIdOf(String url) {
        // Null or empty gives no id, and so leads to the error view.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        // Only the "plugin" scheme yields an id; the host is the id, and the path names the page.
        return "plugin".equals(uri.getScheme()) ? uri.getHost() : null;
    }
}
