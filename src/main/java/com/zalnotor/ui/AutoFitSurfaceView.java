/*
 * A SurfaceView that, once given an aspect ratio, measures itself to the largest size of that
 * ratio within the space its parent offers. When no ratio is set, or either part of it is zero, it
 * takes the offered size unchanged.
 */
package com.zalnotor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class AutoFitSurfaceView extends SurfaceView {
	private int mRatioWidth = 0;
	private int mRatioHeight = 0;

	public AutoFitSurfaceView(final Context context) {
		super(context);
	}

	public AutoFitSurfaceView(final Context context,
			final AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public AutoFitSurfaceView(final Context context,
			final AttributeSet attributeSet, final int defaultStyle) {
		super(context, attributeSet, defaultStyle);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		if (0 == mRatioWidth || 0 == mRatioHeight) {
			setMeasuredDimension(width, height);
		} else {
			// The fit is decided by the side that limits. With 1080x1920 offered and a 4:3 ratio,
			// 1080 < 1920*4/3 = 2560, so the result is 1080 x 810. Integer division rounds down.
			if (width < height * mRatioWidth / mRatioHeight) {
				setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
			} else {
				setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
			}
		}
	}

	/**
	 * Only the ratio matters, so 4,3 and 640,480 give the same size, and a zero in either value
	 * turns fitting off. requestLayout makes the view measure again with the new ratio.
	 */
	public void setAspectRatio(final int width, final int height) {
		if (width < 0 || height < 0) {
			throw new IllegalArgumentException("Size cannot be negative.");
		}
		mRatioWidth = width;
		mRatioHeight = height;
		requestLayout();
	}
}
