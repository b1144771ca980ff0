/*
 * Value object for one selectable style entry, with a no-argument constructor as well as the one
 * that fills both id and summary.
 */
package com.torbedor.iReader.read.Config;

/**
 * An entry of the theme/style/layout lists as the settings windows hand it back: its id (e.g.
 * "theme_user"), which is also its setting's {@link #name}, and the name shown ({@link #summary}).
 */
public class StyleItem extends ConfigSummary {

    public String id;

    public StyleItem() {
    }

    public StyleItem(String id, String summary) {
        // The id goes up to ConfigSummary and is also kept in id, so the two fields start out
        // equal.
        super(id, summary);
        this.id = id;
    }
}
