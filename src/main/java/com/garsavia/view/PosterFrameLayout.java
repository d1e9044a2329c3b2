/*
 * Frame layout whose height is forced to exactly 1.5 times its offered width. For example, a width
 * of 200 pixels gives a height of 300.
 */
package com.garsavia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout with fixed 2x3 aspect ratio
 */
public class PosterFrameLayout extends FrameLayout {
	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int posterHeight = (int) (1.5 * MeasureSpec.getSize(widthMeasureSpec));
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(posterHeight, MeasureSpec.EXACTLY));
	}

	public PosterFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
