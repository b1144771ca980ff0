/*
 * A callback reporting that an item was added to or removed from a target list.
 */
package app.adapter;

public interface OnItemActionListener {

	public void onItemAdded(Object item, Object targetList, int target);

	public void onItemRemoved(Object item, Object targetList, int target);

}
