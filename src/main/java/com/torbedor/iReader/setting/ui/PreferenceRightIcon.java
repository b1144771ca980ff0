/*
 * Adds a centred 20sp arrow TextView to the row's widget frame each time the row's view is bound,
 * and makes the frame visible.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Context;
import android.preference.Preference;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** A settings row that opens something else: a preference with a "›" at its right end. */
public class PreferenceRightIcon extends Preference {

    public PreferenceRightIcon(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View frame = view.findViewById(android.R.id.widget_frame);
        // A row can be bound again to a view that already holds the arrow; the empty-frame check
        // keeps the frame to one arrow.
        if (frame instanceof ViewGroup && ((ViewGroup) frame).getChildCount() == 0) {
            TextView arrow = new TextView(getContext());
            arrow.setText("›");
            arrow.setTextSize(20);
            arrow.setGravity(Gravity.CENTER);
            ((ViewGroup) frame).addView(arrow);
            // A preference without a widget layout has its widget frame hidden, so the frame must
            // be shown for the arrow to appear.
            frame.setVisibility(View.VISIBLE);
        }
    }
}
