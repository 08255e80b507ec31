/*
 * Draws a bitmap background as a nine-part stretch. Corners keep their pixel size, edge strips
 * stretch along one axis and the centre stretches both ways; with all-zero margins the whole
 * bitmap is simply scaled to the view. setBackgroundDrawable keeps any BitmapDrawable for onDraw
 * and gives the parent a transparent color instead. onMeasure enlarges the measured size so the
 * fixed margins plus a small middle always fit.
 */
package com.pelvitix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RelativeLayoutEx extends RelativeLayout {
  /**
   * Border widths in pixels in the order left, top, right, bottom; any array given must hold at
   * least four entries.
   */
  int[] margins = new int[4];
  /**
   * True when all four margins are zero, which makes onDraw scale the full bitmap instead of
   * splitting it.
   */
  boolean noMargins = true;
  // No initializer: it would run after super(context, attrs), which sets an XML background
  // through setBackgroundDrawable, and drop the bitmap stored there.
  BitmapDrawable bitmapBackground;

  public RelativeLayoutEx(Context context, AttributeSet attrs) {
    super(context, attrs);
    margins[0] = margins[1] = margins[2] = margins[3] = 0;
  }

  public RelativeLayoutEx(Context context) {
    super(context);
    margins[0] = margins[1] = margins[2] = margins[3] = 0;
  }

  /**
   * Keeps the array itself, so later writes to it change drawing, but noMargins is recomputed only
   * here. Example: {0,0,0,0} leaves it true; {8,0,0,0} sets it false at the first entry.
   */
  public final void setMargins(int[] margins) {
    this.margins = margins;
    noMargins = true;
    for (int i = 0; i < 4; i++) {
      if (this.margins[i] != 0) {
        noMargins = false;
        break;
      }
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (bitmapBackground != null) {
      Bitmap bmp = bitmapBackground.getBitmap();
      if (bmp != null) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int sw = getWidth();
        int sh = getHeight();
        // Whole-image case: the full source rectangle is scaled to the view, e.g. a 100x50 bitmap
        // fills a 300x200 view.
        if (noMargins) {
          Rect rSrc = new Rect(0, 0, w, h);
          Rect rDis = new Rect(0, 0, sw, sh);
          canvas.drawBitmap(bmp, rSrc, rDis, null);
        } else {
          // 上边行
          if (margins[1] > 0) {
            // The top-left corner is copied unscaled because source and destination rectangles are
            // identical.
            Rect rSrc = new Rect(0, 0, margins[0], margins[1]);
            canvas.drawBitmap(bmp, rSrc, rSrc, null);

            // The top edge strip stretches horizontally between the side margins. Example: w=100,
            // sw=300, left and right margins 10: source x 10..90 maps to 10..290.
            rSrc = new Rect(margins[0], 0, w - margins[2], margins[1]);
            Rect rDis = new Rect(margins[0], 0, sw - margins[2], margins[1]);
            canvas.drawBitmap(bmp, rSrc, rDis, null);

            rSrc = new Rect(w - margins[2], 0, w, margins[1]);
            rDis = new Rect(sw - margins[2], 0, sw, margins[1]);
            canvas.drawBitmap(bmp, rSrc, rDis, null);
          }
          // 中间
          if (h > margins[1] + margins[3]) {
            Rect rSrc = new Rect(0, margins[1], margins[0], h - margins[3]);
            Rect rDis = new Rect(0, margins[1], margins[0], sh - margins[3]);
            canvas.drawBitmap(bmp, rSrc, rDis, null);

            rSrc = new Rect(margins[0], margins[1], w - margins[2], h - margins[3]);
            rDis = new Rect(margins[0], margins[1], sw - margins[2], sh - margins[3]);
            canvas.drawBitmap(bmp, rSrc, rDis, null);

            rSrc = new Rect(w - margins[2], margins[1], w, h - margins[3]);
            rDis = new Rect(sw - margins[2], margins[1], sw, sh - margins[3]);
            canvas.drawBitmap(bmp, rSrc, rDis, null);
          }
          // The bottom row mirrors the top row, anchored to the bottom of both the bitmap and the
          // view.
          if (margins[3] > 0) {
            Rect rSrc = new Rect(0, h - margins[3], margins[0], h);
            Rect rDis = new Rect(0, sh - margins[3], margins[0], sh);
            canvas.drawBitmap(bmp, rSrc, rDis, null);

            rSrc = new Rect(margins[0], h - margins[3], w - margins[2], h);
            rDis = new Rect(margins[0], sh - margins[3], sw - margins[2], sh);
            canvas.drawBitmap(bmp, rSrc, rDis, null);

            rSrc = new Rect(w - margins[2], h - margins[3], w, h);
            rDis = new Rect(sw - margins[2], sh - margins[3], sw, sh);
            canvas.drawBitmap(bmp, rSrc, rDis, null);
          }

        }
      }
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Only in split mode, the size is raised to both margins plus 2 pixels of stretchable middle
    // per axis. Example: margins {10,10,10,10} and a measured 15x100 become 22x100.
    if (bitmapBackground != null && !noMargins) {
      int sw = getMeasuredWidth();
      int sh = getMeasuredHeight();
      if (sw < margins[0] + margins[2] + 2 || sh < margins[1] + margins[3] + 2) {
        setMeasuredDimension(Math.max(sw, margins[0] + margins[2] + 2), Math.max(sh, margins[1] + margins[3] + 2));
      }
    }
  }

  @Override
  public void setBackgroundDrawable(Drawable background) {
    // A BitmapDrawable is stored for onDraw while the parent gets a transparent color, so the
    // bitmap is not drawn twice; any other drawable, or null, clears the stored bitmap and goes to
    // the parent unchanged.
    if (background != null && background instanceof BitmapDrawable) {
      bitmapBackground = (BitmapDrawable) background;
      super.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    } else {
      bitmapBackground = null;
      super.setBackgroundDrawable(background);
    }
  }
}
