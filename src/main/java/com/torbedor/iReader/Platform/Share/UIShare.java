/*
 * A bottom dialog with one row per TARGETS entry plus a cancel row, optionally topped by a bitmap
 * snapshot of a preview view. Tapping a target marks the dialog as selected and passes the stored
 * request to Share.onShare as a NOTE with no status. It then tells the listener the position and
 * dismisses. Any dismissal without that mark, from the cancel row or the back key, reports
 * onShareCancelled through the dismiss listener.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.tools.BitmapHelper;
import com.torbedor.iReader.tools.Util;

/**
 * The share sheet: an optional preview of the page being shared above the share targets. Choosing
 * a target hands the request to {@link Share}; closing the sheet otherwise counts as cancelled.
 */
public class UIShare extends Dialog {
	/** The share targets, by position (statistics names). */
	static final String[] TARGETS = {"more"};

	/** Told which target was chosen, or that the sheet was closed without one. */
	public interface OnShareListener {
		void onShareSelected(int position);

		void onShareCancelled();
	}

	private final Activity activity;
	private final LinearLayout root;
	private MessageReqNote request;
	private OnShareListener listener;
	private boolean selected;

	public UIShare(Activity activity) {
		super(activity, R.style.DialogYesDimEnabled);
		this.activity = activity;
		root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0xFFFFFFFF);
		// Parallel to TARGETS: it needs an entry for every target, or the loop indexes past its
		// end.
		int[] labels = {R.string.share_more};
		for (int i = 0; i < TARGETS.length; i++) {
			final int position = i;
			TextView target = newRow(labels[i]);
			target.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Set before dismiss so onDismiss skips the cancel report; it is never reset,
					// so after one choice this dialog never reports a cancel.
					selected = true;
					if (request != null) {
						Share.getInstance().onShare(UIShare.this.activity, ShareEnum.NOTE, request, null);
					}
					if (listener != null) {
						listener.onShareSelected(position);
					}
					dismiss();
				}
			});
			root.addView(target);
		}
		TextView cancel = newRow(R.string.share_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel() dismisses the dialog, so the listener hears about the cancellation from
				// onDismiss, not from here.
				cancel();
			}
		});
		root.addView(cancel);
		setContentView(root);
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!selected && listener != null) {
					listener.onShareCancelled();
				}
			}
		});
	}

	private TextView newRow(int label) {
		TextView row = new TextView(getContext());
		row.setGravity(Gravity.CENTER);
		row.setText(label);
		row.setTextColor(0xFF333333);
		row.setMinHeight(Util.dipToPixel2(getContext(), 48));
		return row;
	}

	/** The request shared; {@code preview} (may be null) is shown above the targets as an image. */
	public void setShareData(View preview, MessageReqNote request) {
		this.request = request;
		if (preview != null) {
			ImageView image = new ImageView(getContext());
			image.setAdjustViewBounds(true);
			// The preview is drawn into a bitmap once, now, so later changes to that view do not
			// appear; index 0 puts it above the target rows.
			image.setImageBitmap(BitmapHelper.createViewBitmap(preview));
			root.addView(image, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	public void setOnShareListener(OnShareListener listener) {
		this.listener = listener;
	}

	@Override
	public void show() {
		// Gravity is set before showing so the dialog opens at the bottom.
		getWindow().setGravity(Gravity.BOTTOM);
		super.show();
		// The full-width, content-high size is set after super.show so it applies to the window as
		// shown.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
