package com.pelvitix.ui;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * An onTouch listener that makes the data set image draggable and
 * pinch-scalable
 */
public final class MatrixTouchListener implements View.OnTouchListener {
    /**
     * The image's display matrix
     */
    Matrix savedMatrix;

    /**
     * Matrix used before dragging
     */
    Matrix startMatrix;

    /**
     * Touch mode: 0 none, 1 drag, 2 zoom
     */
    int mode;

    /**
     * Base point of the drag action
     */
    PointF startPoint;

    /**
     * Pinch zoom center
     */
    PointF midPoint;

    /**
     * Initial distance for determining scale
     */
    float oldDist;

    /**
     * Initializes a new touchscreen matrix transform listener
     */
    public MatrixTouchListener() {
        savedMatrix = new Matrix();
        startMatrix = new Matrix();
        mode = 0;
        startPoint = new PointF();
        midPoint = new PointF();
        oldDist = 1f;
    }

    /**
     * The distance between the first two fingers
     *
     * @param mEvent The MotionEvent during which two fingers are down
     * @return The distance in pixels
     */
    private static float spacing(MotionEvent mEvent) {
        // Reads pointers 0 and 1, so this is only valid while at least two pointers are down.
        float x = mEvent.getX(0) - mEvent.getX(1);
        float y = mEvent.getY(0) - mEvent.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        ImageView view = (ImageView) v;
        // Masking strips the pointer index, so second-finger down and up events match their cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture starts from the view's current matrix, so the image continues from
                // where it is.
                savedMatrix.set(view.getImageMatrix());
                startMatrix.set(savedMatrix);
                startPoint.set(event.getX(), event.getY());
                mode = 1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(event);
                // Under 10 px the distance ratio is unreliable, so no pinch starts and the mode is
                // unchanged.
                if (oldDist > 10f) {
                    // The pinch is rebuilt from this baseline on every move.
                    startMatrix.set(savedMatrix);
                    midPoint.set(
                            (event.getX(0) + event.getX(1)) / 2,
                            (event.getY(0) + event.getY(1)) / 2
                    );
                    mode = 2;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger ends the gesture; moves do nothing until the next down.
                mode = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == 1) {
                    // Drag
                    savedMatrix.set(startMatrix);
                    savedMatrix.postTranslate(
                            event.getX() - startPoint.x,
                            event.getY() - startPoint.y
                    );
                } else if (mode == 2) {
                    float newDist = spacing(event);
                    if (newDist > 10f) {
                        savedMatrix.set(startMatrix);
                        // The scale is relative to the pinch start: 100 px growing to 150 px gives
                        // 1.5.
                        float scale = newDist / oldDist;
                        savedMatrix.postScale(scale, scale,
                                midPoint.x, midPoint.y);
                    }
                }
                break;
            default:
                break;
        }

        // Display the transformation
        if (view.getScaleType() != ImageView.ScaleType.MATRIX) {
            view.setScaleType(ImageView.ScaleType.MATRIX);
        }
        view.setImageMatrix(savedMatrix);
        // Consumes every event so the rest of the gesture reaches this listener.
        return true;
    }
}
