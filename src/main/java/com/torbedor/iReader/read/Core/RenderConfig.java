/*
 * Built in two steps: the constructor fixes the colours and the background choice, and the chained
 * setters fill in the font, info bar and spacing. Every setter returns this so the calls can be
 * strung together, and the getters only read. Values that are never set keep Java's zero defaults,
 * for example margins of 0 and a null font family.
 */
package com.torbedor.iReader.read.Core;

/**
 * The look of the reading page, as handed to the layout core, page renderers and ads: colours and
 * background, font, margins, padding and the info bar, sizes in px.
 */
public class RenderConfig {

    private final int bgColor;
    private final int fontColor;
    private final String bgImgPath;
    private final boolean useBgImgPath;

    private String fontFamily;
    private float defFontSize;
    private float fontSize;
    private float infobarFontSize;
    private int infoBarHeight;
    /** Left, top, right, bottom. */
    private final int[] margin = new int[4];
    /**
     * Uses the same left, top, right, bottom order as margin; the getters read the fixed indices 0
     * to 3.
     */
    private final int[] padding = new int[4];

    public RenderConfig(int bgColor, int fontColor, String bgImgPath, boolean useBgImgPath) {
        this.bgColor = bgColor;
        this.fontColor = fontColor;
        this.bgImgPath = bgImgPath;
        this.useBgImgPath = useBgImgPath;
    }

    /** The page text: its family, the core's default size and the size in use (0 for the default). */
    public RenderConfig setFont(String family, float defSize, float size) {
        fontFamily = family;
        defFontSize = defSize;
        // A size of 0 or less falls back to the default; for example setFont(f, 42, 0) gives a
        // font size of 42, and setFont(f, 42, 50) gives 50.
        fontSize = size > 0 ? size : defSize;
        return this;
    }

    /** The info bar (chapter name, time, battery): its font size and height. */
    public RenderConfig setInfoBar(float fontSize, int height) {
        infobarFontSize = fontSize;
        infoBarHeight = height;
        return this;
    }

    /** The space outside ({@code margin}) and inside ({@code padding}) the page's text, each left, top, right, bottom. */
    public RenderConfig setSpace(int[] margin, int[] padding) {
        // Copies exactly four entries from each array into arrays this object owns, so later
        // changes to the caller's arrays don't reach it. An array shorter than four throws
        // IndexOutOfBoundsException, and if only padding is short, margin has already been
        // overwritten.
        System.arraycopy(margin, 0, this.margin, 0, 4);
        System.arraycopy(padding, 0, this.padding, 0, 4);
        return this;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public float getDefFontSize() {
        return defFontSize;
    }

    public float getFontSize() {
        return fontSize;
    }

    public float getInfobarFontSize() {
        return infobarFontSize;
    }

    public int getInfoBarHeight() {
        return infoBarHeight;
    }

    public int getMarginLeft() {
        return margin[0];
    }

    public int getMarginTop() {
        return margin[1];
    }

    public int getMarginRight() {
        return margin[2];
    }

    public int getMarginBottom() {
        return margin[3];
    }

    public int getPaddingLeft() {
        return padding[0];
    }

    public int getPaddingTop() {
        return padding[1];
    }

    public int getPaddingRight() {
        return padding[2];
    }

    public int getPaddingBottom() {
        return padding[3];
    }

    public int getBgColor() {
        return bgColor;
    }

    public int getFontColor() {
        return fontColor;
    }

    public String getBgImgPath() {
        return bgImgPath;
    }

    /** True if the page background is the image at {@link #getBgImgPath()} rather than the colour. */
    public boolean isUseBgImgPath() {
        return useBgImgPath;
    }
}
