// A plain stand-in for the app's native layout and rendering engine: what it asks of the reader while it lays out pages. What happened (opened, page and
// chapter changed, paging finished) goes to the reader's handler as messages, see LayoutCore.
package com.torbedor.iReader.JNI.ui;

import android.graphics.RectF;

public interface JNIEventCallback {

    /** The fee page of a chapter (0-based), or null. */
    JNIHtmlItem onLoadFeeHtml(int chapIndex);

    /** The HTML added at the end of a chapter, or null. */
    JNIHtmlItem onLoadPagePatchHtml(int chapIndex, int offset, boolean reload, boolean flag);

    /** The ad page at {@code index}, or null. */
    JNIHtmlItem onLoadPageAdHtml(int pageType, int index, RectF pageRect, RectF adRect, int adState, boolean insertAd);

    /** The idea count the info bar shows for the text between the two places. */
    String onLoadInformationIdeaCountEvent(int chapterIndex, float startPercent, int endChapterIndex, float endPercent);

    /** The selected text's rect changed. */
    void onSelectionRectChanged(RectF selectionRect);
}
