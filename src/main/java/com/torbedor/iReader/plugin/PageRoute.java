package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.batch.ui.DownloadDetailFragment;
import com.torbedor.iReader.read.history.ui.ReadHistoryFragment;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.ui.fragment.DgConfigFragment;
import com.torbedor.iReader.ui.fragment.DgViewFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's own pages behind "page://main/NAME[?key=value&...]" links (used by plugins and by
 * server links such as the shelf's operation float). An activity is started with the query and
 * the extras as intent extras; a fragment is put over the current screen with them as its
 * arguments. Query values that are whole numbers are passed as ints.
 */
final class PageRoute {

    private static final String PREFIX = "page://main/";
    /**
     * Keyed by the exact simple class name written in the link; a name missing here makes open()
     * return false.
     */
    private static final Map<String, Class<?>> PAGES = new HashMap<>();

    static {
        PAGES.put("ClubPlayerActivity", ClubPlayerActivity.class);
        PAGES.put("DownloadDetailFragment", DownloadDetailFragment.class);
        PAGES.put("AccountSafeFragment", com.torbedor.iReader.setting.ui.AccountSafeFragment.class);
        PAGES.put("ReadHistoryFragment", ReadHistoryFragment.class);
        PAGES.put("DgConfigFragment", DgConfigFragment.class);
        PAGES.put("DgViewFragment", DgViewFragment.class);
        PAGES.put("NetworkDiagnoseActivity", com.torbedor.iReader.ui.activity.NetworkDiagnoseActivity.class);
        PAGES.put("ThemeDetailFragment", com.torbedor.iReader.ui.fragment.ThemeDetailFragment.class);
    }

    private PageRoute() {
    }

    /** Opens {@code url} when it names a page of the app; false for any other link. */
    static boolean open(Activity activity, String url, Bundle extras) {
        // A missing activity or any other link is reported as unhandled, so the caller can try
        // another route.
        if (activity == null || url == null || !url.startsWith(PREFIX)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        Class<?> page = PAGES.get(uri.getLastPathSegment());
        if (page == null) {
            return false;
        }
        Bundle args = new Bundle();
        for (String key : uri.getQueryParameterNames()) {
            String value = uri.getQueryParameter(key);
            // Up to nine digits, with an optional minus, always fits in an int. So "42" and "-7"
            // become ints, while "1234567890" stays a string.
            if (value.matches("-?\\d{1,9}")) {
                args.putInt(key, Integer.parseInt(value));
            } else {
                args.putString(key, value);
            }
        }
        // Extras are added after the query, so on a shared key the caller's value wins.
        if (extras != null) {
            args.putAll(extras);
        }
        if (Activity.class.isAssignableFrom(page)) {
            activity.startActivity(new Intent(activity, page).putExtras(args));
            return true;
        }
        // Only ActivityBase offers the cover fragment manager that fragments need; in any other
        // activity the link counts as unhandled.
        if (!(activity instanceof ActivityBase)) {
            return false;
        }
        try {
            BaseFragment fragment;
            try {
                // a fragment made by its newInstance(Bundle) gets its presenter there
                fragment = (BaseFragment) page.getMethod("newInstance", Bundle.class).invoke(null, args);
            } catch (NoSuchMethodException e) {
                // A fragment without a static newInstance(Bundle) is made by its no-argument
                // constructor and gets args only through startFragment.
                fragment = (BaseFragment) page.newInstance();
            }
            ((ActivityBase) activity).getCoverFragmentManager().startFragment(fragment, args);
            return true;
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible constructor or factory reports the page as not opened.
            return false;
        }
    }
}
