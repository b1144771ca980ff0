/*
 * Resources subclass that only passes the asset manager, display metrics and configuration to the
 * platform constructor; its type alone lets the host recognise plugin resources.
 */
package com.torbedor.iReader.plugin;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Resources that also see plugin packages; paired with {@link PluginClassLoader}. The host checks
 * for it by class.
 */
public class PluginResources extends Resources {

    public PluginResources(AssetManager assets, DisplayMetrics metrics, Configuration config) {
        super(assets, metrics, config);
    }
}
