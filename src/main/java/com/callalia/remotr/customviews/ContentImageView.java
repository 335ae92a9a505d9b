/*
 * A TextureView that letterboxes a video frame. fitToView takes the largest uniform scale that
 * fits the video inside the view, builds a transform matrix scaled about the view centre, and
 * applies it with setTransform. updateBounds reads the translation back from that matrix and works
 * out where the zoomed content's edges sit against the view's edges. Callers read or adjust the
 * public offset, zoom and bounds fields. isBlackScreen samples the frame currently shown.
 */
package com.callalia.remotr.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.TextureView;

public class ContentImageView extends TextureView {
	private int width;
	private int height;
	private int videoWidth;
	private int videoHeight;
	/**
	 * Half the width and height of the bars left around the fitted content, set by fitToView.
	 */
	public int maxOffsetX;
	public int maxOffsetY;
	private int scaledWidth;
	private int scaledHeight;
	public final PointF offset = new PointF(0,0);
	public double zoom = 1.0;


	private final float[] matrixValues = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public float left;
	public float top;
	public float bottom;
	public float right = 0.0f;
	public Matrix transformMatrix = new Matrix();
	
	public ContentImageView(Context context) {
		super(context);
		fitToView();
	}

	public ContentImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ContentImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Resets zoom and offset. The view's current getWidth and getHeight are used, so the result
	 * depends on the view having been measured already.
	 */
	public final void setVideoSize(int videoWidth, int videoHeight) {
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
		this.fitToView();
	}

	public final void updateBounds() {
		this.transformMatrix.getValues(this.matrixValues);
		this.left = this.matrixValues[Matrix.MTRANS_X];
		this.top = this.matrixValues[Matrix.MTRANS_Y];
		// Negated distance by which the zoomed content reaches past the bottom edge. For example,
		// with height 1080, scaledHeight 1080, zoom 2 and top -540, bottom is -(-540+2160-1080) =
		// -540.
		this.bottom = -(float)((double)top + (double)scaledHeight * zoom - (double)height);
		this.right = -(float)((double)left + (double)scaledWidth * zoom - (double)width);
	}

	public double getZoom() {
		return this.zoom;
	}

	public double getTranslateLeft() {
		return left;
	}

	public double getTranslateTop() {
		return top;
	}

	public int getScaledWidth() {
		return scaledWidth;
	}

	public int getScaledHeight() {
		return scaledHeight;
	}

	private void fitToView() {
		this.width = getWidth();
		this.height = getHeight();
		this.offset.set(0.0f, 0.0f);
		this.zoom = 1.0D;
		// Uniform fit. For a 1920x1080 view and 1280x1024 video, the scale is min(1.5, 1.0546875),
		// which gives 1350x1080 and maxOffsetX 285.
		float scale = Math.min((float) width / (float) videoWidth, (float) height / ((float) videoHeight));
		scaledWidth = (int) Math.ceil(videoWidth * scale);
		scaledHeight = (int) Math.ceil(videoHeight * scale);
		maxOffsetX = (width - scaledWidth) / 2;
		maxOffsetY = (height - scaledHeight) / 2;
		this.transformMatrix = new Matrix();
		// The content is drawn filling the whole view, so scaling each axis by scaled/view size
		// about the centre restores the video's aspect. In the example that is 1350/1920 by 1,
		// which leaves 285 px bars on both sides.
		this.transformMatrix.setScale((float) scaledWidth / (float) width,
				(float) scaledHeight / (float) height, (float) width / 2.0f,
				(float) height / 2.0f);
		// Runs after the matrix is rebuilt so left and top pick up the pivot's translation, for
		// example 960 - 0.703125*960 = 285.
		this.updateBounds();
		setTransform(this.transformMatrix);
		invalidate();
	}

	// Samples a 50x50 copy of the frame; true only when every pixel is (nearly) black.
	public final boolean isBlackScreen() {
		Bitmap bitmap = getBitmap(50, 50);

		if (bitmap == null) {
			return false;
		}

		// Any channel above 1 counts as non-black. The bitmap is recycled on both return paths.
		for (int x = 0; x < 50; x++) {
			for (int y = 0; y < 50; y++) {
				int pixelColor = bitmap.getPixel(x, y);
				if (Color.red(pixelColor) > 1 || Color.green(pixelColor) > 1
						|| Color.blue(pixelColor) > 1) {
					bitmap.recycle();
					return false;
				}
			}
		}
		bitmap.recycle();
		return true;
	}

}
