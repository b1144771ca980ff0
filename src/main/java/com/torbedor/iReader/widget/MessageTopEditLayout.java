/*
 * Builds an edit-mode title bar in code: a close icon at the left and a fixed label beside it,
 * both one title bar high. An optional second row, added by setSubtitle, sits below that bar and
 * shows a subtitle followed by a bracketed count that setTotalCount can later update. One click
 * listener serves both the close icon and the whole layout, and the icon's tag lets that listener
 * tell the two apart.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.tools.Util;

public class MessageTopEditLayout extends RelativeLayout{

    private ImageView closeButton;
    /**
     * Tag stored on the close icon so a shared listener can tell it apart from the layout, which
     * gets the same listener but no tag in this code.
     */
    public static final int CLOSE_TAG = 1;
    private TextView subtitleView;
    private TextView totalCountView;
    
    public MessageTopEditLayout(Context context) {
        super(context);
        initViews(context);
    }
    
    public MessageTopEditLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews(context);
    }
    
    private void initViews(Context context) {
        // The icon is as wide as the general icon size and as tall as the title bar. Children here
        // are placed by left margins alone, so the icon sits 20dp from the left edge and the label
        // below sits 48dp from it.
        LayoutParams lp1 = new LayoutParams(getResources().getDimensionPixelSize(R.dimen.general_icon_size), getResources().getDimensionPixelSize(R.dimen.general_titlebar_height));
        lp1.leftMargin = Util.dipToPixel2(context, 20);
        
        closeButton = new ImageView(context);
        closeButton.setTag(CLOSE_TAG);
        closeButton.setImageResource(R.drawable.cloud_edit_close);
        closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        
        addView(closeButton,lp1);
        
        TextView editText = new TextView(context);
        editText.setText("编辑状态");
        editText.setTextSize(16);
        editText.setGravity(Gravity.CENTER_VERTICAL);
        editText.setTextColor(0xff222222);
        LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelSize(R.dimen.general_titlebar_height));
        lp2.leftMargin = Util.dipToPixel2(context, 48);
        addView(editText,lp2);
    }
    
    /**
     * Creates and adds both subtitle views, and setTotalCount does nothing until this has run. The
     * count view is placed by id to the right of the subtitle, and a negative count is shown as
     * zero, e.g. -3 gives "(0)" while 5 gives "(5)".
     */
    public void setSubtitle(String subtitle, int totalCount){
		subtitleView = createSubtitleView(R.id.message_subtitle);
		LayoutParams lp = createSubtitleParams();
		lp.leftMargin = Util.dipToPixel2(getContext(), 20); 
		subtitleView.setText(subtitle);
		addView(subtitleView, lp);
		
		totalCountView = createSubtitleView(R.id.message_subtitle_message_totalcount);
		LayoutParams lp2 = createSubtitleParams();
		lp2.addRule(RelativeLayout.RIGHT_OF, R.id.message_subtitle);
		lp2.leftMargin = getResources().getDimensionPixelSize(R.dimen.message_top_edit_subtitle_totalcount_leftmargin);
		if(totalCount < 0){
		    totalCount = 0;
		}
		totalCountView.setText("(" + totalCount + ")");
		addView(totalCountView, lp2);
	}

	public void setTotalCount(int totalCount) {
		if(totalCountView != null) {
		    int count = totalCount < 0 ? 0 : totalCount;
			totalCountView.setText("(" + count + ")");
		}
	}

	public TextView createSubtitleView(int id) {
		TextView subtitleView = new TextView(getContext());
		subtitleView.setId(id);
		subtitleView.setTextSize(14f);
		subtitleView.setTextColor(0xff4a4a4a);
		subtitleView.setGravity(Gravity.CENTER_VERTICAL);
		return subtitleView;
	}
	
	public LayoutParams createSubtitleParams() {
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelSize(R.dimen.sliding_tab_strip_default_height));
		// A top margin of one title bar height pushes the subtitle row below the row holding the
		// icon and label.
		lp.topMargin = getResources().getDimensionPixelSize(R.dimen.general_titlebar_height);
		return lp;
	}
    
    /**
     * The same listener receives clicks on the close icon and on the rest of the layout. Compare
     * the clicked view's tag with CLOSE_TAG to tell them apart.
     */
    public void setBottomClickListener(View.OnClickListener listener){
        closeButton.setOnClickListener(listener);
        setOnClickListener(listener);
    }
    

}
