package com.torbedor.iReader.read.Core;

/**
 * The colours and background of the reading page, as handed to page renderers and ads.
 */
public class RenderConfig {

    private final int bgColor;
    private final int fontColor;
    private final String bgImgPath;
    private final boolean useBgImgPath;

    public RenderConfig(int bgColor, int fontColor, String bgImgPath, boolean useBgImgPath) {
        this.bgColor = bgColor;
        this.fontColor = fontColor;
        this.bgImgPath = bgImgPath;
        this.useBgImgPath = useBgImgPath;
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
