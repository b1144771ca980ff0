/*
 * Runs a stack of BaseFragments by hand inside one activity. startFragment fills the support
 * Fragment's host and view fields through reflection and drives the fragment from onAttach to
 * onActivityCreated. It then adds the wrapped view to a container, pushes an Entry, stops the old
 * top and starts the new one. Closing pops an Entry, stops the fragment, destroys it and removes
 * its view. An observer on the activity keeps the started and resumed flags and passes start,
 * resume, pause and stop to the top fragment only, so covered fragments stay stopped.
 */
package com.torbedor.iReader.ui.fragment.base;

import android.arch.lifecycle.GenericLifecycleObserver;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentHostCallback;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * A stack of {@link BaseFragment} screens in one activity, each covering the one below. The
 * fragments are not given to the support FragmentManager: this class attaches each one to the
 * activity, builds its view and calls its lifecycle methods itself. It follows the activity's
 * lifecycle: the top fragment is started, resumed, paused and stopped with the activity, and all
 * fragments are destroyed with it.
 */
public class CoverFragmentManager {

    /** One screen of the stack. */
    private static class Entry {
        BaseFragment fragment;
        /**
         * The container the view was added to; destroy removes addedView from this same container.
         */
        ViewGroup container;
        /** The view this class added to the container, or null if the fragment placed its own. */
        View addedView;
    }

    private final FragmentActivity activity;
    /**
     * Handed to every fragment as its mHost, so getActivity on the support Fragment resolves to
     * this activity through onGetHost.
     */
    private final FragmentHostCallback<FragmentActivity> host;
    /**
     * Bottom screen at index 0 and top at the last index; only the last entry is ever started or
     * resumed.
     */
    private final ArrayList<Entry> stack = new ArrayList<>();
    /**
     * Mirror the activity state last reported to the observer; show and hide read them to decide
     * which lifecycle calls a fragment needs.
     */
    private boolean started;
    private boolean resumed;

