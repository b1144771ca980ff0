/*
 * Pairs a setting's stored name with the label shown for it; the settings lists map each name to
 * one of these.
 */
package com.torbedor.iReader.read.Config;

/**
 * A named reading setting (theme, style, layout) as listed in the settings windows.
 */
public class ConfigSummary {

    /** The setting's name, e.g. "theme_bg_yejian". */
    public String name;

    /** The name shown to the user. */
    public String summary;

    public ConfigSummary() {
    }

    public ConfigSummary(String name, String summary) {
        this.name = name;
        this.summary = summary;
    }
}
