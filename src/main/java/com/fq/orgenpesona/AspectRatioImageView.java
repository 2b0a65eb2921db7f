/*
 * An ImageView that sizes itself to match its drawable's proportions. onMeasure first takes the
 * space left inside the padding. It can shrink that space to a fraction of an ancestor view's
 * size, found by resource id and scaled by widthRatio and heightRatio. Then, depending on the fit
 * flags read in the constructor, it forces the width, the height or both to exact sizes that keep
 * the drawable's intrinsic aspect ratio. With no drawable, no usable intrinsic size or no fit
 * flag, measuring falls back to ImageView's own onMeasure.
 */
package com.fq.orgenpesona;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int ratioViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The fit attribute is a bit mask: bit value 1 turns on width fitting and bit value 2
		// turns on height fitting, so a value of 3 sets both flags and 0 sets neither.
		fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
		fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
		// -1 means no reference view; onMeasure tests for exactly this value before searching
		// ancestors.
		ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioView, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		double maxWidth = widthSize - horizontalPadding;
		double maxHeight = heightSize - verticalPadding;
		// The ancestor limit applies only when a reference id is set and at least one ratio
		// differs from 1.0; with both ratios at 1.0 the reference view is ignored entirely.
		if (ratioViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Look for a reference view in the parent tree
			View v = (View) getParent();
			// Walks up the parent chain while each parent is a View and stops at the first
			// ancestor whose id matches, because of the break below.
			for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
				if (v.getId() == ratioViewId) {
					// Found reference view in parent tree
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null) {
						double newMaxWidth = 0;
						double newMaxHeight = 0;
						// Only a positive layout width is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative constants, so the measured width is used
						// instead. Example: lp.width 400, widthRatio 0.5, horizontal padding 20
						// gives 400 * 0.5 - 20 = 180.
						if (lp.width > 0) {
							newMaxWidth = lp.width * widthRatio - horizontalPadding;
						} else {
							newMaxWidth = (v.getMeasuredWidth() * widthRatio) - horizontalPadding;
						}
						if (lp.height > 0) {
							newMaxHeight = (lp.height * heightRatio) - verticalPadding;
						} else {
							newMaxHeight = (v.getMeasuredHeight() * heightRatio) - verticalPadding;
						}
						// Set those as new max values from 'parent'
						if (newMaxWidth > 0 && maxWidth > newMaxWidth) {
							maxWidth = newMaxWidth;
						}
						if (newMaxHeight > 0 && maxHeight > newMaxHeight) {
							maxHeight = newMaxHeight;
						}
					}
					break;
				}
			}
		}
		Drawable drawable = getDrawable();
		if (drawable == null) {
			// No drawable, just keep it standard
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else if (fitWidth && fitHeight) {
			// We're keeping track of both width and height
			double intrinsicWidth = drawable.getIntrinsicWidth();
			double intrinsicHeight = drawable.getIntrinsicHeight();
			if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
				// Unable to determine an aspect ratio
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			// Taking the smaller scale makes the drawable fit inside both limits. Example: limits
			// 300x300 and an intrinsic 600x200 give min(0.5, 1.5) = 0.5, so 300x100 plus padding;
			// adding 0.5 before the int cast rounds to the nearest pixel.
			double scale = Math.abs(maxWidth / intrinsicWidth);
			scale = Math.min(scale, Math.abs(maxHeight / intrinsicHeight));
			super.onMeasure(MeasureSpec.makeMeasureSpec((int) (scale * intrinsicWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((int) (scale * intrinsicHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
		} else if (fitWidth) {
			double intrinsicWidth = drawable.getIntrinsicWidth();
			if (intrinsicWidth <= 0) {
				// Unable to determine an aspect ratio
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			double intrinsicHeight = drawable.getIntrinsicHeight();
			// The width spec passes through unchanged and the height follows from maxWidth.
			// Example: maxWidth 200 with an intrinsic 100x50 gives an exact height of 200 * 50 /
			// 100 = 100 plus vertical padding.
			super.onMeasure(widthMeasureSpec,
					MeasureSpec.makeMeasureSpec((int) (maxWidth * intrinsicHeight / intrinsicWidth + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
		} else if (fitHeight) {
			double intrinsicHeight = drawable.getIntrinsicHeight();
			if (intrinsicHeight <= 0) {
				// Unable to determine an aspect ratio
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			double intrinsicWidth = drawable.getIntrinsicWidth();
			// This mirrors the width case. The height spec passes through unchanged and the width
			// is derived from maxHeight times the intrinsic width-to-height ratio, plus horizontal
			// padding.
			super.onMeasure(MeasureSpec.makeMeasureSpec((int) (maxHeight * intrinsicWidth / intrinsicHeight + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
					heightMeasureSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
