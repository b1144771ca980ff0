/*
 * Plain data holder with public fields and no logic; how mType and mUrl are acted on is left to
 * the fee page.
 */
package com.torbedor.iReader.core.serializedEpub.bean;

/**
 * A button shown on a chapter's fee page: its label, what it does (type) and the link it opens.
 */
public class FeeButton {

    /** True for the highlighted (main) button. */
    public boolean isLight;

    public String mName;

    public String mType;

    public String mUrl;
}
