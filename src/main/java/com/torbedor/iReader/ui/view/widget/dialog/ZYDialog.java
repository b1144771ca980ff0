/*
 * A Dialog whose window setup is collected by a Builder and applied all at once in create. First
 * the view to show is chosen: the root view, or else the content wrapped in a white panel. It is
 * detached from any old parent and set as the content. Then the window's background, format,
 * animations, gravity, size, offsets and dim are written into its layout attributes. The key
 * listener is copied into the dialog, which asks it before dispatching every key event.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * The app's dialog: a window showing one view, placed and sized by a {@link Builder}
 * ({@link #newDialog}). A view given with {@link Builder#setRootView} is shown as it is; one given
 * with {@link Builder#setContent} is put on a white panel. Key events go first to an
 * {@link OnZYKeyListener}.
 */
public class ZYDialog extends Dialog {

    /**
     * Set only by Builder.create; when null, keys go straight to the normal dispatch.
     */
    private OnZYKeyListener keyListener;

    /**
     * Private, so dialogs are made only through newDialog and its Builder.
     */
    private ZYDialog(Context context, int theme) {
        super(context, theme);
    }

    public static Builder newDialog(Context context) {
        return new Builder(context);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Called for both key down and key up. Returning true for either stops that event from
        // reaching the dialog, the back key included.
        if (keyListener != null && keyListener.onKeyCallback(this, event.getKeyCode(), event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** Collects the dialog's settings; {@link #create()} builds it. */
    public static class Builder {

        private final Context context;
        private int theme;
        private int gravity = Gravity.CENTER;
        private int windowWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        /**
         * Integer.MIN_VALUE marks the format as unset, so create leaves the window's format alone.
         */
        private int windowFormat = Integer.MIN_VALUE;
        private int animationId;
        private boolean transparent;
        /**
         * A negative value leaves the theme's dim amount unchanged.
         */
        private float dimAmount = -1f;
        private int offsetX;
        private int offsetY;
        private View rootView;
        private View content;
        private OnZYKeyListener keyListener;

        Builder(Context context) {
            this.context = context;
        }

        /** Style resource of the dialog (0 = the platform's default dialog theme). */
        public Builder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        /** Window width in pixels, or MATCH_PARENT / WRAP_CONTENT. */
        public Builder setWindowWidth(int windowWidth) {
            this.windowWidth = windowWidth;
            return this;
        }

        /** Pixel format of the window (for example PixelFormat.TRANSLUCENT). */
        public Builder setWindowFormat(int windowFormat) {
            this.windowFormat = windowFormat;
            return this;
        }

        /** Style resource with the window's enter/exit animations. */
        public Builder setAnimationId(int animationId) {
            this.animationId = animationId;
            return this;
        }

        /** Gives the window a transparent background, so only the view itself is seen. */
        public Builder setTransparent(boolean transparent) {
            this.transparent = transparent;
            return this;
        }

        /** How much the screen behind is dimmed, 0 (not at all) to 1. */
        public Builder setDimAmount(float dimAmount) {
            this.dimAmount = dimAmount;
            return this;
        }

        /** Horizontal offset in pixels from the gravity edge. */
        public Builder setOffsetX(int offsetX) {
            this.offsetX = offsetX;
            return this;
        }

        /** Vertical offset in pixels from the gravity edge. */
        public Builder setOffsetY(int offsetY) {
            this.offsetY = offsetY;
            return this;
        }

        /** The whole view of the dialog, shown as it is. */
        public Builder setRootView(View rootView) {
            this.rootView = rootView;
            return this;
        }

        /** The content of the dialog, shown on a white panel. */
        public Builder setContent(View content) {
            this.content = content;
            return this;
        }

        public Builder setOnZYKeyCallbackListener(OnZYKeyListener keyListener) {
            this.keyListener = keyListener;
            return this;
        }

        public ZYDialog create() {
            ZYDialog dialog = new ZYDialog(context, theme);
            dialog.keyListener = keyListener;
            // Must come before the setContentView calls below; the platform throws if a feature is
            // requested after content is added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = rootView;
            // A root view wins when both are set; content is used only without one. With neither,
            // the dialog gets no content view and getRootView stays null.
            if (view == null && content != null) {
                FrameLayout panel = new FrameLayout(context);
                panel.setBackgroundColor(Color.WHITE);
                // Detached first, so a view reused from an earlier dialog can be added here
                // without an IllegalStateException.
                detach(content);
                panel.addView(content);
                view = panel;
            }
            if (view != null) {
                detach(view);
                // A positive contentHeight fixes the view's height; for example, 600 gives a
                // full-width view 600 px tall. Otherwise the window's default parameters apply.
                if (contentHeight > 0) {
                    dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, contentHeight));
                } else {
                    dialog.setContentView(view);
                }
                dialog.rootView = view;
            }
            // Null means the option was never set, so the Dialog keeps its own default.
            if (cancelable != null) {
                dialog.setCancelable(cancelable);
            }
            if (canceledOnTouchOutside != null) {
                dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            }
            Window window = dialog.getWindow();
            if (window != null) {
                // Always replaces the theme's window background: transparent lets a root view with
                // its own shape show through, and otherwise the window is white.
                window.setBackgroundDrawable(new ColorDrawable(transparent ? Color.TRANSPARENT : Color.WHITE));
                if (windowFormat != Integer.MIN_VALUE) {
                    window.setFormat(windowFormat);
                }
                if (animationId != 0) {
                    window.setWindowAnimations(animationId);
                }
                // Attributes are edited on the window's own object and written back with
                // setAttributes, which makes the window apply them.
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.gravity = gravity;
                lp.width = windowWidth;
                // The defaults are WRAP_CONTENT height and MATCH_PARENT width, so an untouched
                // builder gives a full-width window as tall as its view.
                lp.height = windowHeight;
                // Offsets move the window away from the gravity edge; for example, BOTTOM with
                // offsetY 100 places it 100 px above the bottom.
                lp.x = offsetX;
                lp.y = offsetY;
                if (dimAmount >= 0) {
                    lp.dimAmount = dimAmount;
                    // A dim of exactly 0 also clears FLAG_DIM_BEHIND, so nothing behind is
                    // darkened. Any other value leaves the flag as the theme set it and only
                    // changes its strength.
                    if (dimAmount == 0) {
                        lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                    }
                }
                window.setAttributes(lp);
            }
            return dialog;
        }

        private static void detach(View view) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }

        private int windowHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int contentHeight;
        /**
         * Boxed, so null can mean not set and create can skip the call.
         */
        private Boolean cancelable;
        private Boolean canceledOnTouchOutside;

        /** Window height in pixels, or MATCH_PARENT / WRAP_CONTENT (the default). */
        public Builder setWindowHeight(int windowHeight) {
            this.windowHeight = windowHeight;
            return this;
        }

        /** Height in pixels of the dialog's view in its window (0: its own height). */
        public Builder setContentHeight(int contentHeight) {
            this.contentHeight = contentHeight;
            return this;
        }

        /** Whether the back key closes the dialog. */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Whether a touch outside the dialog's view closes it. */
        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }
    }

    /**
     * Set by create to the view actually shown. When setContent was used, that is the white panel,
     * not the content.
     */
    private View rootView;

    /** The view the dialog shows (given with setRootView or setContent), or null. */
    public View getRootView() {
        return rootView;
    }
}
