package com.torbedor.iReader.hotfix;

/**
 * What an installed plugin package says about itself: its id and version. The debug screen
 * (DgViewFragment.addManifest) shows one row per installed plugin; this build installs none.
 */
public class Plug_Manifest {

    public final String id;
    public final String version;

    public Plug_Manifest(String id, String version) {
        this.id = id;
        this.version = version;
    }

    @Override
    public String toString() {
        return "插件：" + id + "，版本：" + version;
    }
}
