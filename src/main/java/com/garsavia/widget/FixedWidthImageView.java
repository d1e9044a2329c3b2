package com.garsavia.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose height follows the measured width and the drawable's aspect
 * ratio, capped at the measured height.
 */
public class FixedWidthImageView extends ImageView {
	public FixedWidthImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final Drawable d = getDrawable();
		// With no drawable, super's measurement stands unchanged.
		if (d != null) {
			// For example, a 400x200 drawable gives a ratio of 2.0, so width 300 yields height
			// 150. A zero minimum height makes the ratio infinite and the height 0.
			final double imageAspectRatio = (double) d.getMinimumWidth() / (double) d.getMinimumHeight();
			final int height = (int) (getMeasuredWidth() / imageAspectRatio);
			
			setMeasuredDimension(getMeasuredWidth(), Math.min(height, getMeasuredHeight()));
		}
	}
}
