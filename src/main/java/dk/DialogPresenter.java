/*
 * All presenters share one static queue and one current slot, so the queue spans screens; the type
 * parameter only types the host kept in mHost. Subclasses supply show, dismiss and showing state,
 * and may narrow canShow. Callers go through requestShow and requestDismiss so that the shared
 * slot and queue stay correct.
 */
package dk;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog shown through the app's dialog queue, so that queued dialogs come one at a time.
 * {@link #requestShow()} shows the dialog at once when {@link #canShow()} allows it, and otherwise
 * keeps it (once: an {@code equals} dialog is not queued twice) until a dialog of the queue is
 * dismissed through {@link #requestDismiss()}, or its screen asks with {@link #showWaiting()}, which
 * then shows the first waiting one that may show.
 *
 * @param <T> the screen the dialog belongs to
 */
public abstract class DialogPresenter<T> {

    /**
     * Holds the dialogs that asked to show while canShow was false, in request order; showWaiting
     * scans them from the front.
     */
    private static final List<DialogPresenter<?>> WAITING = new ArrayList<>();
    private static DialogPresenter<?> current;

    protected T mHost;

    public DialogPresenter(T host) {
        mHost = host;
    }

    /** Builds and shows the dialog. */
    public abstract void showDialog();

    /** Closes the dialog. */
    public abstract void dismissDialog();

    public abstract boolean isShowing();

    /** Kind of dialog (each subclass has its own number). */
    public abstract int getType();

    /** Whether the dialog may be shown now; the base always allows it. */
    public boolean canShow() {
        return true;
    }

    /** The dialog of the queue on screen, or null. */
    public static DialogPresenter<?> getCurrent() {
        DialogPresenter<?> shown = current;
        // A current dialog that stopped showing without requestDismiss, for example one closed
        // directly, counts as none.
        return shown != null && shown.isShowing() ? shown : null;
    }

    /** Shows the dialog now if it may show, else queues it. */
    public void requestShow() {
        DialogPresenter<?> shown = getCurrent();
        // A second request for the dialog already on screen does nothing; the check uses equals,
        // not identity.
        if (shown != null && shown.equals(this)) {
            return;
        }
        if (canShow()) {
            WAITING.remove(this);
            current = this;
            showDialog();
        } else if (!WAITING.contains(this)) {
            WAITING.add(this);
        }
    }

    /** Closes the dialog and shows the next waiting dialog that may show. */
    public void requestDismiss() {
        WAITING.remove(this);
        if (current == this) {
            current = null;
        }
        dismissDialog();
        showWaiting();
    }

    /** Shows the first waiting dialog that may show now (e.g. once its screen is back in front). */
    public static void showWaiting() {
        // Iterates over a copy because requestShow removes the chosen dialog from WAITING, which
        // would break iteration over the live list; the break shows at most one dialog.
        for (DialogPresenter<?> next : new ArrayList<>(WAITING)) {
            if (next.canShow()) {
                next.requestShow();
                break;
            }
        }
    }
}
