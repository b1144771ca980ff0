/*
 * Backs a debug settings screen: it captures the current URL type, configure value, channel,
 * version and host as editable defaults, with labels 1 to 3 for the three URL types. saveConfig
 * writes the chosen values into the "com.torbedor.iReader.dg.SP" preferences and then calls
 * DebugConfig.reload; resetConfig clears that file and reloads.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DebugConfig;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.DgConfigFragment;

public class DgConfigPresenter extends FragmentPresenter<DgConfigFragment> {

    /**
     * The defaults are copied from the static values when the presenter is built, so later changes
     * to those values are not seen here.
     */
    public int defaultUrlType = DebugConfig.urlType;
    public int defaultConfigure = DebugConfig.configure;
    public String defaultChannel = Device.channelId;
    public String defaultVersion = Device.APP_UPDATE_VERSION;
    public String defaultHost = URL.URL_BASE_PHP;
    /**
     * -1 means no topic was chosen, and saveConfig then writes no topic.
     */
    public int topic = -1;

    public SparseArray<String> labels;

    public DgConfigPresenter(DgConfigFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLabels();
    }

    private void initLabels() {
        labels = new SparseArray<>();
        labels.put(1, "灰度");
        labels.put(2, "仿真");
        labels.put(3, "正式");
    }

    public void saveConfig(String configure, String channel, String version, String host) {
        SharedPreferences.Editor editor = IreaderApplication.getInstance().getSharedPreferences("com.torbedor.iReader.dg.SP", APP.getPreferenceMode()).edit();
        // The URL type is always written, but configure only when that type is 2; with any other
        // type the stored configure value stays as it was.
        editor.putInt("com.torbedor.iReader.UrlType", defaultUrlType);
        if (defaultUrlType == 2) {
            if (!TextUtils.isEmpty(configure)) {
                try {
                    // An unparsable string, for example "abc", is only logged, and the earlier
                    // defaultConfigure is written in its place.
                    defaultConfigure = Integer.parseInt(configure);
                } catch (NumberFormatException e) {
                    LOG.d(e.toString());
                }
                editor.putInt("com.torbedor.iReader.configure", defaultConfigure);
            }
        }

        // Empty channel, version or host strings are skipped, so the earlier stored values remain
        // rather than being cleared.
        if (!TextUtils.isEmpty(channel)) {
            editor.putString("com.torbedor.iReader.channel", channel);
        }

        if (!TextUtils.isEmpty(version)) {
            editor.putString("com.torbedor.iReader.innerversion", version);
        }

        if (!TextUtils.isEmpty(host)) {
            editor.putString("com.torbedor.iReader.custom_host", host);
        }

        if (topic != -1) {
            editor.putInt("com.torbedor.iReader.topic", topic);
        }

        // apply updates the in-memory preferences at once and writes to disk later, and
        // DebugConfig.reload runs only after that.
        editor.apply();
        DebugConfig.reload();
    }

    public void resetConfig() {
        // Removes every key in the debug preferences, including keys not set by saveConfig, before
        // reloading.
        IreaderApplication.getInstance().getSharedPreferences("com.torbedor.iReader.dg.SP", APP.getPreferenceMode()).edit().clear().apply();
        DebugConfig.reload();
    }
}
