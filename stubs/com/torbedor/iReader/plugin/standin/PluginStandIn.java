// Stand-in for the app's plugin packages (search, PDF, Office, audio player, book store/detail
// pages, dictionary), which are separate modules no registry serves; the read-aloud plugin is an
// engine with no page, so it is not carried and the app takes its paths for a missing one. One plain page for
// every screen: it names the plugin, the screen and the arguments it was started with. The
// dictionary (Dict) knows no words and answers so for every word looked up.
package com.torbedor.iReader.plugin.standin;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.dict.DictParaphrasisInfo;
import com.torbedor.iReader.dict.TranslateWordListener;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.util.Arrays;
import java.util.TreeSet;

public class PluginStandIn extends BaseFragment {

    /** The dictionary plugin; its meta file names {@link Dict} as the dictionary it looks words up in. */
    public static final String DICT = "plugin_dict2";
    /** The plugin ids this stand-in package provides. */
    public static final String[] PLUGINS = {"pluginwebdiff_search", "pluginwebdiff_pdf", "plugin_office",
            "pluginwebdiff_djbookstore",
            "pluginwebdiff_djbookdetail", "pluginwebdiff_bookstore2", DICT};
    public static final double VERSION = 1.0;

    public static boolean provides(String pluginId) {
        return Arrays.asList(PLUGINS).contains(pluginId);
    }

    /** The dictionary plugin's dictionary: it holds no words, so each word's answer is that it has no entry for it. */
    public static class Dict implements PluginRely.IDict {

        @Override
        public String translateSupportBy() {
            return DICT;
        }

        @Override
        public void translateWord(final String word, final TranslateWordListener listener) {
            final DictParaphrasisInfo.DictCxsInfo meaning = new DictParaphrasisInfo.DictCxsInfo();
            meaning.mJxs = new String[]{"词典中没有“" + word + "”的释义"};
            // answered on the main thread after the call, as a lookup in a word database is
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    DictParaphrasisInfo info = new DictParaphrasisInfo();
                    info.mYbsInfos = new DictParaphrasisInfo.DictYbsInfo[]{new DictParaphrasisInfo.DictYbsInfo()};
                    info.mYbsInfos[0].mCxsInfo = new DictParaphrasisInfo.DictCxsInfo[]{meaning};
                    listener.TranslateOk(info);
                }
            });
        }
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
