package com.garsavia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView whose width follows its height at a 2:3 poster ratio, capped at
 * the measured width.
 */
public class FixedHeightPosterImageView extends ImageView {

	public FixedHeightPosterImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// This uses the spec size whatever the mode. For example, height 300 gives a width of 200,
		// unless super measured a smaller width.
		final double height = View.MeasureSpec.getSize(heightMeasureSpec);
			setMeasuredDimension(Math.min((int) (0.6666666666 * height), getMeasuredWidth()), (int) height);	
	}
}
