/*
 * Keeps the last header offset the book store passes in and applies it as the vertical translation
 * each time the view is attached to a window. Setting the offset only records it; the move happens
 * on the next attach.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A view floating over a page (for instance an activity entry) that follows the book-store
 * header: the store moves it by the header's offset and tells it that offset through
 * {@link #setOutsideOffset(int)}. A page that is taken out of its pager and put back keeps the
 * offset, so the view is moved back to where the header is when it is attached again.
 */
public class FloatView extends FrameLayout {

    private int outsideOffset;

    public FloatView(Context context) {
        super(context);
    }

    public FloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The vertical offset, in pixels, of the header this view follows. */
    public void setOutsideOffset(int offset) {
        outsideOffset = offset;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Without this, the view would come back at its laid-out place after reattaching. For
        // example, an offset of -120 draws it 120 px higher.
        setTranslationY(outsideOffset);
    }
}
