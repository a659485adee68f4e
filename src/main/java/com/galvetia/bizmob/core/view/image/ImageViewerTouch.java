/*
 * An ImageView that pans, pinch-zooms and refits its image on double tap by editing its own image
 * matrix. Each touch event goes through onTouch, which rebuilds matrix from the snapshot taken at
 * gesture start, then passes it to constrainMatrix to clamp the pan, limit the zoom and center the
 * image before it is applied. Setting an image, and the first layout, run fitToView, which
 * constrains the matrix and then scales the image to 90% of the view width. baseMatrix holds the
 * last constrained matrix and is the fallback when zoom goes past 10x. release must be the last
 * call, since it nulls the matrices every other method uses.
 */
package com.galvetia.bizmob.core.view.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ImageViewerTouch extends ImageView implements View.OnTouchListener {

	/**
	 * The matrix shown on screen; touch changes pass through constrainMatrix before
	 * setImageMatrix.
	 */
	private Matrix matrix = new Matrix();
	/**
	 * Copy of matrix taken at ACTION_DOWN or at pinch start; each move starts again from it, so
	 * pan and zoom follow the whole gesture rather than adding up per event.
	 */
	private Matrix savedMatrix = new Matrix();
	/**
	 * Output of the last constrainMatrix call, restored when a scale above 10 is produced.
	 */
	private Matrix baseMatrix = new Matrix();

	private static final int IDLE = 0;
	private static final int TOUCH = 1;
	private static final int PINCH = 2;
	private int touchMode = IDLE;

	private PointF startPoint = new PointF();
	private PointF midPoint = new PointF();
	/**
	 * Finger distance at pinch start and the denominator of the zoom ratio; PINCH mode is entered
	 * only when it is above 10 px, so it is never near zero there.
	 */
	private float oldDist = 1f;

	/**
	 * Cleared by every setImage* call so the next onLayout fits again once the view has its real
	 * size.
	 */
	private boolean fitted = false;
	private static final int FIT_WIDTH = 0;
	private static final int FIT_HEIGHT = 1;
	private static final int FIT_NONE = 2;
	/**
	 * Updated only by (fitMode + 1) % 2, so it takes only the values FIT_WIDTH and FIT_HEIGHT.
	 */
	private int fitMode = FIT_WIDTH;
	private long lastTapTime = 0;

	public ImageViewerTouch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setOnTouchListener(this);
		// MATRIX scale type makes the view draw its drawable through the matrix given to
		// setImageMatrix, which every method here relies on.
		this.setScaleType(ScaleType.MATRIX);
		this.setVerticalScrollBarEnabled(true);
	}

	public ImageViewerTouch(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ImageViewerTouch(Context context) {
		this(context, null);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The fit needs the view's width and height, which are zero before the first layout.
		if (!fitted) {
			fitToView();
			fitted = true;
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fitted = false;
		fitToView();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitted = false;
		fitToView();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fitted = false;
		fitToView();
	}

	/**
	 * Constrains first; setImageFit then overwrites scale and translation with a width fit.
	 */
	protected void fitToView() {
		constrainMatrix(matrix, this);
		this.setImageMatrix(matrix);
		setImageFit(FIT_WIDTH);
	}

	/**
	 * Translation is reset to 0, and scale changes only when the image is wider than 90% of the
	 * view or taller than the view. Example: view 1000x1600, image 1800x1200, FIT_WIDTH: maxWidth
	 * is 900, scale 900/1800 = 0.5 gives 900x600, centered at x offset 500 - 450 = 50 and y offset
	 * 800 - 300 = 500.
	 */
	public void setImageFit(int mode) {
		float[] values = new float[9];
		matrix.getValues(values);

		int viewWidth = getWidth();
		int viewHeight = getHeight();
		float width = viewWidth;
		int maxWidth = (int) (width * 0.9f);

		Drawable d = getDrawable();
		if (d == null)
			return;

		int imageWidth = d.getIntrinsicWidth();
		int imageHeight = d.getIntrinsicHeight();
        float scale =1f;

		if (mode == FIT_WIDTH || mode == FIT_NONE) {
			scale = values[Matrix.MSCALE_X];
		}

		if (mode == FIT_HEIGHT || mode == FIT_NONE) {
            scale = values[Matrix.MSCALE_Y];
		}

		values[Matrix.MTRANS_X] = 0f;
		values[Matrix.MTRANS_Y] = 0f;

		if ((imageWidth > maxWidth) || (imageHeight > viewHeight)) {
			boolean fitWidth = false;

			if (mode == FIT_WIDTH) {
				fitWidth = true;
			} else if (mode == FIT_HEIGHT) {
                fitWidth = false;
			} else {
				// The remaining mode picks the width fit for landscape or square images and the
				// height fit for portrait ones.
				if (imageWidth >= imageHeight) {
					fitWidth = true;
				} else {
					fitWidth = false;
				}
			}

			if (fitWidth) {
                scale = (float) maxWidth / (float) imageWidth;
			}

			if (!fitWidth) {
                scale = (float) viewHeight / (float) imageHeight;
			}

			values[Matrix.MSCALE_X] = scale;
			values[Matrix.MSCALE_Y] = scale;

			// If the chosen scale still overflows a dimension the mode covers, the scale is cut so
			// that dimension fits too.
			if (mode == FIT_WIDTH || mode == FIT_NONE) {
				float tempScale = values[Matrix.MSCALE_X];
				float scaledWidth = imageWidth * tempScale;
				if ((int) scaledWidth > maxWidth)
					values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = maxWidth / (float) imageWidth;
			}

			if (mode == FIT_HEIGHT || mode == FIT_NONE) {
				float tempScale = values[Matrix.MSCALE_Y];
				float scaledHeight = imageHeight * tempScale;
				if ((int) scaledHeight > viewHeight)
					values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = viewHeight / (float) imageHeight;
			}
		}

		int scaledWidth = (int) (imageWidth * values[Matrix.MSCALE_X]);
		int scaledHeight = (int) (imageHeight * values[Matrix.MSCALE_Y]);

		// A dimension that is smaller than the space is centered; one that fills it keeps the 0
		// offset set above.
		if (scaledWidth <= maxWidth) {
			values[Matrix.MTRANS_X] = (width / 2.0f) - ((float) scaledWidth / 2.0f);
		}

		if (scaledHeight < viewHeight) {
			values[Matrix.MTRANS_Y] = ((float) viewHeight / 2.0f) - ((float) scaledHeight / 2.0f);
		}

		matrix.setValues(values);
		this.setImageMatrix(matrix);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		ImageView imageView = (ImageView) view;
		// ACTION_MASK strips the pointer index bits so that second-finger down and up events match
		// ACTION_POINTER_DOWN and ACTION_POINTER_UP.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			startPoint.set(event.getX(), event.getY());
			touchMode = TOUCH;
			// Wall-clock milliseconds; two downs less than 500 ms apart count as a double tap.
			long tapTime = System.currentTimeMillis();
			// A double tap toggles between fitting width and height
			if (tapTime - lastTapTime < 500) {
				fitMode = (fitMode + 1) % 2;
				setImageFit(fitMode);
			}
			lastTapTime = tapTime;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// Fingers closer than 10 px start no pinch, which keeps oldDist well away from zero.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(midPoint, event);
				touchMode = PINCH;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			// Lifting any finger ends the gesture; the finger still down does not pan until a new
			// ACTION_DOWN.
			touchMode = IDLE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchMode == TOUCH) {
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
			} else if (touchMode == PINCH) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					// Example: fingers 200 px apart at pinch start and 300 px apart now give scale
					// 1.5 around the starting midpoint.
					float scale = newDist / oldDist;
					matrix.postScale(scale, scale, midPoint.x, midPoint.y);
				}
			}
			break;
		}
		// Runs for every event, including down and up, so each touch leaves the matrix
		// constrained.
		constrainMatrix(matrix, imageView);
		imageView.setImageMatrix(matrix);
		// Consuming the down event is what makes the view receive the move and up events that
		// follow.
		return true;
	}

	/**
	 * Reads pointers 0 and 1, so it is only called when two fingers are down: on pointer-down and
	 * in PINCH mode.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Steps in order: clamp the pan offset between viewWidth - scaledWidth and 0, revert to
	 * baseMatrix if scale exceeds 10, keep images that fit at natural size at scale 1 or more,
	 * refit larger images zoomed smaller than the view, then center any dimension smaller than the
	 * view. Example: view 1080x1920 with image 2000x1000 at scale 0.3 shows 600x300, so the scale
	 * becomes 1080/2000 = 0.54 (1080x540), centered vertically at 960 - 270 = 690.
	 */
	private void constrainMatrix(Matrix matrix, ImageView imageView) {
		float[] values = new float[9];
		matrix.getValues(values);

		float[] baseValues = new float[9];
		baseMatrix.getValues(baseValues);

		int viewWidth = imageView.getWidth();
		int viewHeight = imageView.getHeight();
		Drawable d = imageView.getDrawable();
		if (d == null)
			return;

		int imageWidth = d.getIntrinsicWidth();
		int imageHeight = d.getIntrinsicHeight();
		float scale = values[Matrix.MSCALE_X];
		int scaledWidth = (int) (imageWidth * scale);
		int scaledHeight = (int) (imageHeight * values[Matrix.MSCALE_Y]);

		if (values[Matrix.MTRANS_X] < (viewWidth - scaledWidth))
			values[Matrix.MTRANS_X] = viewWidth - scaledWidth;
		if (values[Matrix.MTRANS_Y] < (viewHeight - scaledHeight))
			values[Matrix.MTRANS_Y] = viewHeight - scaledHeight;

		if (values[Matrix.MTRANS_X] > 0)
			values[Matrix.MTRANS_X] = 0;
		if (values[Matrix.MTRANS_Y] > 0)
			values[Matrix.MTRANS_Y] = 0;

		// Zoomed in too far: fall back to the last accepted matrix
		if (values[Matrix.MSCALE_X] > 10 || values[Matrix.MSCALE_Y] > 10) {
			values[Matrix.MSCALE_X] = baseValues[Matrix.MSCALE_X];
			values[Matrix.MSCALE_Y] = baseValues[Matrix.MSCALE_Y];
			values[Matrix.MTRANS_X] = baseValues[Matrix.MTRANS_X];
			values[Matrix.MTRANS_Y] = baseValues[Matrix.MTRANS_Y];
		}

		// Images no larger than the view at natural size cannot shrink below 1:1, but they can
		// still zoom in.
		if (imageWidth <= viewWidth && imageHeight <= viewHeight) {
			if (values[Matrix.MSCALE_X] < 1.0f) {
				values[Matrix.MSCALE_X] = 1.0f;
			}

			if (values[Matrix.MSCALE_Y] < 1.0f) {
				values[Matrix.MSCALE_Y] = 1.0f;
			}
		} else if (scaledWidth < viewWidth && scaledHeight < viewHeight) {
			boolean imageVertical = false;

			if (imageWidth < imageHeight) {
				imageVertical = true;
			} else {
				imageVertical = false;
			}

			if (!imageVertical) {
				scale = (float) viewWidth / (float) imageWidth;
			}
			if (imageVertical) {
				scale = (float) viewHeight / (float) imageHeight;
			}
			values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = scale;

			scaledWidth = (int) (imageWidth * values[Matrix.MSCALE_X]);
			int fittedHeight = (int) (imageHeight * values[Matrix.MSCALE_Y]);

			if (scaledWidth > viewWidth) {
				values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = viewWidth / (float) imageWidth;
			}
			if (fittedHeight > viewHeight) {
				values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = viewHeight / (float) imageHeight;
			}
		}

		scaledWidth = (int) (imageWidth * values[Matrix.MSCALE_X]);
		scaledHeight = (int) (imageHeight * values[Matrix.MSCALE_Y]);

		if (scaledWidth < viewWidth) {
			values[Matrix.MTRANS_X] = ((float) viewWidth / 2.0f) - ((float) scaledWidth / 2.0f);
		}
		if (scaledHeight < viewHeight) {
			values[Matrix.MTRANS_Y] = ((float) viewHeight / 2.0f) - ((float) scaledHeight / 2.0f);
		}
		matrix.setValues(values);

		// Kept as the fallback for the next over-zoom.
		baseMatrix.set(matrix);
	}

	// Drops the matrices and recycles the displayed bitmap
	public void release() {
		matrix = null;
		savedMatrix = null;
		baseMatrix = null;

		// Expects a BitmapDrawable, as setImageBitmap produces. After this call the view must not
		// be laid out or touched again, because the matrices are null.
		BitmapDrawable bd = (BitmapDrawable) this.getDrawable();
		Bitmap bitmap = bd.getBitmap();
		if (bitmap != null) {
			bitmap.recycle();
		}
	}


}
