/*
 * A callback told when a view switches between normal mode (1) and edit mode (2).
 */
package app.adapter;

public interface OnModeChangeListener {
	public static final int VIEW_MODE_NORMAL = 1;
	public static final int VIEW_MODE_EDIT = 2;

	public void onModeChanged(int viewMode);
}
