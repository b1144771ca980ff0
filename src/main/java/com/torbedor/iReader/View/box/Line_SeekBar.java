/*
 * Maps a range [min, max] onto a platform SeekBar that always counts from 0, shifting by min on
 * every read and write. The constructor only creates the bar, and init must run to lay out the
 * optional step buttons and the bar. Drags report through the SeekBar listener, while step buttons
 * change the value in code and report themselves, so each change reaches adjust once.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;

/**
 * A seek bar over [min, max] between two step buttons ({@link Aliquot}s). Dragging tells
 * {@link ListenerSeek#adjust} and, on release, {@link ListenerSeek#onSeek}; a step button moves
 * the value by its step (kept in range), tells {@link ListenerSeekBtnClick} and then adjust.
 */
public class Line_SeekBar extends LinearLayout {

    /**
     * Reused across init calls; removeAllViews detaches it before it is added again.
     */
    private final SeekBar seekBar;
    private int min;
    private int max;
    private ListenerSeek listenerSeek;
    private ListenerSeekBtnClick listenerBtnSeek;

    public Line_SeekBar(Context context) {
        this(context, null);
    }

    public Line_SeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags count: setProgress from code, including step buttons, does not
                // call adjust here, which is why the button click calls it itself. Like onSeek,
                // adjust gets the upper bound max, not the range size.
                if (fromUser && listenerSeek != null) {
                    listenerSeek.adjust(Line_SeekBar.this, getProgress(), max);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (listenerSeek != null) {
                    listenerSeek.onSeek(Line_SeekBar.this, getProgress(), max);
                }
            }
        });
    }

    /** Sets the range and value and puts the step buttons (when {@code showAliquots}) around the bar. */
    public void init(int max, int min, int cur, Aliquot left, Aliquot right, boolean showAliquots) {
        // Clears old buttons and the bar so repeated init calls do not add duplicates.
        removeAllViews();
        if (showAliquots && left != null) {
            addView(button(left));
        }
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        if (showAliquots && right != null) {
            addView(button(right));
        }
        setSeekParam(max, min, cur);
    }

    public void setSeekParam(int max, int min, int cur) {
        this.min = min;
        // A max below min is raised to min, so max 3 with min 5 leaves a single value and range 0.
        this.max = Math.max(min, max);
        // For example, min 10 and max 30 give the SeekBar a max of 20.
        seekBar.setMax(this.max - this.min);
        setProgress(cur);
    }

    public void setProgress(int progress) {
        // Clamps before shifting: with min 10 and max 30, setProgress(35) becomes 30 and is stored
        // as 20, and getProgress returns 30.
        seekBar.setProgress(Math.max(min, Math.min(max, progress)) - min);
    }

    public int getProgress() {
        return seekBar.getProgress() + min;
    }

    public void setListenerSeek(ListenerSeek listener) {
        listenerSeek = listener;
    }

    public void setListenerBtnSeek(ListenerSeekBtnClick listener) {
        listenerBtnSeek = listener;
    }

    private View button(final Aliquot aliquot) {
        View button;
        // An image id wins over text. With neither an image nor a text id, the label is the step's
        // sign, and step 0 shows "＋".
        if (aliquot.mImageId != 0) {
            ImageView image = new ImageView(getContext());
            image.setImageResource(aliquot.mImageId);
            button = image;
        } else {
            TextView text = new TextView(getContext());
            if (aliquot.mTextId != 0) {
                text.setText(aliquot.mTextId);
            } else {
                text.setText(aliquot.mAliquotValue < 0 ? "－" : "＋");
            }
            text.setGravity(Gravity.CENTER);
            // 12 dp converted to pixels by the screen density.
            int pad = (int) (12 * getResources().getDisplayMetrics().density);
            text.setPadding(pad, pad, pad, pad);
            button = text;
        }
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value before the step shows whether the bar was already at an end.
                int before = getProgress();
                setProgress(before + aliquot.mAliquotValue);
                if (listenerBtnSeek != null) {
                    // The end flags are true only when the bar was already at that end before the
                    // press. With min 0 and max 10, a +1 at 10 stays at 10 with the flag true. A
                    // +2 at 9 goes to 10 with the flag false.
                    listenerBtnSeek.onClick(getProgress(), aliquot.mAliquotValue,
                            aliquot.mAliquotValue > 0 && before >= max, aliquot.mAliquotValue < 0 && before <= min);
                }
                if (listenerSeek != null) {
                    // adjust comes after the button listener and gets the clamped value.
                    listenerSeek.adjust(Line_SeekBar.this, getProgress(), max);
                }
            }
        });
        return button;
    }
}
