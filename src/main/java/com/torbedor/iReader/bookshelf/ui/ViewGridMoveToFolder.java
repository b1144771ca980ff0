/*
 * Sets up a GridView that fits as many item-width columns as the width allows, spreads the spare
 * space evenly between them and uses a transparent selector so taps show no highlight; both
 * constructors share init.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Grid of the folders the selected books can be moved to (see {@link MoveToFolderAdapter}).
 */
public class ViewGridMoveToFolder extends GridView {

    public ViewGridMoveToFolder(Context context) {
        super(context);
        init();
    }

    public ViewGridMoveToFolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setNumColumns(AUTO_FIT);
        setColumnWidth(BookImageView.ITEM_WIDTH);
        setStretchMode(STRETCH_SPACING_UNIFORM);
        setSelector(android.R.color.transparent);
    }
}
