/*
 * Linear layout that clips a content child to a collapsed height and animates that child's height
 * between the collapsed height and its full measured height when a handle child is clicked. The
 * constructor reads child ids, heights and icons from XML attributes. onFinishInflate resolves the
 * children and applies the collapsed height. Each onMeasure records the full content height that
 * the click handler animates toward, and every handled click flips the expanded flag and swaps the
 * indicator image.
 */
package com.garsavia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garsavia.R;

public class ExpandablePanel extends LinearLayout {
	public final int handleId;
	public final int contentId;

	public View handleView;
	public View contentView;

	public ImageView indicator;
	public Drawable expandIcon;
	public Drawable collapseIcon;
	public final int indicatorId;

	public boolean inListHeader = false;

	public boolean expanded = false;
	/**
	 * collapsedHeight is in pixels because getDimension converts units. contentHeight is refreshed
	 * on every measure pass.
	 */
	public int collapsedHeight = 0;
	public int contentHeight = 0;
	public int animationDuration = 0;

	public boolean clickEnabled = true;
	/**
	 * Cleared by the first expand in a list header, so only that expand starts from the 10-pixel
	 * offset left by the priming step.
	 */
	public boolean autoExpandPending = true;

	public interface ExpandListener {
		public void onExpand();
	}

	public ExpandablePanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.ExpandablePanel, 0, 0);
		collapsedHeight = (int) styles.getDimension(R.styleable.ExpandablePanel_collapsedHeight, 0.0f);
		animationDuration = styles.getInteger(R.styleable.ExpandablePanel_animationDuration, 500);

		// A missing handle or content attribute reads as 0 and fails while the layout is inflated,
		// not later on a click.
		int handleId = styles.getResourceId(R.styleable.ExpandablePanel_handle, 0);
		if (handleId == 0) {
			throw new IllegalArgumentException("The handle attribute is required and must refer " + "to a valid child.");
		}

		int contentId = styles.getResourceId(R.styleable.ExpandablePanel_content, 0);
		if (contentId == 0) {
			throw new IllegalArgumentException("The content attribute is required and must refer " + "to a valid child.");
		}

		this.handleId = handleId;
		this.contentId = contentId;

		indicatorId = styles.getResourceId(R.styleable.ExpandablePanel_indicator, 0);
		expandIcon = styles.getDrawable(R.styleable.ExpandablePanel_iconExpand);
		collapseIcon = styles.getDrawable(R.styleable.ExpandablePanel_iconCollapse);

		styles.recycle();
	}

	@Override
	public final void onFinishInflate() {
		super.onFinishInflate();

		// The handle view.
		handleView = findViewById(handleId);
		if (handleView == null) {
			throw new IllegalArgumentException("The handle attribute is must refer to an" + " existing child.");
		}

		// The content view.
		contentView = findViewById(contentId);
		if (contentView == null) {
			throw new IllegalArgumentException("The content attribute must refer to an" + " existing child.");
		}

		// The panel starts collapsed, so the indicator begins with the collapse icon and the
		// content with collapsedHeight.
		indicator = (ImageView) findViewById(indicatorId);
		indicator.setImageDrawable(collapseIcon);

		ViewGroup.LayoutParams params = contentView.getLayoutParams();
		params.height = collapsedHeight;
		contentView.setLayoutParams(params);

		handleView.setOnClickListener(new HandleClickListener());
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A height spec of 0 means UNSPECIFIED, so this measures the content's full natural height
		// rather than its current clipped height.
		contentView.measure(widthMeasureSpec, 0);
		contentHeight = contentView.getMeasuredHeight();

		// Content shorter than the collapsed height already fits, so there is nothing to expand
		// and the handle is hidden.
		if (contentHeight < collapsedHeight) {
			handleView.setVisibility(View.GONE);
		} else {
			handleView.setVisibility(View.VISIBLE);

		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public final class HeightAnimation extends Animation {
		public final int startHeight;
		public final int heightChange;

		public HeightAnimation(int start, int end) {
			startHeight = start;
			// From 100 to 300 heightChange is 200, giving a height of 200 at time 0.5.
			heightChange = end - start;
		}

		@Override
		public final void applyTransformation(float interpolatedTime, Transformation transformation) {
			ViewGroup.LayoutParams params = contentView.getLayoutParams();
			// Each frame sets the height for the current interpolated fraction, and setting the
			// layout params triggers a new layout.
			params.height = (int) (startHeight + heightChange * interpolatedTime);
			contentView.setLayoutParams(params);
		}

		@Override
		public final boolean willChangeBounds() {
			return true;
		}
	}

	public final class HandleClickListener implements OnClickListener {
		@Override
		public final void onClick(final View view) {
			// In a list header, the first click only primes the content with an instant 10-pixel
			// growth, then replays itself after 50 ms. Because clickEnabled stays false, later
			// clicks skip this branch, so priming happens once per panel.
			if (clickEnabled == true && inListHeader == true) {
				clickEnabled = false;
				Animation a = new HeightAnimation(collapsedHeight, collapsedHeight + 10);
				a.setDuration(0);
				contentView.startAnimation(a);
				contentView.postDelayed(new Runnable() {
					@Override
					public void run() {
						onClick(view);
					}
				}, 50);
				return;
			}

			Animation a = null;
			if (expanded) {
				a = new HeightAnimation(contentHeight, collapsedHeight);
				a.setDuration(animationDuration);

				/*
				 * expanded==true means it is currently expanded and therefore
				 * applied action is to collapse it
				 */

				indicator.setImageDrawable(collapseIcon);
			} else {
				// After priming, the first expand starts at collapsedHeight + 10 and runs 50 ms
				// shorter, which keeps the total time equal. With the default 500 ms, that expand
				// runs 450 ms.
				a = new HeightAnimation(inListHeader && autoExpandPending ? collapsedHeight + 10 : collapsedHeight, contentHeight);
				a.setDuration(inListHeader && autoExpandPending ? animationDuration - 50 : animationDuration);
				autoExpandPending = false;

				indicator.setImageDrawable(expandIcon);
			}

			if (contentView.getLayoutParams().height == 0) {
				ViewGroup.LayoutParams params = contentView.getLayoutParams();
				params.height = 1;
				contentView.setLayoutParams(params);
				contentView.requestLayout();
			}

			contentView.startAnimation(a);

			// Flipped after the animation starts, so expanded names the state the panel is moving
			// toward.
			expanded = !expanded;
		}
	}

	public void setOnExpandListener(ExpandListener expandListener) {
	}

	public void setIsInListHeaderView(boolean inListHeader) {
		this.inListHeader = inListHeader;
	}

	public void setAnimationDuration(int duration) {
		this.animationDuration = duration;
	}

	/**
	 * Only stored: the current layout height is unchanged until the next click builds an animation
	 * from this value.
	 */
	public void setCollapsedHeight(int collapsedHeight) {
		this.collapsedHeight = collapsedHeight;

	}

}
