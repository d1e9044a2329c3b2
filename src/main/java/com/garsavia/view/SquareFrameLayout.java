/*
 * Frame layout that reuses its width spec as its height spec, so both dimensions get the same
 * constraint. A 300-pixel exact width gives 300 high.
 */
package com.garsavia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout with fixed 1x1 aspect ratio
 */
public class SquareFrameLayout extends FrameLayout {
	public SquareFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
