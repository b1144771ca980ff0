/*
 * A single callback for a footer button. AlertDialogController calls it after closing the dialog
 * and always passes a null result.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

/**
 * Told which button of a dialog's footer was pressed. {@link AlertDialogController} reports
 * {@link AlertDialogController#EVENT_RIGHT} (11) for the right, confirming button and
 * {@link AlertDialogController#EVENT_LEFT} (12) for the left one.
 */
public interface IDefaultFooterListener {

    void onEvent(int type, Object result);
}
