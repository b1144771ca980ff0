package com.torbedor.iReader.theme;

/**
 * The app's skins.
 */
public interface ITheme {

    /** Name of the built-in skin (the string theme_default_title). */
    String DEFAULT_SKIN_NAME = "默认";
}
