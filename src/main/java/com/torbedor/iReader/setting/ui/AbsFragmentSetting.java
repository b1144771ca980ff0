/*
 * Base PreferenceFragment for setting pages that forwards each lifecycle callback to an optional
 * presenter after its own work. Handler messages go first to the presenter, then to the host
 * activity if it implements Handler.Callback. A HandlerMessageHelper, made in onAttach and again
 * in onActivityCreated, supplies the handler and is told of resume, pause, stop and destroy.
 * Helpers add or remove preferences by key, and progress dialogs are delegated to the host
 * ActivityBase.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.theme.listener.IAddThemeView;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.toolbar.IToolbar;
import com.torbedor.iReader.toolbar.ToolbarAttacher;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.BaseView;

import java.lang.ref.WeakReference;

public abstract class AbsFragmentSetting<P extends FragmentPresenter> extends PreferenceFragment implements Handler.Callback, IAddThemeView, OnThemeChangedListener, IToolbar, BaseView {

    /**
     * Weak, so the fragment does not keep its activity alive; set only in onAttach, and only when
     * the activity implements Handler.Callback.
     */
    private WeakReference<Handler.Callback> activityCallback;

    /**
     * Set through bindPresenter or setPresenter; every forward checks it for null, so the fragment
     * also runs without a presenter.
     */
    protected P presenter;

    /**
     * Null until onAttach; onResume, onPause, onStop and onDestroy call it with no null check, so
     * it must exist by then.
     */
    protected HandlerMessageHelper messageHelper = null;

    protected ListView listView;
    protected SettingHelper settingHelper;
    protected ZYToolbar toolbar;

    @Override
    public void setPresenter(Object presenter) {
        // After erasure the cast is checked only against FragmentPresenter, so any other object
        // throws ClassCastException here.
        bindPresenter((P) presenter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingHelper = new SettingHelper();
        if (presenter != null) {
            presenter.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // android.R.id.list is the list PreferenceFragment inflates; a custom layout may lack it,
        // hence the null check.
        listView = (ListView) view.findViewById(android.R.id.list);
        if (listView != null) {
            listView.setPadding(0, 0, 0, 0);
            if (Build.VERSION.SDK_INT < 21) {
                listView.setSelector(R.drawable.theme_item_bg_selector);
            }
        }
        // Runs before the presenter's onViewCreated, so the presenter already sees toolbar set,
        // possibly to null.
        initToolbar(getView());
        if (presenter != null) {
            presenter.onViewCreated(view, savedInstanceState);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Replaces the helper made in onAttach, so a handler fetched earlier through getHandler is
        // not the current one afterwards.
        messageHelper = createMessageHelper();
        if (presenter != null) {
            presenter.onActivityCreated(savedInstanceState);
        }
    }

    protected void initToolbar(View view) {
        ToolbarAttacher attr = new ToolbarAttacher();
        toolbar = attr.attach(this, view);
        // The attacher can return null; the method then stops before enabling it or registering it
        // for theming.
        if (toolbar == null) {
            return;
        }
        attr.setEnabled(true);
        addThemeView(toolbar);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The presenter gets the message first; the activity sees it only if the presenter returns
        // false, and false comes back when neither handles it or the activity was collected.
        if (presenter != null && presenter.handleMessage(msg)) {
            return true;
        }
        if (activityCallback != null && activityCallback.get() != null && activityCallback.get().handleMessage(msg)) {
            return true;
        }
        return false;
    }

    /**
     * 绑定Presenter
     *
     * @param presenter
     */
    public void bindPresenter(P presenter) {
        this.presenter = presenter;
    }

    /**
     * The fragment is passed both as the callback and as the second argument; subclasses override
     * this to supply another helper.
     */
    protected HandlerMessageHelper createMessageHelper() {
        return new HandlerMessageHelper(getActivity(), this, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (presenter != null) {
            presenter.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof Handler.Callback) {
            activityCallback = new WeakReference<>((Handler.Callback) activity);
        }
        if (presenter != null) {
            presenter.onAttach(activity);
        }
        // Made here only if missing, so attaching again keeps the existing helper.
        if (messageHelper == null) {
            messageHelper = createMessageHelper();
        }
    }

    public Handler getHandler() {
        // Null before onAttach, when no helper exists yet.
        if (messageHelper != null) {
            return messageHelper.getHandler();
        }
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (presenter != null) {
            presenter.onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        messageHelper.onResume();
        if (presenter != null) {
            presenter.onResume();
        }
        // Needs listView found in onViewCreated; clears the list background on every resume.
        listView.setBackgroundDrawable(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        messageHelper.onPause();
        if (presenter != null) {
            presenter.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        messageHelper.onStop();
        if (presenter != null) {
            presenter.onStop();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.onDestroyView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        messageHelper.onDestroy();
        if (presenter != null) {
            presenter.onDestroy();
            // The presenter's onDestroy runs before destroyUI.
            presenter.destroyUI();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (presenter != null) {
            presenter.onDetach();
        }
    }

    /**
     * These three cast the host to ActivityBase, so they work only while attached to an
     * ActivityBase.
     */
    public void showProgressDialog3(String msg) {
        ((ActivityBase) getActivity()).showProgressDialog(msg);
    }

    public void showProgressDialog2(String text, APP.CancelCallback callback, Object tag) {
        ((ActivityBase) getActivity()).showProgressDialog(text, callback, tag);
    }

    public void hideProgressDialog2() {
        ((ActivityBase) getActivity()).hideProgressDialog();
    }

    /**
     * The theme and toolbar hooks in this class are empty; subclasses override the ones they need.
     */
    @Override
    public void addThemeView(OnThemeChangedListener themeView) {

    }

    @Override
    public void addThemeView(View themeView, String pkgName, int themeType) {

    }

    protected void removePreference2(String key) {
        // Finds the key anywhere in the hierarchy but removes it from the root screen; does
        // nothing when the key is absent.
        Preference preference = findPreference(key);
        if (preference != null) {
            getPreferenceScreen().removePreference(preference);
        }
    }

    protected void addPreferenceScreen(String parentKey, String key, String title) {
        // Adds a nested PreferenceScreen under the group named parentKey only when key is not
        // found yet, so repeat calls make no duplicate; parentKey must name an existing
        // PreferenceGroup.
        Preference preference = findPreference(key);
        PreferenceGroup preferenceGroup = (PreferenceGroup) findPreference(parentKey);
        if (preference == null) {
            preference = getPreferenceManager().createPreferenceScreen(getActivity());
            preference.setTitle(title);
            preference.setKey(key);
            preferenceGroup.addPreference(preference);
        }
    }

    protected Preference getOrCreatePreference(String key, String title) {
        // Returns the existing preference for key, or creates a PreferenceRightIcon appended at
        // the end of the root screen; title is set only on creation.
        Preference preference = findPreference(key);
        if (preference == null) {
            preference = new PreferenceRightIcon(getActivity());
            preference.setTitle(title);
            preference.setKey(key);
            getPreferenceScreen().addPreference(preference);
        }
        return preference;
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem item) {
        return false;
    }

    @Override
    public void assembleToolbar() {

    }

    @Override
    public void onThemeChanged(boolean bNightTheme) {

    }

    @Override
    public void onNavigationClick(View navigationIcon) {

    }
}
