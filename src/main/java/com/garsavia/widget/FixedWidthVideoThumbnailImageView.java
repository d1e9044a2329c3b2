package com.garsavia.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose height follows the measured width and the drawable's aspect
 * ratio, falling back to 16:9 when there is no drawable.
 */
public class FixedWidthVideoThumbnailImageView extends ImageView {

	public FixedWidthVideoThumbnailImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final Drawable d = getDrawable();
			double imageAspectRatio;
			if (d != null) {
				imageAspectRatio = (double) d.getMinimumWidth() / (double) d.getMinimumHeight();
			}
			else {
				// This is the 16:9 fallback. For example, width 320 gives height 180.
				imageAspectRatio = 1.77777777777;
			}
			final int height = (int) (getMeasuredWidth() / imageAspectRatio);
			// Unlike the other fixed-width views, the height is not capped by the height spec.
			setMeasuredDimension(getMeasuredWidth(), height);
	}
}
