/*
 * Static checks over two preference stores: SPHelper holds the guide version and the shown flag,
 * and SPHelperTemp holds one boolean per bubble id. shouldShowGuide is the one rule, and
 * needShowGuide, shouldShow, needShow and canShow all return its answer. GuideView marks a bubble
 * seen through markGuideShown, and isGuideShowing compares against GuideView.showingGuideId.
 */
package com.torbedor.iReader.guide;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.Device;

/**
 * Remembers, in the app preferences, the new-user guide (book selection on first start) and the
 * one-time guide bubbles.
 * <ul>
 * <li>The guide is done for the app version saved with {@link #saveGuideVersion} or
 * {@link #onGuideShown()}; a new version runs the start-up guide check again.</li>
 * <li>A user who was shown the new-user guide on this install counts as a new user.</li>
 * <li>Each guide bubble is shown once (its id is a flag in {@link SPHelperTemp}, where the screens
 * also set it): type {@link #TYPE_NEW_USER} (1001) only to new users,
 * {@link #TYPE_ALL_USERS} (1002) to every user.</li>
 * </ul>
 */
public class GuideHelper {

    public static final int TYPE_NEW_USER = 1001;
    public static final int TYPE_ALL_USERS = 1002;

    private static final String KEY_GUIDE_VERSION = "guide_version";
    private static final String KEY_GUIDE_SHOWN = "guide_new_user_shown";

    private GuideHelper() {
    }

    /**
     * True when the start-up guide was handled for the current app version.
     */
    public static boolean isGuideDone() {
        // A null APP_UPDATE_VERSION is never done. A version saved by an older release fails the
        // equals, so an update runs the guide again.
        return Device.APP_UPDATE_VERSION != null
                && Device.APP_UPDATE_VERSION.equals(SPHelper.getInstance().getString(KEY_GUIDE_VERSION, ""));
    }

    public static void saveGuideVersion(String version) {
        SPHelper.getInstance().setString(KEY_GUIDE_VERSION, version);
    }

    /**
     * Records that the new-user guide has been shown, which also completes the guide for this
     * version.
     */
    public static void onGuideShown() {
        SPHelper.getInstance().setBoolean(KEY_GUIDE_SHOWN, true);
        // Saving the current version makes isGuideDone true from now until the version changes.
        saveGuideVersion(Device.APP_UPDATE_VERSION);
    }

    public static boolean isGuideShown() {
        return SPHelper.getInstance().getBoolean(KEY_GUIDE_SHOWN, false);
    }

    public static boolean isNewUser() {
        // New-user status is only the persisted shown flag, so it stays true across later versions
        // and restarts.
        return isGuideShown();
    }

    /**
     * True when the bubble {@code guideId} has not been shown yet and is meant for this user.
     */
    public static boolean shouldShowGuide(String guideId, int type) {
        if (SPHelperTemp.getInstance().getBoolean(guideId, false)) {
            return false;
        }
        // Example: an unseen bubble of type 1001, for a user never shown the guide, gives false.
        // Any type other than 1001, not only 1002, shows to everyone.
        return type != TYPE_NEW_USER || isNewUser();
    }

    public static boolean needShowGuide(String guideId, int type) {
        return shouldShowGuide(guideId, type);
    }

    /** Called by {@link GuideView} when it shows the bubble {@code guideId}. */
    static void markGuideShown(String guideId) {
        SPHelperTemp.getInstance().setBoolean(guideId, true);
    }

    /** As {@link #shouldShowGuide(String, int)}. */
    public static boolean shouldShow(String guideId, int type) {
        return shouldShowGuide(guideId, type);
    }

    /** As {@link #shouldShowGuide(String, int)}. */
    public static boolean needShow(String guideId, int type) {
        return shouldShowGuide(guideId, type);
    }

    /** As {@link #shouldShowGuide(String, int)}. */
    public static boolean canShow(String guideId, int type) {
        return shouldShowGuide(guideId, type);
    }

    /** Whether guide {@code guideId} is on screen now. */
    public static boolean isGuideShowing(String guideId) {
        // A null id is never showing, even when showingGuideId is null.
        return guideId != null && guideId.equals(GuideView.showingGuideId);
    }
}
