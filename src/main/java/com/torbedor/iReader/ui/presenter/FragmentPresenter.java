/*
 * Base presenter: it stores the fragment in mView and offers empty hooks named after the fragment
 * lifecycle for subclasses to override. Calling the hooks at the right time is up to the fragment.
 */
package com.torbedor.iReader.ui.presenter;
import android.view.View;
import android.os.Message;

import android.os.Bundle;

import com.torbedor.iReader.ui.fragment.base.BaseFragment;

/**
 * Presenter half of a {@link BaseFragment}. The fragment passes itself in the constructor and
 * calls {@link #onCreate} and {@link #onDestroy} from its own callbacks.
 *
 * @param <V> the fragment this presenter works for
 */
public class FragmentPresenter<V extends BaseFragment> {

    /**
     * Set once in the constructor; subclasses reach the fragment through this field or getView.
     */
    protected V mView;

    public FragmentPresenter(V view) {
        mView = view;
    }

    public V getView() {
        return mView;
    }

    /**
     * True while the fragment has a host activity, so its views and resources can be used.
     */
    public boolean isViewAttached() {
        // Asynchronous callbacks in the login presenters check this before touching the fragment's
        // views.
        return mView != null && mView.getActivity() != null;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onDestroy() {
    }

    /** Called from the fragment's onResume. */
    public void onResume() {
    }

    /** Called from the fragment's onPause. */
    public void onPause() {
    }

    /**
     * A message sent to the fragment's handler; returns true when handled. Nothing is handled
     * here.
     */
    public boolean handleMessage(Message msg) {
        return false;
    }

    /** Called when the fragment's view was created. */
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    /** Called from the fragment's onSaveInstanceState; put state to keep into {@code outState}. */
    public void onSaveInstanceState(Bundle outState) {
    }

    /** Called from the fragment's onActivityCreated, once its view exists. */
    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onAttach(android.app.Activity activity) {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    /** Called after onDestroy: drop what refers to the view. */
    public void destroyUI() {
    }

    public void onDetach() {
    }
}
