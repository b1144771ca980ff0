/*
 * Keeps plugin install state on disk: a plugin counts as installed when its folder holds a
 * properties file with id, version and page class. Every lookup goes through readMeta, which first
 * runs the one-time install of all carried packages if the plugin root folder is missing. Because
 * of this, isInstall, getVersion and startPage see bundled plugins without any setup call. install
 * writes the meta file, offerInstall wraps it in a confirm dialog, and startPage loads the page
 * class the meta names.
 */
package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.dync.DyncPlugin;
import com.torbedor.iReader.plugin.standin.PluginStandIn;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.vellelor.iReader.dj.zhdu.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Installs and looks after the app's plugins. A plugin is installed in its folder
 * ({@link DyncPlugin#getPluginPath}) when that folder holds its {@link #META} file, which names
 * the plugin's id, version and the class of the page its screens open in. The plugin packages
 * this build carries ({@link PluginStandIn}) are installed on the app's first start; one removed
 * later is offered for install again when it is needed.
 */
public class PluginManager {

    /** The file in a plugin's folder that marks it installed. */
    public static final String META = "plugin.meta";
    /** Argument keys under which a plugin page gets its plugin id and screen name. */
    public static final String KEY_PLUGIN = "pluginId";
    public static final String KEY_SCREEN = "pluginScreen";

    /** Installs the bundled ad plugin; none is bundled, so nothing happens. */
    public static void installAdPlugin() {
    }

    /** Called from the crash handler to drop plugins that may have caused the crash; none loaded. */
    public static void onCrash(Context context) {
    }

    /** Whether the plugin {@code pluginId} is installed (its folder holds its meta file). */
    public static boolean isInstall(String pluginId) {
        return readMeta(pluginId) != null;
    }

    /** The installed version of {@code pluginId}, 0 when it is not installed. */
    public static double getVersion(String pluginId) {
        Properties meta = readMeta(pluginId);
        // A missing "version" key reads as 0, the same as not installed. A value that is not a
        // number makes parseDouble throw NumberFormatException.
        return meta == null ? 0 : Double.parseDouble(meta.getProperty("version", "0"));
    }

    /**
     * Loads the newest installed version of diff plugin {@code pluginId} so its classes can be
     * used; the packages this build carries are on the app's class path, so there is nothing to load.
     */
    public static void loadLastVersionDiffPlugin(String pluginId) {
    }

    /**
     * Installs {@code pluginId} from the packages this build carries, writing its meta file (the
     * dictionary plugin's names its dictionary class as its package). Returns false when no
     * package of it is carried or the folder cannot be written.
     */
    public static synchronized boolean install(String pluginId) {
        // Only ids carried by PluginStandIn can be installed; the version and page class written
        // below come from the build itself.
        if (!PluginStandIn.provides(pluginId)) {
            return false;
        }
        File dir = new File(DyncPlugin.getPluginPath(pluginId));
        Properties meta = new Properties();
        meta.setProperty("id", pluginId);
        meta.setProperty("version", String.valueOf(PluginStandIn.VERSION));
        // Every carried plugin shares one page class. startPage later loads it by this name and
        // tells screens apart by the KEY_SCREEN argument.
        meta.setProperty("page", PluginStandIn.class.getName());
        if (PluginStandIn.DICT.equals(pluginId)) {
            meta.setProperty("package", PluginStandIn.Dict.class.getName());
        }
        // If the folder does not exist and mkdirs fails, the install stops before any meta file is
        // written.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        // The meta file is written last, so a failure before this point leaves the plugin reported
        // as not installed.
        try (OutputStream out = new FileOutputStream(new File(dir, META))) {
            meta.store(out, null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Asks the user whether to install {@code pluginId}; when the install succeeds
     * {@code onInstalled} (may be null) runs, else the user is told it failed.
     */
    public static void offerInstall(final String pluginId, final Runnable onInstalled) {
        APP.showDialog(APP.getString(R.string.ask_tital), APP.getAppContext().getString(R.string.plugin_install_ask, pluginId),
                R.array.alert_btn_d, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int id, Object data) {
                        // Only footer button id 11 installs; any other id returns without doing
                        // anything.
                        if (id != 11) {
                            return;
                        }
                        if (!install(pluginId)) {
                            APP.showToast(R.string.plugin_install_fail);
                        } else if (onInstalled != null) {
                            onInstalled.run();
                        } else {
                            APP.showToast(R.string.plugin_installed);
                        }
                    }
                }, null);
    }

    /**
     * Starts screen {@code screen} of the installed plugin {@code pluginId} from {@code activity}
     * with {@code args}: the plugin's page class is loaded by name; a fragment page opens over the
     * activity's screens, an activity page is started with {@code args} as extras. Returns false
     * when the plugin is not installed or its page cannot be started there.
     */
    public static boolean startPage(Activity activity, String pluginId, String screen, Bundle args) {
        Properties meta = readMeta(pluginId);
        if (meta == null || activity == null) {
            return false;
        }
        // Copied so the caller's Bundle is not changed by the two keys added below.
        Bundle pageArgs = args == null ? new Bundle() : new Bundle(args);
        pageArgs.putString(KEY_PLUGIN, pluginId);
        pageArgs.putString(KEY_SCREEN, screen);
        try {
            // The class comes from the meta "page" value through the activity's class loader; a
            // class that cannot be found ends in the catch below as false.
            Class<?> page = activity.getClassLoader().loadClass(meta.getProperty("page"));
            if (Activity.class.isAssignableFrom(page)) {
                activity.startActivity(new Intent(activity, page).putExtras(pageArgs));
                return true;
            }
            // Fragment pages need an ActivityBase with a cover fragment manager; checking for null
            // keeps the call below from failing.
            if (!(activity instanceof ActivityBase) || ((ActivityBase) activity).getCoverFragmentManager() == null) {
                return false;
            }
            ((ActivityBase) activity).getCoverFragmentManager().startFragment((BaseFragment) page.newInstance(), pageArgs);
            return true;
        } catch (ReflectiveOperationException | ClassCastException e) {
            return false;
        }
    }

    /** The meta file of {@code pluginId}, or null when it is not installed. */
    private static Properties readMeta(String pluginId) {
        if (pluginId == null || pluginId.length() == 0) {
            return null;
        }
        // Runs before every read, so the very first query for any plugin on a fresh install
        // already finds the carried packages.
        installBundledOnFirstStart();
        File file = new File(DyncPlugin.getPluginPath(pluginId), META);
        if (!file.isFile()) {
            return null;
        }
        Properties meta = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            meta.load(in);
            return meta;
        } catch (IOException e) {
            return null;
        }
    }

    /** On the app's first start (no plugin folder yet) installs every plugin this build carries. */
    private static synchronized void installBundledOnFirstStart() {
        // The path for an empty id serves as the plugin root. Once it exists this returns at once,
        // so later starts never reinstall anything.
        File root = new File(DyncPlugin.getPluginPath(""));
        if (root.isDirectory()) {
            return;
        }
        // Both this method and install hold the class lock. Another thread calling readMeta
        // meanwhile waits on that lock, then finds the folder already made.
        root.mkdirs();
        for (String id : PluginStandIn.PLUGINS) {
            install(id);
        }
    }
}
