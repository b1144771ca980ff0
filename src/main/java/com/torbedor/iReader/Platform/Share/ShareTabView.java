/*
 * Builds a horizontal strip of four equally weighted text tabs in its constructor and keeps one
 * marked selected, with tab 0 selected at first. A tap first re-colours the strip through
 * selectTab and then tells the listener the tapped index. Calling selectTab directly updates the
 * look without calling the listener.
 */
package com.torbedor.iReader.Platform.Share;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;

/** The row of template tabs under the share card's pages; one tab is selected at a time. */
public class ShareTabView extends LinearLayout {
	private static final int TABS = 4;
	private static final int COLOR_SELECTED = 0xFFFFFFFF;
	private static final int COLOR_NORMAL = 0x80FFFFFF;

	/** Told which tab the user touched. */
	public interface ShareTabListener {
		void onTabSelected(int index);
	}

	private ShareTabListener listener;

	public ShareTabView(Context context) {
		this(context, null);
	}

	public ShareTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		for (int i = 0; i < TABS; i++) {
			final int index = i;
			TextView tab = new TextView(context);
			tab.setGravity(Gravity.CENTER);
			// The label is the share_card_tab string followed by a 1-based number, so tab index 0
			// shows "…1" and index 3 shows "…4".
			tab.setText(context.getString(R.string.share_card_tab) + (i + 1));
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTab(index);
					if (listener != null) {
						listener.onTabSelected(index);
					}
				}
			});
			// Width 0 with weight 1 splits the row evenly among the four tabs.
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		selectTab(0);
	}

	public void setOnTabClickListener(ShareTabListener listener) {
		this.listener = listener;
	}

	/** Marks tab {@code index} selected and the others not. */
	public void selectTab(int index) {
		// An index outside 0 to 3 leaves every tab unselected; the cast below expects every child
		// to be a TextView, as the constructor adds them.
		for (int i = 0; i < getChildCount(); i++) {
			View tab = getChildAt(i);
			tab.setSelected(i == index);
			((TextView) tab).setTextColor(i == index ? COLOR_SELECTED : COLOR_NORMAL);
		}
	}
}
