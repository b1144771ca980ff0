/*
 * Builds a DigitTextView straight from an attribute set with the text 共120阅饼, a digit size of 30px
 * and a text size of 12px. It then reads the AbsoluteSizeSpan over each run of the resulting
 * Spanned.
 */
package com.torbedor.iReader.ui.view.mine.personal;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;

import com.vellelor.iReader.dj.zhdu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** DigitTextView styles the digit runs and the other runs of its XML text with their own sizes. */
@RunWith(RobolectricTestRunner.class)
public class DigitTextViewTest {

    @Test
    public void digitRunsAndOtherRunsGetTheirOwnSizes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "共120阅饼")
                .addAttribute(R.attr.dtvDigitSize, "30px")
                .addAttribute(R.attr.dtvTextSize, "12px")
                .build();
        DigitTextView view = new DigitTextView(activity, attrs);
        Spanned text = (Spanned) view.getText();
        assertEquals("共120阅饼", text.toString());
        // Index 0 is the first character, 1 to 4 covers the three digits 120, and 4 to 6 covers
        // the last two characters, so the three spans must give 12, 30 and 12 px.
        assertEquals(12, text.getSpans(0, 1, AbsoluteSizeSpan.class)[0].getSize());
        assertEquals(30, text.getSpans(1, 4, AbsoluteSizeSpan.class)[0].getSize());
        assertEquals(12, text.getSpans(4, 6, AbsoluteSizeSpan.class)[0].getSize());
    }
}
