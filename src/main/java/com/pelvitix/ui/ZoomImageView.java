package com.pelvitix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Shows a zoomable and scrollable bitmap
 */
public final class ZoomImageView extends ImageView {
    /**
     * The max pinch zoom
     */
    float maxScale;

    /**
     * The minimum zoom, which shows the image at half its parent's width
     */
    float minScale;

    /**
     * Width of the stored bitmap
     */
    private int bitmapWidth;

    /**
     * Height of the stored bitmap
     */
    private int bitmapHeight;

    /**
     * Image matrix
     */
    protected Matrix imageMatrix;

    /**
     * Temporary storage array for reading the matrix values
     */
    private final float[] matrixValues = new float[9];

    /**
     * The original base scaling factor
     */
    private float baseScale;

    /**
     * The stored bitmap data in memory
     */
    protected Bitmap bitmap;

    /**
     * Handler for animations and timed events
     */
    protected Handler handler;

    /**
     * Distance already scrolled by the running fling
     */
    float scrollOffset;

    /**
     * The running fling, taken off the handler when the next one starts
     */
    private ScrollRunnable flingRunnable;

    /**
     * Creates a new image viewer that uses matrix scaling
     *
     * @param context The owning context
     */
    public ZoomImageView(Context context) {
        // minScale stays 0 until getCurrentScale computes it. The matrix scale type is needed for
        // setImageMatrix to take effect.
        super(context);
        imageMatrix = new Matrix();
        maxScale = 2.0f;
        bitmap = null;
        handler = new Handler();
        scrollOffset = 0;
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    /**
     * [Implementation]
     * Get the width of this view's parent
     *
     * @return The width of this view's parent
     */
    private int getViewWidth() {
        // Returns 0 when the parent is not a ViewGroup; resetScale treats 0 as an unknown size.
        int viewWidth = 0;
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            viewWidth = ((ViewGroup) parent).getWidth();
        }
        return viewWidth;
    }

