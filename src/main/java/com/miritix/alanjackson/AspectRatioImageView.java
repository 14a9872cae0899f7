package com.miritix.alanjackson;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself from its drawable's aspect ratio, optionally capped by a fraction
 * of an ancestor's size.
 */
public class AspectRatioImageView
extends ImageView {
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray styledAttributes =
			context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
										   defStyle, 0);

		/* The fit flags: bit 1 fits the width, bit 2 the height. */
		fitWidth = (styledAttributes.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;

		fitHeight = (styledAttributes.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;

		// -1 means no ancestor id was set, and the ancestor search in onMeasure is skipped.
		parentViewId =
			styledAttributes.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
		
		// Both ratios default to 1. When both are 1, the ancestor cap is skipped even if an id is
		// set.
		widthRatio =
			styledAttributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);

		heightRatio =
			styledAttributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

		styledAttributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();

        // Limits are the space inside the padding. Padding is added back when the exact specs are
        // built. An unspecified size, as in a scroll container, sets no limit.
        double widthLimit = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : widthSize - hPadding;
        double heightLimit = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : heightSize - vPadding;

		/* If we have a parent view ID, and if widthRatio and heightRatio are not both 1,
		   find the parent view and set limits based on its width and height. */
		if (parentViewId != -1 && (widthRatio != 1f || heightRatio != 1f)) {
			ViewParent p = this.getParent();
			View pv;

			// Walks up the parent chain and stops at the first view whose id matches, or at the
			// window's root, whose parent is not a view.
			while (p instanceof View) {
				pv = (View)p;
				if (pv.getId() == parentViewId) {
					ViewGroup.LayoutParams pvlp = pv.getLayoutParams();
					if (pvlp != null) {
						// A positive layout width is a fixed size. MATCH_PARENT and WRAP_CONTENT
						// are negative, so the measured width is used instead, which is 0 before
						// the ancestor has been measured.
						double parentWidth =
							(pvlp.width > 0 ? pvlp.width : pv.getMeasuredWidth());
						double ancestorWidthLimit = parentWidth * widthRatio - hPadding;
						double ancestorHeightLimit;
						if (pvlp.height > 0) {
							ancestorHeightLimit = pvlp.height * heightRatio - vPadding;
						}
						else {
							ancestorHeightLimit = pv.getMeasuredHeight() * heightRatio - vPadding;
						}
						// The ancestor cap can only shrink a limit. A cap of zero or less is
						// ignored.
						if (ancestorWidthLimit > 0 && widthLimit > ancestorWidthLimit) {
							widthLimit = ancestorWidthLimit;
						}
						if (ancestorHeightLimit > 0 && heightLimit > ancestorHeightLimit) {
							heightLimit = ancestorHeightLimit;
						}
					}
					break;
				}
				p = pv.getParent();
			}
		}

		Drawable drawable;
		
		if ((drawable = getDrawable()) != null) {
			if (fitWidth && fitHeight) {
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				// With no limit either way the drawable keeps its own size, below.
				if (drawableWidth > 0 && drawableHeight > 0 && !Double.isInfinite(Math.min(widthLimit, heightLimit))) {
					// Takes the smaller scale so both sides fit. Limits 300x200 and drawable
					// 100x50 give min(3, 4) = 3, so 300x150.
					double resizeRatio =
						Math.min(Math.abs(widthLimit / drawableWidth),
								 Math.abs(heightLimit / drawableHeight));
					// Adding 0.5 before truncating rounds to the nearest pixel.
					int newWidth =
						(int)((drawableWidth * resizeRatio) + 0.5);
					int newHeight =
						(int)((drawableHeight * resizeRatio) + 0.5);
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(newWidth + hPadding, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(newHeight + vPadding, MeasureSpec.EXACTLY));
					return;
				}
			}
			else if (fitWidth) {
				double drawableWidth = drawable.getIntrinsicWidth();
				if (drawableWidth > 0 && !Double.isInfinite(widthLimit)) {
					double drawableHeight = drawable.getIntrinsicHeight();
					// Height follows the width limit: limit 300 and drawable 100x50 give 150, plus
					// vertical padding. The width spec is passed on unchanged.
					int newHeight =
						(int)((widthLimit * drawableHeight / drawableWidth) + 0.5);
					super.onMeasure(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(newHeight + vPadding, MeasureSpec.EXACTLY));
					return;
				}
			}
			else if (fitHeight) {
				double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight > 0 && !Double.isInfinite(heightLimit)) {
					double drawableWidth = drawable.getIntrinsicWidth();
					int newWidth =
						(int)((heightLimit * drawableWidth / drawableHeight) + 0.5);
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(newWidth + hPadding, MeasureSpec.EXACTLY),
						heightMeasureSpec);
					return;
				}
			}
		}
		
		// Used with no drawable, with no fit flags, when the needed intrinsic size is unknown, or
		// when the fitted side has no limit.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
