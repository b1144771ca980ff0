/*
 * Extends ListView and keeps a separately inflated label view whose touches go to a gesture
 * detector. The detector exists only after a label listener is set. A single tap that lands above
 * labelTopBound, while a listener is set and the adapter has at least one item, calls
 * onLabelClick; the other overrides defer to the base classes.
 */
package com.torbedor.iReader.cloud3.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.cloud3.vo.CloudBookItem;

import cloudlist.LabelClickListener;

public class CloudBookListView extends ListView{
	public LabelClickListener labelListener;
	
	/**
	 * Each call replaces the listener, but the detector and touch listener are created only on the
	 * first call; the gesture listener reads labelListener at tap time, so later replacements
	 * still take effect.
	 */
	public void setListenerLabelCall(LabelClickListener listenerLabelCall_){
		labelListener = listenerLabelCall_;
		
		if(gestureDetector == null){ 
			gestureDetector = new LabelGestureDetector(new LabelGestureListener());
			labelView.setClickable(true);
			labelView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					gestureDetector.onTouchEvent(motionEvent);
					// Consumes every touch so the detector sees the full down and up sequence it
					// needs to recognise a tap.
					return true;
				}	
			});
		}
	}
	
	private CloudBookItem bookData;
	private int labelTopBound = -1;
	private Rect labelBounds = new Rect();
	private LabelGestureDetector gestureDetector;
	private int touchDownX;
	private int touchDownY;
	private int lastY;
	private int lastX;
	private TextView labelText;
	private View labelView;
	private LayoutInflater inflater = null;
	
	public CloudBookListView(Context context) {
		super(context);
		initLabelView(context);
	}

	public CloudBookListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLabelView(context);
	}

	public CloudBookListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLabelView(context);
	}
	
	@SuppressLint("InflateParams")
	private void initLabelView(Context context){
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		labelView = inflater.inflate(R.layout.file_browser_label_listview_layout, null);
		labelText = (TextView) labelView.findViewById(R.id.file_list_label_text);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) { 
		super.dispatchDraw(canvas);
	}
	
	private int labelStickyOffset;
	
	private int scrollState;

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}
	
	class LabelGestureDetector extends GestureDetector {

		public LabelGestureDetector(OnGestureListener listener) {
			super(listener);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			return super.onTouchEvent(ev);
		}
		
	}
	
	class LabelGestureListener extends GestureDetector.SimpleOnGestureListener {
		
		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			 
			Adapter adapter = getAdapter();
			if((event.getY() < labelTopBound) && labelListener != null && adapter !=null && adapter.getCount() > 0){
				labelListener.onLabelClick();
				return true;
			}
			
			return super.onSingleTapUp(event);
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {

			return super.onSingleTapConfirmed(event);
		}		

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			 
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

}
