/*
 * Custom row that shows a minute count as one styled TextView per digit, between a label and a
 * unit text. Construction inflates the layout, loads an optional digit font from assets and
 * colours the fixed labels. setReadTimeText then rebuilds the digits, showReadTimeError swaps in
 * an error label, and onThemeChanged reapplies the text colour.
 */
package com.torbedor.iReader.sign;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;

public class ReadTimeLayout extends LinearLayout implements OnThemeChangedListener {
    private TextView      minuteText;
    private TextView      weekText;
    private LinearLayout  timeContainer;
    private Typeface      numberTypeface;
    private int           textColor, readTime;

    public ReadTimeLayout(Context context) {
        super(context);
        initViews(context);
    }

    public ReadTimeLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ReadTimeLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View.inflate(context, R.layout.bookshelf_readtime_layout, this);
        // If the asset cannot be loaded, the exception is swallowed and numberTypeface stays null,
        // so the digits use the default font.
        try {
            numberTypeface = Typeface.createFromAsset(context.getAssets(), "Number.ttf");
        } catch (Exception e) {
            ;
        }
        findViews();
        applyTheme();
    }

    private void applyTheme() {
        textColor = getResources().getColor(R.color.color_text);
        weekText.setTextColor(textColor);
        // Digit views already in timeContainer keep the colour they were created with. They take
        // the new colour only on the next setReadTimeText.
        minuteText.setTextColor(textColor);
    }

    private void findViews() {
        weekText = (TextView) findViewById(R.id.read_time_week);
        minuteText = (TextView) findViewById(R.id.read_time_minute);
        timeContainer = (LinearLayout) findViewById(R.id.time_container);
    }

    public void setReadTimeText(int time) {
        this.readTime = time;
        renderReadTime(time);
    }

    private void renderReadTime(int time) {
        int length = String.valueOf(time).length();
        timeContainer.removeAllViews();
        // Brings back the unit label that showReadTimeError hides.
        minuteText.setVisibility(VISIBLE);
        weekText.setText(R.string.shelf_digest_readtime_week);
        // 从个位开始逐位生成数字，依次插到已有数字之前
        for (int i = 0; i < length; i++) {
            int index = time % 10;
            time = time / 10;
            TextView timeView = new TextView(getContext());
            if (numberTypeface != null)
                timeView.setTypeface(numberTypeface);
            timeView.setText(String.valueOf(index));
            timeView.setTextColor(textColor);
            timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
            // Each new digit is inserted in front of those already added: for 305 the views become
            // [5], then [0,5], then [3,0,5], which reads 305 from left to right. Zero gives a
            // single "0", which is what resetReadTime shows.
            timeContainer.addView(timeView, timeContainer.getChildCount() - i);
        }
    }

    public void showReadTimeError() {
        weekText.setText(APP.getString(R.string.shelf_digest_readtime_error));
        timeContainer.removeAllViews();
        minuteText.setVisibility(GONE);
    }

    public void resetReadTime() {
        setReadTimeText(0);
    }

    @Override
    public void onThemeChanged(boolean isNight) {
        applyTheme();
    }
}
