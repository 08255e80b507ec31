package com.pelvitix.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.EditText;

/*
 * An edit text that draws lines under its rows of text.
 */
public final class LinedEditText extends EditText {
    /**
     * The width of the line to be drawn, in screen pixels
     */
    public int lineWidth;

    /**
     * The color of the line to be drawn
     */
    public int lineColor;

    public boolean showLines;


    public LinedEditText(Context context) {
        super(context);
        lineWidth = 0;
        lineColor = 0xff000000;
        showLines = false;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Lines are drawn only with a positive width and a nonzero color.
        if (lineWidth > 0 && lineColor != 0) {
            int lineSkip;
            Rect bounds = new Rect();
            Paint linePaint = new Paint();
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setColor(this.lineColor);
            linePaint.setStrokeWidth(this.lineWidth);

            int lineCount = getLineCount();
            int lineStart = 0;
            // Fallback spacing. With at least one line it becomes the first line's baseline.
            lineSkip = (int) getTextSize() + 2; // Some extra spacing

            for (int i = 0; i < lineCount; i++) {
                lineStart = getLineBounds(i, bounds);
                if (i == 0) {     // The first line
                    lineSkip = lineStart;
                }
                // Each line sits lineWidth + 2 px below its row's baseline.
                canvas.drawLine(bounds.left, lineStart + lineWidth + 2,
                        bounds.right, lineStart + lineWidth + 2, linePaint);
            }

            int viewHeight = getMeasuredHeight();

            // Below the last row, lines continue at the same spacing to the view's bottom, so
            // empty space looks lined too. They reuse the last row's horizontal bounds.
            for (int y = (lineStart + lineSkip); (y + 2) < viewHeight;
                 y = y + lineSkip) {
                canvas.drawLine(bounds.left, y + lineWidth + 2, bounds.right,
                        y + lineWidth + 2, linePaint);
            }
            // Lines are drawn before the text so the text stays on top.
            super.onDraw(canvas);
        } else {
            super.onDraw(canvas);
        }
    }
}
