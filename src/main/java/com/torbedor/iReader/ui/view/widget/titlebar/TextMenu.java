/*
 * The Builder only collects settings. build wraps it without copying, and the first getMenuView
 * reads it to make and cache one TextView. A change made to the Builder after build but before
 * that first call still shows; later changes do not.
 */
package com.torbedor.iReader.ui.view.widget.titlebar;

import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;

/**
 * A text item of a {@link TitleBar}, made with {@link Builder}.
 */
public class TextMenu extends Menu {

    /** Sets the item's text, padding (left and right, px), text size (sp), colors and click listener. */
    public static class Builder {
        private String text;
        private int padding;
        /**
         * Text size defaults to 16sp and padding to 0; an unset colour leaves TextView's own
         * default.
         */
        private float textSize = 16f;
        private ColorStateList textColor;
        private OnMenuClickListener listener;

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setPadding(int padding) {
            this.padding = padding;
            return this;
        }

        public Builder setTextSize(float textSize) {
            this.textSize = textSize;
            return this;
        }

        public Builder setTextColor(ColorStateList textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder setOnClickListener(OnMenuClickListener listener) {
            this.listener = listener;
            return this;
        }

        public TextMenu build() {
            return new TextMenu(this);
        }
    }

    private final Builder builder;
    private TextView view;

    /**
     * Private, so instances come only from Builder.build.
     */
    private TextMenu(Builder builder) {
        this.builder = builder;
    }

    @Override
    public View getMenuView() {
        if (view == null) {
            // Made once with the application context; later calls return this same view.
            view = new TextView(APP.getAppContext());
            view.setText(builder.text);
            view.setGravity(Gravity.CENTER);
            view.setSingleLine();
            // textSize is in sp; padding is in pixels, on the left and right only.
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, builder.textSize);
            view.setPadding(builder.padding, 0, builder.padding, 0);
            if (builder.textColor != null) {
                view.setTextColor(builder.textColor);
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read from the Builder at tap time.
                    if (builder.listener != null) {
                        builder.listener.onMenuClick(v);
                    }
                }
            });
        }
        return view;
    }
}