    /**
     * [Implementation]
     * Get the height of this view's parent
     *
     * @return The height of this view's parent
     */
    private int getViewHeight() {
        int viewHeight = 0;
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            viewHeight = ((ViewGroup) parent).getHeight();
        }
        return viewHeight;
    }

    /**
     * [Implementation]
     * Apply the initial scaling to this bitmap
     */
    private void resetScale() {
        // Bitmap isn't loaded
        if (bitmap == null) {
            // Zero sizes mark that no bitmap is loaded.
            bitmapHeight = 0;
            bitmapWidth = 0;
            return;
        }

        // Save the bitmap dimensions
        bitmapHeight = bitmap.getHeight();
        bitmapWidth = bitmap.getWidth();

        // Calculate base scaling
        if (getParent() != null) {
            // Fits the whole bitmap into the parent: 960x640 into 480x800 gives min(0.5, 1.25) =
            // 0.5.
            if (getViewWidth() != 0 && getViewHeight() != 0
                    && bitmapWidth != 0 && bitmapHeight != 0) {
                float hScale = (float) getViewWidth() / (float) bitmapWidth;
                float vScale = (float) getViewHeight() / (float) bitmapHeight;
                baseScale = Math.min(hScale, vScale);
                // Small bitmaps stay at 1:1 rather than being enlarged.
                if (baseScale > 1.0f) {
                    baseScale = 1.0f; // Don't scale up
                }
            } else {
                baseScale = 1.0f;
            }
            // Scale to the image and to the center
            zoomTo(baseScale, getViewWidth() / 2.0f, getViewHeight() / 2.0f);
        }
    }

    /**
     * @return A copy of the image matrix
     */
    private Matrix computeMatrix() {
        // Returns a new Matrix, so imageMatrix itself is never handed to the view.
        Matrix similar = new Matrix();
        similar.postConcat(imageMatrix);
        return similar;
    }

    public final float getBaseScale() {
        return baseScale;
    }

    /**
     * [Implementation]
     * Scroll the image vertically over 200 ms
     *
     * @param velocityY The distance to scroll along the Y axis
     */
    protected final void startFling(float velocityY) {
        // scrollOffset counts how much of the fling is applied, so it restarts at 0 for each
        // fling, and an earlier fling still running is stopped first.
        handler.removeCallbacks(flingRunnable);
        scrollOffset = 0.0f;
        long startTime = System.currentTimeMillis();
        // velocityY is spread over 200 ms: 400 px gives 2 px per ms.
        flingRunnable = new ScrollRunnable(
                this,
                startTime,
                velocityY / 200.0f
        );
        handler.post(flingRunnable);
    }

    public final void translate(float dx, float dy) {
        imageMatrix.postTranslate(dx, dy);
        setImageMatrix(computeMatrix());
    }

    public final void translateY(float dy) {
        translate(0, dy);
    }

    /**
     * Scale the image to a specific value relative to a point
     *
     * @param s   The new scaling factor
     * @param fx  The relative x-point
     * @param fy  The relative y-point
     */
    protected final void zoomTo(float s, float fx, float fy) {
        // Check scale factor
        if (s > maxScale) {
            // Clamps to [minScale, maxScale]. minScale is the value from the last getCurrentScale
            // call.
            s = maxScale;
        } else if (s < minScale) {
            s = minScale;
        }

        // Determine how much is left to scale
        float scaleLast = getCurrentScale();
        // Matrix scales multiply, so this ratio takes the current scale to s: going from 0.5 to
        // 1.0 posts 2.0.
        float scaleChange = s / scaleLast;

        // Apply the change at the pivot point
        imageMatrix.postScale(scaleChange, scaleChange, fx, fy);
        setImageMatrix(computeMatrix());
        if (bitmap == null) {
            // Hey, wait, there's no image!
            return;
        }

        // Keep the image inside the view and centered on an axis if it's
        // smaller than the view
        Matrix matrix = computeMatrix();

        // The drawing rectangle, moved by the matrix
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(rect);
        float height = rect.height();
        float width = rect.width();
        int viewHeight = getHeight();
        float deltaY = 0;
        float deltaX = 0;
        // If the image is shorter than the view it is centered; if taller, it is pulled so no gap
        // shows. Height 300 in a 500 view with top 40 moves down 100 - 40 = 60.
        if (height < viewHeight) {
            deltaY = (viewHeight - height) / 2 - rect.top;
        } else if (rect.top > 0) {
            // Keep at top
            deltaY = -rect.top;
        } else if (rect.bottom < viewHeight) {
            // Keep the full height filled with the image
            deltaY = getHeight() - rect.bottom;
        }
        int viewWidth = getWidth();
        // Horizontal uses the same rules: center if narrower, otherwise leave no gap at left or
        // right.
        if (width < viewWidth) {
            // Center the image
            deltaX = (viewWidth - width) / 2 - rect.left;
        } else if (rect.left > 0) {
            // Keep to the left
            deltaX = -rect.left;
        } else if (rect.right < viewWidth) {
            // Keep the full width filled with the image
            deltaX = viewWidth - rect.right;
        }
        translate(deltaX, deltaY);
        setImageMatrix(computeMatrix());
    }

    /**
     * @return the original width of this image's bitmap
     */
    public final int getBitmapWidth() {
        return bitmapWidth;
    }

    /**
     * [Implementation]
     * Animate the zoom to a scaling factor around a point over 200 ms
     *
     * @param s   The new scaling factor
     * @param fx  The relative x-point
     * @param fy  The relative y-point
     */
    protected final void animateZoom(float s, float fx, float fy) {
        // Calculate scale change per millisecond
        float scaleLast = getCurrentScale();
        // This is the per-ms rate for ZoomRunnable: going from 1.0 to 2.0 gives 0.005 per ms.
        float scaleChangeVelocity = (s - scaleLast) / 200.0f;

        // Generate a scaling runnable
        float currentScale = getCurrentScale();
        long startTime = System.currentTimeMillis();
        handler.post(new ZoomRunnable(
                this,
                startTime,
                currentScale,
                scaleChangeVelocity,
                fx,
                fy
        ));
    }

    /**
     * @return the original height of this image's bitmap
     */
    public final int getBitmapHeight() {
        return bitmapHeight;
    }

    /**
     * Determine the current scale of the image matrix
     *
     * @return the current scale of the matrix
     */
    protected final float getCurrentScale() {
        imageMatrix.getValues(matrixValues);
        // Also refreshes minScale to half the parent width over the bitmap width: 480 / 2 / 960 =
        // 0.25. Only the X scale is read, so both axes are taken as scaled equally.
        minScale = getViewWidth() / 2.0f / bitmapWidth;
        return matrixValues[Matrix.MSCALE_X];
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean didProcessEvent;
        // Tracking the first Back press lets onKeyUp decide what to do on release.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            didProcessEvent = true;
        } else {
            didProcessEvent = super.onKeyDown(keyCode, event);
        }
        return didProcessEvent;
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean didProcessEvent;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking()
                && !event.isCanceled()) {
            float scaleAdjust = getCurrentScale();
            // Back while zoomed past 1:1 resets to 1:1 around the view center and is consumed.
            // Otherwise Back is handled as usual.
            if (scaleAdjust > 1.0f) {
                zoomTo(1.0f, getWidth() / 2.0f, getHeight() / 2.0f);
                didProcessEvent = true;
            } else {
                didProcessEvent = super.onKeyUp(keyCode, event);
            }
        } else {
            didProcessEvent = super.onKeyUp(keyCode, event);
        }
        return didProcessEvent;
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right,
                                  int bottom) {

        // Only a changed layout refits the bitmap, so the user's zoom survives plain relayouts.
        if (changed) {
            resetScale();
        }
    }

    @Override
    public final void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // The bitmap is stored before resetScale, which reads it.
        this.bitmap = bitmap;
        resetScale();

    }
}
