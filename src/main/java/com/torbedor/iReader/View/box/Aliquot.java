/*
 * A plain data holder that Line_SeekBar.button reads to choose an image, text or sign label and
 * the step to apply.
 */
package com.torbedor.iReader.View.box;

/**
 * One step button beside a {@link Line_SeekBar}: its icon and text (resource ids, 0 for none),
 * whether it is the first (left) one, and the signed step it moves the bar by.
 */
public class Aliquot {

    public int mImageId;
    public int mTextId;
    public int mIsFirst;
    /** The step, e.g. -1 for a "previous" button, +1 for a "next" one. */
    public int mAliquotValue;

    /**
     * mAliquotValue is left at 0, so the step must be set separately or the button does not move
     * the bar.
     */
    public Aliquot(int imageId, int textId, int isFirst) {
        mImageId = imageId;
        mTextId = textId;
        mIsFirst = isFirst;
    }
}
