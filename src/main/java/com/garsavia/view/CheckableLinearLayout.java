/*
 * Linear layout implementing Checkable: it stores a checked flag and shows it in its own
 * background.
 */
package com.garsavia.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.garsavia.R;

public class CheckableLinearLayout extends LinearLayout implements Checkable {
	public boolean checked;

	@Override
	public final boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		// Checked paints the blue_highlight colour. Unchecked clears the background entirely, so
		// any background set in layout XML is gone after the first unchecked call.
		this.setBackgroundDrawable(checked ? new ColorDrawable(getResources().getColor(R.color.blue_highlight)) : null);
	}

	@Override
	public final void toggle() {
		setChecked(!checked);
	}

	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
