package com.pelvitix.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * A scrollview that doesn't intercept touches over a focused LinedEditText
 * whose flag is set
 */
public final class TouchInterceptScrollView extends ScrollView {
    public TouchInterceptScrollView(Context context) {
        super(context);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        // Don't try to intercept touches that you're over an active
        // LinedEditText
        View focused = getFocusedChild();
        // Offsets are summed down the focus chain to place the focused view in scroll content
        // coordinates.
        float xLeft = 0;
        float yTop = 0;
        while (focused != null) {
            xLeft = xLeft + focused.getLeft();
            yTop = yTop + focused.getTop();
            if (focused instanceof LinedEditText) {
                if (((LinedEditText) focused).showLines) {
                    // Adding the scroll offsets moves the touch into the same content coordinates
                    // as xLeft and yTop.
                    float scrollX = ev.getX() + getScrollX();
                    float scrollY = ev.getY() + getScrollY();
                    // Touches on the edit text go to it
                    if (!(scrollX < xLeft || scrollY < yTop ||
                            scrollX > xLeft + focused.getWidth() ||
                            scrollY > yTop + focused.getHeight())) {
                        // Not intercepting lets the edit text keep the touch instead of the scroll
                        // view taking it as a scroll.
                        return false;
                    }
                }
                // Not over an active edit text, so handle it normally
                return super.onInterceptTouchEvent(ev);
            }
            // A focused view that is not a ViewGroup ends the chain without finding a
            // LinedEditText.
            if (!(focused instanceof ViewGroup)) {
                // No further focused children to check
                return super.onInterceptTouchEvent(ev);
            }
            focused = ((ViewGroup) focused).getFocusedChild();
        }
        // This is empty space, so handle it like people would expect
        return super.onInterceptTouchEvent(ev);
    }
}
