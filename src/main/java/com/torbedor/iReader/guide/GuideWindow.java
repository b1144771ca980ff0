package com.torbedor.iReader.guide;

/**
 * A guide layer over a whole screen (e.g. the reader's first-use guide); it is a {@link GuideView}
 * that the screen keeps so that keys can dismiss it while it shows.
 */
public class GuideWindow extends GuideView {
}
