package com.pelvitix.ui;

final class ScrollRunnable implements Runnable {
    final ZoomImageView view;
    private final long startTime;
    private final float speed;
    private final float duration;

    /**
     * Management for fling-scrolling
     *
     * @param start    The starting time
     * @param velocity The scroll speed per millisecond
     */
    ScrollRunnable(ZoomImageView image, long start, float velocity) {
        view = image;
        duration = 200.0f;
        startTime = start;
        speed = velocity;
    }

    @Override
    public final void run() {
        long curTime = System.currentTimeMillis();
        // Clamped at 200 ms, so the total travel is speed * 200.
        float elapsedTime = Math.min(duration, curTime - startTime);
        // Only the part not yet applied is moved: at 2 px/ms, passes at 50 ms and 80 ms move 100
        // px and then 60 px.
        float delta = (speed * elapsedTime) - view.scrollOffset;
        view.translate(0, delta);
        view.scrollOffset = (speed * elapsedTime);
        if (elapsedTime < duration) {
            // Animation hasn't finished
            view.handler.post(this);
        }
    }
}
