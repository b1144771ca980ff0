/*
 * Dims a picture for night mode: after the ImageView draws its image, onDraw fills the view's
 * canvas with the night shadow color from Util whenever the general config has night mode enabled.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

/** An image view that lays the night shadow over its picture while night mode is on. */
public class NightShadowImageView extends ImageView {
	public NightShadowImageView(Context context) {
		this(context, null);
	}

	public NightShadowImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
			canvas.drawColor(Util.getNightShadowColor());
		}
	}
}
