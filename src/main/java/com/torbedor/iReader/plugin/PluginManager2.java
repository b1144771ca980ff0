/*
 * Dictionary plugin that works out where its word lookups come from. getDictPackage lazily reads
 * the "package" entry of the plugin's meta file through loadDict. getDict turns that name into a
 * dictionary: a class implementing PluginRely.IDict is built by name. Any other name becomes an
 * adapter that forwards words to DictWrapper and reports the name as its source.
 */
package com.torbedor.iReader.plugin;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The newer dictionary plugin ("plugin_dict2"): it looks words up in the dictionary app package
 * named in its meta file ("package"); {@link #loadDict()} reads that name once the plugin is
 * installed.
 */
public class PluginManager2 extends InstallablePlugin {

    private static final String SEARCH_URL = "https://m.youdao.com/dict?le=eng&q=";

    private final String pluginId;
    private String dictPackage;

    public PluginManager2(String pluginId) {
        super(pluginId);
        this.pluginId = pluginId;
    }

    /** The address of the plugin's web lookup of {@code word}. */
    public static String getSearchUrl(String word) {
        // A null word is looked up as empty, and Uri.encode escapes spaces and reserved characters
        // before the word is appended.
        return SEARCH_URL + Uri.encode(word == null ? "" : word);
    }

    /** Reads the dictionary package from the installed plugin; nothing when it is not installed. */
    public void loadDict() {
        File meta = new File(PluginUtil.getPlugDir(pluginId) + PluginManager.META);
        if (!meta.isFile()) {
            // Cleared when the file is missing or unreadable, so a name from an earlier install is
            // not kept.
            dictPackage = null;
            return;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(meta)) {
            properties.load(in);
            dictPackage = properties.getProperty("package");
        } catch (IOException e) {
            dictPackage = null;
        }
    }

    /** The dictionary package ({@link #loadDict()} run first while none is loaded), null when none is named. */
    public String getDictPackage() {
        // A null result is not remembered, so while the plugin is not installed every call reads
        // the disk again.
        if (dictPackage == null) {
            loadDict();
        }
        return dictPackage;
    }

    /**
     * The plugin's dictionary once installed (its package loaded first), null when it names no
     * dictionary package. A package that names a dictionary class of the plugin is that
     * dictionary, loaded by name as plugin pages are; any other looks words up in the app's word
     * database ({@link com.torbedor.iReader.dict.DictWrapper}) and names the package as source.
     */
    public PluginRely.IDict getDict() {
        final String source = getDictPackage();
        if (source == null) {
            return null;
        }
        try {
            // A name that loads as a class implementing IDict is returned as is. A class that does
            // not implement IDict, or a plain package name (which throws ClassNotFoundException),
            // falls through to the adapter.
            Object dict = Class.forName(source).newInstance();
            if (dict instanceof PluginRely.IDict) {
                return (PluginRely.IDict) dict;
            }
        } catch (ReflectiveOperationException e) {
            // a package, not a class: its words are in the word database
        }
        return new PluginRely.IDict() {
            @Override
            public String translateSupportBy() {
                return source;
            }

            @Override
            public void translateWord(String word, com.torbedor.iReader.dict.TranslateWordListener listener) {
                com.torbedor.iReader.dict.DictWrapper.translateWord(word, listener);
            }
        };
    }

    /** True when the plugin is installed in a version older than {@code newestVersion}. */
    public boolean isNeedUpdate(double newestVersion) {
        // Same test as PluginItem.hasUpdate: not installed gives false, whatever the newest
        // version is.
        return PluginManager.isInstall(pluginId) && PluginManager.getVersion(pluginId) < newestVersion;
    }
}
