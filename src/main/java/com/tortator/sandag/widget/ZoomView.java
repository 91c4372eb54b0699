package com.tortator.sandag.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView the user can zoom with a pinch, between the fitted size and four times it. A
 * single tap still counts as a click.
 */
public class ZoomView extends ImageView {

	private static final float MAX_SCALE = 4f;

	private final Matrix matrix = new Matrix();
	private final ScaleType fitType;
	private float scale = 1f;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector tapDetector;

	public ZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		fitType = getScaleType();

		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The first pinch starts from the fitted image.
				if (getScaleType() != ScaleType.MATRIX) {
					matrix.set(getImageMatrix());
					setScaleType(ScaleType.MATRIX);
				}
				float newScale = Math.max(1f, Math.min(scale * detector.getScaleFactor(), MAX_SCALE));
				float factor = newScale / scale;
				scale = newScale;
				if (scale == 1f) {
					// Back at the fitted size, the image is fitted again.
					setScaleType(fitType);
				} else {
					matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
					setImageMatrix(matrix);
				}
				return true;
			}
		});

		// A second finger cancels the tap, so a pinch is no click.
		tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return performClick();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		tapDetector.onTouchEvent(event);
		return true;
	}
}
