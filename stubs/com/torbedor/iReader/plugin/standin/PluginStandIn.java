// Stand-in for the app's plugin packages (search, PDF, Office, audio player, book store/detail
// pages), which are separate modules no registry serves; the dictionary and read-aloud plugins are
// engines with no page, so none is carried and the app takes its paths for a missing one. One plain page for
// every screen: it names the plugin, the screen and the arguments it was started with.
package com.torbedor.iReader.plugin.standin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.util.Arrays;
import java.util.TreeSet;

public class PluginStandIn extends BaseFragment {

    /** The plugin ids this stand-in package provides. */
    public static final String[] PLUGINS = {"pluginwebdiff_search", "pluginwebdiff_pdf", "plugin_office",
            "pluginwebdiff_djbookstore",
            "pluginwebdiff_djbookdetail", "pluginwebdiff_bookstore2"};
    public static final double VERSION = 1.0;

    public static boolean provides(String pluginId) {
        return Arrays.asList(PLUGINS).contains(pluginId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        StringBuilder note = new StringBuilder(String.valueOf(args.get(PluginManager.KEY_SCREEN)));
        for (String key : new TreeSet<>(args.keySet())) {
            if (!key.equals(PluginManager.KEY_PLUGIN) && !key.equals(PluginManager.KEY_SCREEN)) {
                note.append('\n').append(key).append(" = ").append(args.get(key));
            }
        }
        return UiUtil.noticePage(getActivity(), String.valueOf(args.get(PluginManager.KEY_PLUGIN)), note.toString());
    }
}
