/*
 * Adds no overrides, so every class lookup goes to the given parent loader.
 */
package com.torbedor.iReader.plugin;

/**
 * Class loader of plugin code, delegating to the host's loader. The host checks for it by class.
 */
public class PluginClassLoader extends ClassLoader {

    public PluginClassLoader(ClassLoader parent) {
        super(parent);
    }
}