    public CoverFragmentManager(final FragmentActivity activity) {
        this.activity = activity;
        // The handler runs on the main looper; 0 is the window-animations argument of
        // FragmentHostCallback.
        host = new FragmentHostCallback<FragmentActivity>(activity, new Handler(Looper.getMainLooper()), 0) {
            @Override
            public FragmentActivity onGetHost() {
                return activity;
            }
        };
        // The lifecycle library brings a new observer up to the owner's current state, so if the
        // activity is already resumed, started and resumed become true here at once.
        activity.getLifecycle().addObserver(new GenericLifecycleObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                onActivityEvent(event);
            }
        });
    }

    /**
     * Shows {@code fragment} over the whole activity content.
     */
    public void startFragment(BaseFragment fragment) {
        // android.R.id.content is the activity's content frame, so the fragment covers everything
        // under the action bar.
        startFragment(fragment, (ViewGroup) activity.findViewById(android.R.id.content));
    }

    /**
     * Attaches {@code fragment}, builds its view in {@code container} and puts it on top of the
     * stack. A view returned by onCreateView that already has a parent (for instance the container
     * itself) is used as it is; any other view is added to the container.
     */
    public void startFragment(BaseFragment fragment, ViewGroup container) {
        Entry entry = new Entry();
        entry.fragment = fragment;
        entry.container = container;

        fragment.setCoverFragmentManager(this);
        // mHost must be set before onAttach and onCreateView, which need the activity; a missing
        // field ends in IllegalStateException from setFragmentField.
        setFragmentField(fragment, "mHost", host);
        fragment.onAttach(activity);
        // No saved state is ever passed, so every fragment starts fresh.
        fragment.onCreate(null);
        View view = fragment.onCreateView(fragment.getLayoutInflater(), container, null);
        // Only a parentless view other than the container is added; a view already in the
        // hierarchy is left where it is and addedView stays null, so destroy will not remove it.
        if (view != null && view.getParent() == null && view != container) {
            // An opaque background keeps the covered screen from showing through.
            if (view.getBackground() == null) {
                view.setBackgroundColor(Color.WHITE);
            }
            // The wrapper is what gets added and remembered, so removing it later takes the child
            // along.
            view = WrapNoSaveStateFrameLayout.wrap(view);
            container.addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            entry.addedView = view;
        }
        // mView is set by hand so getView returns the view, which is the wrapper when one was
        // added.
        setFragmentField(fragment, "mView", view);
        fragment.onViewCreated(view, null);
        fragment.onActivityCreated(null);

        // The old top is read before the push and hidden before the new one is shown, so at most
        // one fragment is resumed at a time.
        BaseFragment covered = getTopFragment();
        stack.add(entry);
        if (covered != null) {
            hide(covered);
        }
        show(fragment);
    }

    public BaseFragment getTopFragment() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).fragment;
    }

    /**
     * Gives the back key to the top fragment; if it does not consume it and another screen lies
     * below, the top fragment is closed. Returns false when the key was not used.
     */
    public boolean onBackPress() {
        BaseFragment top = getTopFragment();
        if (top == null) {
            return false;
        }
        if (top.onBackPress()) {
            return true;
        }
        // The bottom screen is never closed by back; false hands the key back to the caller.
        if (stack.size() > 1) {
            closeTop();
            return true;
        }
        return false;
    }

    /**
     * Closes every fragment above the bottom one.
     */
    public void clearTop() {
        while (stack.size() > 1) {
            closeTop();
        }
    }

    private void closeTop() {
        // Popping first makes getTopFragment below return the uncovered screen.
        Entry entry = stack.remove(stack.size() - 1);
        // The closing fragment gets onPause and onStop before onDestroyView.
        hide(entry.fragment);
        destroy(entry);
        BaseFragment uncovered = getTopFragment();
        if (uncovered != null) {
            show(uncovered);
        }
    }

    /** Starts and resumes the fragment as far as the activity is. */
    private void show(BaseFragment fragment) {
        // Example: the activity is started but paused, so the fragment gets only onStart; its
        // onResume comes later from the observer's ON_RESUME.
        if (started) {
            fragment.onStart();
            if (resumed) {
                fragment.onResume();
            }
        }
    }

    /** Pauses and stops the fragment if the activity had started it. */
    private void hide(BaseFragment fragment) {
        if (started) {
            if (resumed) {
                fragment.onPause();
            }
            fragment.onStop();
        }
    }

    /**
     * Tears down in the reverse order of startFragment without pausing or stopping, so callers
     * hide a started fragment first.
     */
    private void destroy(Entry entry) {
        entry.fragment.onDestroyView();
        entry.fragment.onDestroy();
        entry.fragment.onDetach();
        if (entry.addedView != null) {
            entry.container.removeView(entry.addedView);
        }
    }

    /**
     * Flags are set before the start and resume calls and cleared before the pause and stop calls,
     * so show and hide always see the state the activity is moving to.
     */
    private void onActivityEvent(Lifecycle.Event event) {
        BaseFragment top = getTopFragment();
        switch (event) {
            case ON_START:
                started = true;
                if (top != null) {
                    top.onStart();
                }
                break;
            case ON_RESUME:
                resumed = true;
                if (top != null) {
                    top.onResume();
                }
                break;
            case ON_PAUSE:
                resumed = false;
                if (top != null) {
                    top.onPause();
                }
                break;
            case ON_STOP:
                started = false;
                if (top != null) {
                    top.onStop();
                }
                break;
            case ON_DESTROY:
                // Destroys top-down without hide calls; the lifecycle delivers ON_STOP before
                // ON_DESTROY, so the top fragment is already stopped.
                while (!stack.isEmpty()) {
                    destroy(stack.remove(stack.size() - 1));
                }
                break;
            default:
                break;
        }
    }

    /** Sets a package-private field of the support Fragment. */
    private static void setFragmentField(Fragment fragment, String name, Object value) {
        try {
            // getDeclaredField looks only at Fragment itself, which declares both mHost and mView.
            Field field = Fragment.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(fragment, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot set Fragment." + name, e);
        }
    }

    /**
     * Closes {@code fragment}: it is paused, stopped and destroyed, its view removed, and the
     * screen below it shown again if it was the top one. Does nothing if it is not in the stack.
     */
    public void finishFragment(BaseFragment fragment) {
        // Searched from the top down, matching by instance.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).fragment == fragment) {
                if (i == stack.size() - 1) {
                    closeTop();
                } else {
                    // A covered fragment was stopped when it was covered, so it is only destroyed,
                    // and the top screen is left untouched.
                    destroy(stack.remove(i));
                }
                return;
            }
        }
    }

    /**
     * Closes {@code fragment} as {@link #finishFragment} does, once its view has played the close
     * animation its onCreateAnimation(false) names (at once when it names none).
     */
    public void finishFragmentWithAnimation(final BaseFragment fragment) {
        // 0 means the fragment names no animation resource.
        int anim = fragment.onCreateAnimation(false);
        final View view = fragment.getView();
        if (anim == 0 || view == null) {
            finishFragment(fragment);
            return;
        }
        android.view.animation.Animation animation = android.view.animation.AnimationUtils.loadAnimation(activity, anim);
        animation.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
            @Override
            public void onAnimationStart(android.view.animation.Animation a) {
            }

            @Override
            public void onAnimationEnd(android.view.animation.Animation a) {
                // Posting defers the close until onAnimationEnd has returned, so the view is not
                // removed from inside the animation callback.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        finishFragment(fragment);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(android.view.animation.Animation a) {
            }
        });
        view.startAnimation(animation);
    }

    /** Light status-bar content ({@code immersive}, over a picture) or dark content on a light bar. */
    public void setStatusBarMode(boolean immersive) {
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Only the light-status-bar bit changes; every other visibility flag is kept.
        decor.setSystemUiVisibility(immersive ? flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /** Hands the result of an activity started through the activity to the top screen. */
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        BaseFragment top = getTopFragment();
        if (top != null) {
            top.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** As {@link #startFragment(BaseFragment)}, giving the fragment {@code args} first. */
    public void startFragment(BaseFragment fragment, android.os.Bundle args) {
        // Arguments must be in place before startFragment calls onCreate.
        fragment.setArguments(args);
        startFragment(fragment);
    }
}
