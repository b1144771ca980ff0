/*
 * A plain holder that pairs a background image's display name with its file path; the empty
 * constructor leaves both null.
 */
package com.torbedor.iReader.read.Config;

/**
 * A background image offered in the background window: its name and the image file's path.
 */
public class BgImageConfig {

    public String name;

    public String imagePath;

    public BgImageConfig() {
    }

    public BgImageConfig(String name, String imagePath) {
        this.name = name;
        this.imagePath = imagePath;
    }
}
