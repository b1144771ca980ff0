/*
 * Keeps mutable static flags for dialogs, sync prompts and folder guides shown over the bookshelf,
 * and folds them together with two external dialog sources into a single yes-or-no check.
 */
package com.torbedor.iReader.plugin;

import com.torbedor.iReader.globalDialog.GlobalDialogState;
import com.torbedor.iReader.reject.VersionCode;

import dialog.BookshelfDialogManager;

@VersionCode(750)
public class GlobalFieldRely
{
    @VersionCode(750)
    public static boolean isShowingGlobalDialog = false;
    @VersionCode(760)
    public static boolean isShowShelfSync       = false;
    @VersionCode(710000)
    public static boolean isShowingFolderGuide = false;

    @VersionCode(760)
    public static boolean isShowingDialogOnBookshelf()
    {
        // Short-circuits on the first true source, so later sources are not consulted once an
        // earlier one reports a dialog.
        return isShowingGlobalDialog ||
                BookshelfDialogManager.getInstance().isDialogShowing() ||
                GlobalDialogState.isShowing ||
                isShowShelfSync ||
                isShowingFolderGuide ;
    }
}
