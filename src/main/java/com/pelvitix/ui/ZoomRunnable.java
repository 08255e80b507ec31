package com.pelvitix.ui;

/**
 * Zooms in steps from startScale toward startScale + rate * 200, one step per handler pass.
 */
final class ZoomRunnable implements Runnable {
    final ZoomImageView view;
    private final long startTime;
    private final float startScale;
    private final float rate;
    private final float duration;
    private final float pivotX;
    private final float pivotY;

    /**
     * Animates a zoom step by step
     *
     * @param start  The starting time
     * @param scale  The creation-time matrix's scale
     * @param change The scale change per millisecond
     * @param pivX   The X-point that this scale will pivot on
     * @param pivY   The Y-point that this scale will pivot on
     */
    ZoomRunnable(ZoomImageView image, long start, float scale, float change,
                 float pivX, float pivY) {
        view = image;
        duration = 200.0f;
        startTime = start;
        startScale = scale;
        rate = change;
        pivotX = pivX;
        pivotY = pivY;
    }

    @Override
    public final void run() {
        long curTime = System.currentTimeMillis();
        // Clamped at 200, so the last step lands exactly on the end scale even if it runs late.
        // Each step sets an absolute scale from the start, so missed passes add no error.
        float elapsedTime = Math.min(duration, curTime - startTime);
        float newScale = startScale + rate * elapsedTime;
        view.zoomTo(newScale, pivotX, pivotY);
        if (elapsedTime < duration) {
            // Animation hasn't finished
            view.handler.post(this);
        }
    }
}
