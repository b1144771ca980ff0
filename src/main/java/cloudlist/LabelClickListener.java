/*
 * Callback contract that a cloud book list uses to report a tap on its label.
 */
package cloudlist;

/** Told when the label of a cloud book list is tapped. */
public interface LabelClickListener {

    void onLabelClick();
}
