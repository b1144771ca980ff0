/*
 * Checks and asks for runtime permissions against whatever activity APP reports as current.
 * request() narrows the list to the denied permissions, adds a retained RequestFragment under a
 * fixed tag and calls requestPermissions on it. The system's answer arrives in that fragment,
 * which removes itself and passes a single boolean to the callback. shouldRequestDirectly() lets a
 * caller choose between calling request() at once and first calling showRationale(), whose refuse
 * button leads to onDenied(). Every method that needs an activity returns without doing anything
 * when there is no live one.
 */
package permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.torbedor.iReader.app.APP;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions the app needs at start-up: which are still denied, asking for them on the
 * current activity, and the explanation / denial dialogs.
 *
 * <p>The request goes through a small headless fragment added to the current activity, because
 * the activity itself does not override onRequestPermissionsResult; the fragment receives the
 * result and hands it to the {@link PermissionCallback}.
 */
public final class PermissionHelper {

    /**
     * Phone state (device id) on every version; storage only below Android 10, where the app may
     * still write to shared storage (from Android 10 on the request has no effect, and from 13 on
     * it is always refused).
     */
    public static final String[] REQUIRED_PERMISSIONS = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            ? new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}
            : new String[]{Manifest.permission.READ_PHONE_STATE};

    /**
     * Fixed tag, so a fragment left from an earlier request can be found and replaced rather than
     * stacked.
     */
    private static final String FRAGMENT_TAG = "permission.PermissionHelper";

    /** Receives the outcome of {@link #request}. */
    public interface PermissionCallback {
        /** @param granted true if every requested permission is granted */
        void onResult(boolean granted);
    }

    private PermissionHelper() {
    }

    /** The permissions among {@code permissions} that are not granted; never null. */
    public static String[] getDeniedPermissions(String[] permissions) {
        List<String> denied = new ArrayList<>();
        if (permissions != null) {
            // The check uses the application context, so it works without an activity; a null
            // array gives an empty result.
            Context context = APP.getAppContext();
            for (String p : permissions) {
                if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(p);
                }
            }
        }
        return denied.toArray(new String[0]);
    }

    /**
     * True if the system prompt can be shown straight away: no denied permission asks for an
     * explanation first (it was never refused, or it was refused for good).
     */
    public static boolean shouldRequestDirectly(Activity activity, String[] permissions) {
        // Only denied permissions can need an explanation. Example: phone state granted and
        // storage refused once (without "don't ask again") makes this return false, so the caller
        // explains first.
        for (String p : getDeniedPermissions(permissions)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks the user for {@code permissions} on the current activity. The callback gets true at once
     * if nothing is missing; otherwise it gets the user's answer. Nothing happens when there is no
     * live current activity.
     */
    public static void request(String[] permissions, int requestCode, PermissionCallback callback) {
        String[] denied = getDeniedPermissions(permissions);
        // Below Android 6 permissions are granted at install and there is nothing to ask, so the
        // callback gets true only when all are already granted and false otherwise, with no
        // prompt.
        if (denied.length == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (callback != null) {
                callback.onResult(denied.length == 0);
            }
            return;
        }
        Activity activity = currentActivity();
        // With no live activity the callback is never called, so a caller cannot count on getting
        // an answer.
        if (activity == null) {
            return;
        }
        FragmentManager fm = activity.getFragmentManager();
        Fragment old = fm.findFragmentByTag(FRAGMENT_TAG);
        RequestFragment fragment = new RequestFragment();
        fragment.callback = callback;
        // A fragment left from an earlier request is removed in the same transaction, so only one
        // fragment holds the tag.
        if (old != null) {
            // commitAllowingStateLoss lets this run even after the activity has saved its state,
            // where commit() would throw.
            fm.beginTransaction().remove(old).add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
        } else {
            fm.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
        }
        // Runs the add now, so the fragment is attached before requestPermissions, which needs an
        // attached fragment.
        fm.executePendingTransactions();
        // The result for requestCode comes back to RequestFragment.onRequestPermissionsResult, not
        // to the activity.
        fragment.requestPermissions(denied, requestCode);
    }

    /**
     * Explains why the permissions are needed. "Continue" runs {@code onContinue} (usually the
     * request), or opens the app's system settings when it is null; "Refuse" leads to
     * {@link #onDenied}.
     */
    public static void showRationale(final String[] permissions, final Runnable onContinue) {
        final Activity activity = currentActivity();
        if (activity == null) {
            return;
        }
        // Not cancelable, so back and outside taps do nothing and the user has to press one of the
        // two buttons.
        new AlertDialog.Builder(activity)
                .setTitle("需要权限")
                .setMessage("为了正常使用，需要以下权限：\n" + describe(permissions))
                .setCancelable(false)
                .setPositiveButton("继续", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onContinue != null) {
                            onContinue.run();
                        } else {
                            // A null onContinue sends the user to the app's settings page, where
                            // permissions the prompt can no longer show can still be switched on.
                            openAppSettings(activity);
                        }
                    }
                })
                .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDenied(permissions);
                    }
                })
                .show();
    }

    /**
     * Tells the user the app cannot start without {@code permissions}: "Settings" opens the app's
     * system settings page (the activity checks again when it comes back), "Exit" closes the
     * current activity.
     */
    public static void onDenied(String[] permissions) {
        final Activity activity = currentActivity();
        if (activity == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("权限被拒绝")
                .setMessage("缺少以下权限，应用无法正常使用，请在设置中开启：\n" + describe(permissions))
                .setCancelable(false)
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSettings(activity);
                    }
                })
                .setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }

    private static Activity currentActivity() {
        Activity activity = APP.getCurrActivity();
        // A finishing activity is treated as absent, so no dialog or fragment is added to an
        // activity that is going away.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        return activity;
    }

    private static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        // If nothing handles the per-app details screen, startActivity throws
        // ActivityNotFoundException, a RuntimeException, and the general settings screen opens
        // instead.
        try {
            activity.startActivity(intent);
        } catch (RuntimeException e) {
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    private static String describe(String[] permissions) {
        StringBuilder sb = new StringBuilder();
        if (permissions != null) {
            for (String p : permissions) {
                String label;
                // Known permissions get a reason the user can read, and read and write storage
                // share one line. Any other permission is shown by its raw name. Each line starts
                // with a bullet, and trim() removes the final newline.
                if (Manifest.permission.READ_PHONE_STATE.equals(p)) {
                    label = "电话：识别设备，保证账号与阅读记录安全";
                } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(p)
                        || Manifest.permission.READ_EXTERNAL_STORAGE.equals(p)) {
                    label = "存储：保存书籍、字体与缓存";
                } else {
                    label = p;
                }
                sb.append("· ").append(label).append('\n');
            }
        }
        return sb.toString().trim();
    }

    /**
     * Headless fragment that asks for the permissions and reports the answer. It is retained over
     * configuration changes so the callback survives a rotation while the prompt is showing.
     */
    public static class RequestFragment extends Fragment {

        /**
         * Set by request() before the fragment is added, and cleared once used, so the answer is
         * delivered at most once.
         */
        PermissionCallback callback;

        public RequestFragment() {
            setRetainInstance(true);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Starts true only when results exist, so an empty array, which the system gives for
            // an interrupted request, counts as refused. Any single denial then makes it false.
            // Example: {GRANTED, DENIED} gives false.
            boolean granted = grantResults != null && grantResults.length > 0;
            if (grantResults != null) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                    }
                }
            }
            PermissionCallback cb = callback;
            callback = null;
            // getFragmentManager() is null once the fragment is detached, and the removal is
            // skipped then; the callback still runs.
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
            if (cb != null) {
                cb.onResult(granted);
            }
        }
    }
}
