/*
 * Converts the HTML with Html.fromHtml and swaps every URLSpan for a ClickableSpan that forwards
 * the URL; LinkMovementMethod delivers taps to those spans. Sizing needs a real layout pass.
 * load() attaches the view to the activity's content frame if it has no parent, registers a
 * one-shot global layout listener and requests layout, and the listener reports the measured size.
 * Each listener field is read only when its event fires, so it must be set before that event
 * happens.
 */
package com.torbedor.iReader.read.HighLine;

import android.app.Activity;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A note popup whose text is HTML and may hold links. Its size is only known once it is laid out:
 * {@link #load()} lays it out unseen in the activity and then reports the size through
 * {@link OnLoadListener}; a tapped link goes to {@link OnClickLinkListener}.
 */
public class TaggingViewExtended extends TextView {

    public interface OnClickLinkListener {
        void onClickLink(String url);
    }

    public interface OnLoadListener {
        void onLoad(int width, int height);
    }

    private final Activity activity;
    private final int maxWidth;
    private OnClickLinkListener clickLinkListener;
    private OnLoadListener loadListener;

    public TaggingViewExtended(Activity activity, String content, int maxWidth, int paddingH, int paddingV) {
        super(activity);
        this.activity = activity;
        this.maxWidth = maxWidth;
        setTextColor(Color.WHITE);
        setLinkTextColor(0xFF8FC1FF);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        setLineSpacing(0, 1.2f);
        // Caps the view's width so that wrapped text stays within maxWidth during the layout pass.
        setMaxWidth(maxWidth);
        setText(links(content == null ? "" : content));
        // Without a movement method the ClickableSpans receive no taps.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** The HTML with each link sent to the click listener. */
    private CharSequence links(String html) {
        Spanned spanned = Html.fromHtml(html);
        SpannableStringBuilder text = new SpannableStringBuilder(spanned);
        // getSpans returns an array, so removing and adding spans inside the loop doesn't disturb
        // the iteration; each link keeps its start and end.
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            final String url = span.getURL();
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            // Removing the URLSpan stops its own onClick, which opens the URL, from running next
            // to the listener.
            text.removeSpan(span);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // The listener is looked up at tap time, so one set after construction still
                    // receives clicks.
                    if (clickLinkListener != null) {
                        clickLinkListener.onClickLink(url);
                    }
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    public void setOnClickLinkListener(OnClickLinkListener listener) {
        clickLinkListener = listener;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        loadListener = listener;
    }

    /** Lays the text out, unseen, in the activity's content view, then reports its size. */
    public void load() {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content == null) {
            // With no content view nothing is attached, and the load listener is never called.
            return;
        }
        // Added only when it has no parent, so calling load() again doesn't add it twice.
        if (getParent() == null) {
            content.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first, so the size is reported for one layout pass only and later
                // layouts of the tree don't fire it again.
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (loadListener != null) {
                    // The width is clamped to maxWidth once more before it is reported.
                    loadListener.onLoad(Math.min(getMeasuredWidth(), maxWidth), getMeasuredHeight());
                }
            }
        });
        requestLayout();
    }
}
