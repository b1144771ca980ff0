/*
 * Renders a string as alternating runs of digits and non-digits. Each run is appended as its own
 * span with a monospace typeface and the digit or non-digit size and color read from XML
 * attributes. setDigistText splits the text with two regexes and uses the first character to pick
 * which list leads. It then interleaves the two lists by index. Changing the non-digit color,
 * directly or through setEnabled, rebuilds the spans from the text currently shown.
 */
package com.torbedor.iReader.ui.view.mine.personal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.vellelor.iReader.dj.zhdu.R;

public class DigitTextView extends TextView {
    /**
     * Runs of the last text, in order of appearance; both lists are rebuilt on every setDigistText
     * call and read by index from appendNonDigit and appendDigit.
     */
    private ArrayList<String> nonDigitParts;
    private ArrayList<String> digitParts;
    /**
     * When true, appendSpace adds a space after every run, sized by spaceSize.
     */
    private boolean spaceEnabled;
    private String customText;
    private int digitTextSize, spaceSize, nonDigitTextSize;
    private int digitTextColor, nonDigitTextColor;

    public DigitTextView(Context context) {
        this(context, null);
    }

    public DigitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.DigitTextView, 0, 0);
        // Indices are positions in R.styleable.DigitTextView; missing sizes and colors
        // default to 0.
        customText = a.getString(3);
        digitTextSize = a.getDimensionPixelOffset(1, 0);
        spaceSize = a.getDimensionPixelOffset(2, 0);
        digitTextColor = a.getColor(0, 0);
        nonDigitTextSize = a.getDimensionPixelOffset(5, 0);
        nonDigitTextColor = a.getColor(4, 0);
        a.recycle();

        // Runs after the attributes are read because the spans need those sizes and colors; it
        // reformats whatever text TextView already took from the android:text attribute.
        setDigistText((String) getText());
    }

    public void setDigistText(String text) {
        if (TextUtils.isEmpty(text)) {
            super.setText(null);
            return;
        }
        // Clears the view so the append calls below build the text from empty.
        setText(null);
        nonDigitParts = splitByPattern(text, NON_DIGIT_REGEX);
        digitParts = splitByPattern(text, DIGIT_REGEX);
        if (nonDigitParts == null && digitParts == null) {
            return;
        }
        // The loop bound is the longer list; on the last pass the shorter list has run out and its
        // append call adds nothing. Example: "12ab34" gives digits [12, 34] and non-digits [ab];
        // starting with a digit, pass 0 appends 12 then ab, and pass 1 appends 34 and skips the
        // missing non-digit.
        int maxLength = Math.max(nonDigitParts != null ? nonDigitParts.size() : 0, digitParts != null ? digitParts.size()
                : 0);
        // Maximal digit and non-digit runs always alternate in the text, so knowing which kind
        // comes first is enough to rebuild the original order.
        boolean isFirst = startsWithDigit(text);
        for (int i = 0; i < maxLength; i++) {
            if (isFirst) {
                appendDigit(i);
                appendNonDigit(i);
                continue;
            }
            appendNonDigit(i);
            appendDigit(i);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Takes the color the text color state list gives for the new drawable state (0 if none)
        // and applies it to non-digit runs, which rebuilds the text when it differs.
        if (getTextColors() != null && getDrawableState() != null) {
            setNonTextColor(getTextColors().getColorForState(getDrawableState(), 0));
        }
    }

    private void appendNonDigit(int index) {
        // An index past the end means this kind of run is exhausted, so nothing is appended.
        if (nonDigitParts == null || index > nonDigitParts.size() - 1) {
            return;
        }
        String text = nonDigitParts.get(index);
        getPaint().setTextAlign(Paint.Align.LEFT);
        SpannableString ss = new SpannableString(text);
        final int length = text.length();
        ss.setSpan(new TypefaceSpan("monospace"), 0, length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // false means nonDigitTextSize is taken as pixels, the unit read by
        // getDimensionPixelOffset in the constructor.
        ss.setSpan(new AbsoluteSizeSpan(nonDigitTextSize, false), 0, length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(nonDigitTextColor), 0, length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        append(ss);
        appendSpace();
    }

    private void appendDigit(int index) {
        if (digitParts == null || index > digitParts.size() - 1) {
            return;
        }
        String text = digitParts.get(index);
        SpannableString ss = new SpannableString(text);
        final int length = text.length();
        ss.setSpan(new TypefaceSpan("monospace"), 0, length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new AbsoluteSizeSpan(digitTextSize, false), 0, length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(digitTextColor), 0, length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        append(ss);
        appendSpace();
    }

    private void appendSpace() {
        if (!spaceEnabled) {
            return;
        }
        SpannableString spannableString = new SpannableString(" ");
        // true makes the span read spaceSize in dip, whereas the digit and non-digit sizes are
        // applied as pixels.
        spannableString.setSpan(new AbsoluteSizeSpan(spaceSize, true), 0, 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        append(spannableString);

    }

    /**
     * Returns every match of pattern in order of appearance, or null only for empty text.
     */
    private ArrayList<String> splitByPattern(String text, String pattern) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        ArrayList<String> list = new ArrayList<String>();
        Matcher matcher = Pattern.compile(pattern).matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String result = matcher.group();
            sb.append(result);
            list.add(result);
        }
        return list;
    }

    private boolean startsWithDigit(String value) {
        // matches() must fit the whole string, so this is true for "3 books" but false for "books
        // 3". Because . does not match line terminators, a line break after the leading digits
        // also yields false.
        Pattern pattern = Pattern.compile("(\\d+)(.*)");
        return pattern.matcher(value).matches();
    }

    public void setNonTextColor(int color) {
        // Rebuilds only on a real change, re-splitting the currently displayed text so the new
        // color takes effect.
        if (nonDigitTextColor != color) {
            nonDigitTextColor = color;
            if (getText() != null) {
                setDigistText(getText().toString());
            }
        }
    }

    private static final String NON_DIGIT_REGEX = "[^0-9]+";
    private static final String DIGIT_REGEX = "[0-9]+";
}
