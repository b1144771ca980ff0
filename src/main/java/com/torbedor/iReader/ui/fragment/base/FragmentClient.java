/*
 * Wraps one BaseFragment reference, fixed at construction, and returns it from getFragment; it
 * holds nothing else.
 */
package com.torbedor.iReader.ui.fragment.base;

/**
 * Holds the fragment built for one page (e.g. a store channel) so it can be found and released
 * later.
 */
public class FragmentClient {

    private final BaseFragment fragment;

    public FragmentClient(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public BaseFragment getFragment() {
        return fragment;
    }
}
