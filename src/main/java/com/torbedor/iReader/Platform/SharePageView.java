/*
 * Inflates share_page_view into itself and exposes its parts for the caller to fill in the user
 * line, passage and idea. initPage then applies the template look and, for the copy that is
 * shared, sizes the detached view so it can be drawn into a bitmap. A blurred cover arrives later
 * through the callback and replaces the background colour.
 */
package com.torbedor.iReader.Platform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;

/**
 * One template of the share card: the user line, the idea, the marked passage and the book with
 * its QR code. Templates 0 to 3 differ in their background; template 2 takes the blurred cover.
 */
public class SharePageView extends FrameLayout {
	private static final int[] DAY_BACKGROUNDS = {0xFFFFFFFF, 0xFFF6F1E7, 0xFFE9EEF3, 0xFFFDF6E3};
	private static final int NIGHT_BACKGROUND = 0xFF2B2B2B;

	public View userInfoLayout;
	public TextView digestView;
	public View ideaLayout;
	private View content;


	public SharePageView(Context context) {
		this(context, null);
	}

	public SharePageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.share_page_view, this, true);
		userInfoLayout = findViewById(R.id.share_user_info);
		digestView = (TextView) findViewById(R.id.share_digest);
		ideaLayout = findViewById(R.id.share_idea_layout);
		content = findViewById(R.id.share_page_content);
	}

	/**
	 * Sets the page up as template {@code index}: {@code forShare} is the off-screen page drawn
	 * into the shared image, {@code comment} shows the score stars instead of the idea.
	 */
	public void initPage(boolean forShare, boolean comment, boolean nightMode, int index) {

		// The template index wraps over the four day colours, so index 5 uses colour 1 and index
		// -2 uses colour 2; night mode ignores the index.
		content.setBackgroundColor(nightMode ? NIGHT_BACKGROUND : DAY_BACKGROUNDS[Math.abs(index) % DAY_BACKGROUNDS.length]);
		findViewById(R.id.id_share_comment).setVisibility(comment ? View.VISIBLE : View.GONE);
		// Only hides: a later call with comment false does not bring the idea back.
		if (comment) {
			ideaLayout.setVisibility(View.GONE);
		}
		if (forShare) {
			int width = getResources().getDisplayMetrics().widthPixels;
			// The shared copy is never attached, so it is never laid out on its own. It is
			// measured at exactly the screen width with an unbounded height, so it grows to fit
			// its content. Without this measure and layout it would have size 0 and draw an empty
			// bitmap.
			measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
		}
	}

	/** Puts a blurred cover behind the page's content. */
	public BlurCallback getBlurCallback() {
		return new BlurCallback() {
			@Override
			public void onBlurred(Bitmap bitmap) {
				// Replaces the colour initPage set, so calling initPage after the blur arrives
				// puts the plain colour back.
				content.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
			}
		};
	}

}
