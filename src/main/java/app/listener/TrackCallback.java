package app.listener;

/**
 * Callback the tracking configuration (AppInfo) carries for its owner.
 */
public interface TrackCallback {
}
