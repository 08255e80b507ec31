/*
 * Shows a picture, or a blank canvas, as an off-screen RGB_565 bitmap and lets the user draw
 * strokes onto it. onDraw creates the bitmap lazily once the view has a size, either from the
 * source drawable (capped at 1024 pixels a side) or as a light gray blank of canvasWidth by
 * canvasHeight. Outside scribble mode, touches pan the image matrix, and in fit mode they also
 * pinch-zoom it. In scribble mode, touches build a smoothed path in view coordinates that is shown
 * live and on release is painted into the bitmap through a canvas matrix that undoes the image
 * matrix. The result can be saved as JPEG or returned as a new drawable.
 */
package com.pelvitix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.pelvitix.util.AmoLog;
import com.pelvitix.util.AmoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * 可绘制涂鸦的图像控件。
 */
public final class ScribbleImageView extends ImageView {

  /**
   * 计算前两个触点之间的距离。
   */
  private static float pointerDistance(MotionEvent event) {
    // Needs at least two pointers in the event; gives their straight-line distance, e.g. points
    // (0,0) and (3,4) give 5.
    float x = event.getX(0) - event.getX(1);
    float y = event.getY(0) - event.getY(1);
    return FloatMath.sqrt(x * x + y * y);
  }

  /**
   * 绘制手写状态
   */
  boolean scribbleMode = false;

  /**
   * 代表位图。
   */
  private Bitmap bitmap = null;

  /**
   * 代表画布。
   */
  private Canvas bitmapCanvas = null;

  /**
   * 代表路径。
   */
  private Path path = null;

  /**
   * 位图绘制对象。
   */
  private Paint bitmapPaint;

  /**
   * 笔触绘图对象。
   */
  private Paint strokePaint;

  /**
   * 笔触颜色
   */
  int strokeColor = 0xC0202020;

  /**
   * 已经绘制了
   */
  boolean drawn = false;

  /**
   * 屏幕密度。
   */
  float density = 1;

  /**
   * 画布宽度。
   */
  int canvasWidth = 640;

  /**
   * 画布高度。
   */
  int canvasHeight = 480;

  /**
   * 创建一个空白的画布位图。
   */
  private void createBlankCanvas() {
    // A zero size on either side leaves bitmap and bitmapCanvas null, so nothing is shown and
    // strokes are not committed.
    if (canvasWidth != 0 && canvasHeight != 0) {
      bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.RGB_565);
      bitmapCanvas = new Canvas(bitmap);
      Paint p = new Paint();
      p.setAntiAlias(true);
      p.setColor(0xFFF0F0F0);
      p.setStyle(Paint.Style.FILL);
      RectF r = new RectF(0, 0, canvasWidth, canvasHeight);
      bitmapCanvas.drawRect(r, p);
      // Both the view and canvas matrices are reset to identity, so view and bitmap coordinates
      // coincide on a blank canvas.
      super.setImageMatrix(new Matrix());
      bitmapCanvas.setMatrix(new Matrix());
    }
  }

  /**
   * 图片对象。
   */
  Drawable sourceDrawable = null;

  /**
   * 缩放按钮锁定。
   */
  boolean scaleLocked = false;

  /**
   * 缩放以适应控件大小。
   */
  boolean fitMode = false;

  /**
   * 更新画布变换矩阵。
   */
  private void updateCanvasMatrix() {
    // 得到矩阵
    Matrix m = new Matrix();
    if (bitmapCanvas != null) {
      int sw = canvasWidth;
      int sh = canvasHeight;
      // With a source drawable, its intrinsic size is the reference; the canvas matrix is left
      // unchanged when either size is not positive.
      if (sourceDrawable != null) {
        sw = sourceDrawable.getIntrinsicWidth();
        sh = sourceDrawable.getIntrinsicHeight();
      }
      if (sw > 0 && sh > 0) {
        Matrix mi = getImageMatrix();
        if (mi != null) {
          RectF rc = new RectF(0, 0, sw, sh);
          mi.mapRect(rc);
          // 计算缩放比率和偏移量
          float ratioW = (rc.right - rc.left) / sw;
          float ratioH = (rc.bottom - rc.top) / sh;
          // The matrix inverts the image's offset and scale found by mapping its bounds. Example:
          // bounds 0..200 mapped to 50..450 give ratio 2, so view x 250 becomes (250-50)/2 = 100
          // on the bitmap.
          m.postTranslate(-rc.left, -rc.top);
          m.postScale(1 / ratioW, 1 / ratioH, 0, 0);
        }
        bitmapCanvas.setMatrix(m);
      }
    }
  }

  /**
   * 根据图片创建一个内存位图
   */
  private void createBitmapFromSource() {
    // Runs only while no bitmap exists and the view has been laid out, so later draws reuse the
    // same bitmap until clear().
    if (bitmap == null && getWidth() != 0 && getHeight() != 0) {
      if (sourceDrawable == null) {
        createBlankCanvas();
      } else {
        int width = sourceDrawable.getIntrinsicWidth();
        int height = sourceDrawable.getIntrinsicHeight();
        if (width > 0 && height > 0) {
          // Shrinks so the longer side becomes 1024 and the aspect ratio is kept. Example:
          // 2048x1536 gives ratios 2 and 1.5, so the result is 1024x768.
          if (width > 1024 || height > 1024) {
            double ratioW = width * 1.0 / 1024;
            double ratioH = height * 1.0 / 1024;
            if (ratioW > ratioH) {
              height = (int) (height / ratioW);
              width = 1024;
            } else {
              width = (int) (width / ratioH);
              height = 1024;
            }
          }
          if (fitMode) {
            // 适应模式
            Matrix m = new Matrix();
            int sw = getWidth();
            int sh = getHeight();
            // An image that fits is centred unscaled, e.g. 200x100 in a 400x300 view is shifted by
            // (100,100).
            if (width <= sw && height <= sh) {
              m.postTranslate((sw - width) / 2, (sh - height) / 2);
            } else {
              // Otherwise the smaller ratio scales the whole image into the view and it is centred
              // on the other axis. Example: 1024x768 in 512x512 gives ratios 0.5 and 0.667, so the
              // scale is 0.5 and the shift down is (512-384)/2 = 64.
              float ratio1 = sw * 1f / width;
              float ratio2 = sh * 1f / height;
              if (ratio1 < ratio2) {
                // 如果以宽度缩放能够完整显示图像
                m.postScale(ratio1, ratio1, 0, 0);
                m.postTranslate(0, (sh - height * ratio1) / 2);
              } else {
                m.postScale(ratio2, ratio2, 0, 0);
                m.postTranslate((sw - width * ratio2) / 2, 0);
              }
            }
            this.setScaleType(ScaleType.MATRIX);
            this.setImageMatrix(m);
          }

          System.gc();
          // Paints the source into the bitmap at the reduced size, then aligns the canvas matrix
          // with the image matrix just set.
          bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
          bitmapCanvas = new Canvas(bitmap);
          sourceDrawable.setBounds(0, 0, width, height);
          sourceDrawable.draw(bitmapCanvas);
          updateCanvasMatrix();
        } else {
          // A source without a positive intrinsic size falls back to a blank canvas.
          createBlankCanvas();
        }
      }
    }
  }

  /**
   * 指定笔刷颜色。
   * 
   * @param color
   *          颜色。
   */
  public final void setStrokeColor(int color) {
    strokePaint.setColor(color);
  }

  /**
   * 指定画布大小。
   * 
   * @param width
   *          宽度。
   * @param height
   *          高度。
   */
  public final void setCanvasSize(int width, int height) {
    // Each side is clamped to 50..1024, e.g. 2000x10 becomes 1024x50. clear() drops the bitmap and
    // the source, so the next draw builds a blank canvas of the new size.
    if (width < 50)
      width = 50;
    if (width > 1024)
      width = 1024;

    if (height < 50)
      height = 50;
    if (height > 1024)
      height = 1024;
    canvasWidth = width;
    canvasHeight = height;
    clear();
  }

  @Override
  public final void setBackgroundColor(int color) {
    super.setBackgroundDrawable(new ColorDrawable(color));
  }

  /**
   * 初始化 <code>ScribbleImageView</code> 类的新实例。
   * 
   * @param context
   *          上下文。
   */
  public ScribbleImageView(Context context) {
    super(context);
    // The stroke paint starts black at width 2, with round joins and caps and an emboss mask
    // filter.
    bitmapPaint = new Paint(Paint.DITHER_FLAG);
    path = new Path();
    strokePaint = new Paint();
    strokePaint.setAntiAlias(true);
    strokePaint.setDither(true);
    strokePaint.setColor(0xFF000000);
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setStrokeJoin(Paint.Join.ROUND);
    strokePaint.setStrokeCap(Paint.Cap.ROUND);
    strokePaint.setStrokeWidth(2);

    EmbossMaskFilter emboss = new EmbossMaskFilter(new float[] { 1, 1, 1 }, .4f, 6, 3.5f);
    strokePaint.setMaskFilter(emboss);
    System.gc();
    density = AmoUtils.getScreenScale(getContext());
  }

  /**
   * 指定图片源。
   * 
   * @param drawable
   *          可绘制对象。
   */
  public final void setSourceDrawable(Drawable drawable) {
    // clear() must come first because it also nulls sourceDrawable; the new drawable becomes a
    // bitmap on the next draw.
    clear();
    this.sourceDrawable = drawable;
  }

  /**
   * 指定是否处于绘制状态。
   * 
   * @param mode
   *          绘制模式。
   */
  public final void setScribbleMode(boolean mode) {
    scribbleMode = mode;
    if (mode) {
      // Re-syncs the canvas matrix with the image matrix, which panning or zooming may have
      // changed while scribble mode was off.
      updateCanvasMatrix();
    }
  }

  /**
   * 获取是否处于绘制状态。
   * 
   * @return 绘制模式。
   */
  public final boolean isScribbleMode() {
    return scribbleMode;
  }

  /**
   * 保存文件。
   * 
   * @param fileName
   *          文件名。
   * @return 是否保存成功。
   */
  public final boolean saveToFile(String fileName) {
    boolean result = false;
    FileOutputStream fn = null;
    File file = null;
    try {
      // Writes JPEG at quality 40, replacing any existing file. It returns false if the path is
      // not writable or anything throws, including when no bitmap has been created yet.
      if (AmoUtils.canWriteTo(fileName)) {
        AmoUtils.ensureDirectory(fileName);
        file = new File(fileName);
        fn = new FileOutputStream(file, false);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 40, fn);
        fn.close();
        result = true;
      } else {
        AmoLog.error("aMo", "不允许写入到文件" + fileName);
      }
    } catch (Exception e) {
      AmoLog.error("aMo", "保存文件出错:" + e.getMessage());
      try {
        if (fn != null)
          fn.close();
      } catch (Exception e1) {
      }
    }
    return result;
  }

  /**
   * 将内存图像转为图片对象。
   * 
   * @return 可绘制对象。
   */
  public final Drawable toDrawable() {
    if (bitmap == null)
      return null;
    Drawable drawable = null;
    ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
    // Round-trips the bitmap through JPEG at quality 40 and decodes the bytes, so the drawable
    // holds a bitmap separate from this view's one.
    this.bitmap.compress(Bitmap.CompressFormat.JPEG, 40, jpegStream);
    byte[] btImage = jpegStream.toByteArray();
    Bitmap bitmap = BitmapFactory.decodeByteArray(btImage, 0, btImage.length);
    drawable = new BitmapDrawable(bitmap);
    return drawable;
  }

  /**
   * 设置笔触宽度。
   * 
   * @param value
   *          宽度。
   */
  public final void setStrokeWidth(int value) {
    strokePaint.setStrokeWidth(value);
  }

  /**
   * 设置是否以适应模式引用图片。
   * 
   * @param value
   *          模式。如果为true，为以适应模式引用图片，否则，不处理。
   */
  public final void setFitMode(boolean value) {
    fitMode = value;
  }

  /**
   * 清空图像。
   */
  public final void clear() {
    // Recycles the bitmap and resets the drawn flag and the source, so the next onDraw builds a
    // fresh blank canvas.
    if (bitmap != null)
      bitmap.recycle();
    bitmap = null;
    bitmapCanvas = null;
    drawn = false;
    sourceDrawable = null;
    System.gc();
  }

  /**
   * 刷新图形内容、
   */
  public final void refresh() {
    this.invalidate();
  }

  /**
   * 获取是否在画布上绘制了内容。
   * 
   * @return 是否绘制了。
   */
  public final boolean isDrawn() {
    return drawn;
  }

  /**
   * 获取是否以适应模式引用图片。
   * 
   * @return 适应模式。
   */
  public final boolean isFitMode() {
    return fitMode;
  }

  /*
   * (non-Javadoc)
   * @see android.widget.ImageView#onDraw(android.graphics.Canvas)
   */
  @Override
  protected final void onDraw(Canvas canvas) {
    // The bitmap is created here because the view's width and height are known only after layout.
    createBitmapFromSource();
    if (bitmap != null) {
      int saveCount = canvas.getSaveCount();
      canvas.save();
      // The bitmap is drawn through the image matrix, but the live path is drawn after the
      // restore, in plain view coordinates where its touch points were recorded.
      Matrix imageMatrix = getImageMatrix();
      if (imageMatrix != null)
        canvas.concat(imageMatrix);
      canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
      canvas.restoreToCount(saveCount);
      canvas.drawPath(path, strokePaint);
    }
  }

  /*
   * (non-Javadoc)
   * @see android.widget.ImageView#onSizeChanged(int, int, int, int)
   */
  @Override
  protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
  }

  /**
   * 触点当前位置X坐标
   */
  private float lastTouchX;

  /**
   * 触点当前位置Y坐标
   */
  private float lastTouchY;

  /**
   * 触摸模式 0 - 无操作；1 - 移动图像；2 - 缩放图像；
   */
  int touchMode = 0;

  /**
   * 当前矩阵。
   */
  Matrix baseMatrix = new Matrix();

  /**
   * 储存原来的矩阵。
   */
  Matrix savedMatrix = new Matrix();

  /**
   * 第一次点下的位置。
   */
  PointF startPoint = new PointF();

  /**
   * 第一次多点触控记录的坐标。
   */
  PointF midPoint = new PointF();

  /**
   * 第一次多点触控记录的两点距离。
   */
  float oldDistance = 1;

  /**
   * 保持纵横比。
   */
  boolean keepAspect = false;

  /*
   * (non-Javadoc)
   * @see android.view.View#onTouchEvent(android.view.MotionEvent)
   */
  @Override
  public final boolean onTouchEvent(MotionEvent event) {
    if (!scribbleMode) {
      switch (event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
        // Panning starts from the current image matrix; each move reapplies the offset from the
        // down point to the saved copy, so offsets do not accumulate.
        baseMatrix.set(getImageMatrix());
        savedMatrix.set(baseMatrix);
        startPoint.set(event.getX(), event.getY());
        touchMode = 1;
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        // Pinch zoom runs only in fit mode and only when the fingers are more than 10 pixels
        // apart, which keeps the later division by oldDistance away from zero.
        if (fitMode) {
          oldDistance = pointerDistance(event);
          if (oldDistance > 10f) {
            savedMatrix.set(baseMatrix);
            float x = (event.getX(0) + event.getX(1)) / 2;
            float y = (event.getY(0) + event.getY(1)) / 2;
            midPoint.set(x, y);
            touchMode = 2;
          }
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP:
        touchMode = 0;
        break;
      case MotionEvent.ACTION_MOVE:
        if (touchMode == 1) {
          // 移动图像
          baseMatrix.set(savedMatrix);
          {
            float dx = event.getX() - startPoint.x;
            float dy = event.getY() - startPoint.y;
            baseMatrix.postTranslate(dx, dy);
          }
        } else if (touchMode == 2) {
          // 缩放图像
          float newDistance = pointerDistance(event);
          if (newDistance > 10f) {
            baseMatrix.set(savedMatrix);
            // The scale is capped so the total zoom stays at most 1.5. Example: the current zoom
            // maps 100 to 120 (1.2) and ratio 2 would give 2.4, so ratio becomes 1.25.
            float ratio = newDistance / oldDistance;
            RectF rc = new RectF(0, 0, 100, 100);
            baseMatrix.mapRect(rc);
            float ratioOld = (rc.right - rc.left) / 100;
            if (ratio * ratioOld > 1.5) {
              ratio = 1.5f / ratioOld;
            }
            baseMatrix.postScale(ratio, ratio, midPoint.x, midPoint.y);
          }
        }
        break;
      }
      // Every non-scribble event, including up, reapplies baseMatrix after switching to matrix
      // scaling so the view uses it.
      if (getScaleType() != ScaleType.MATRIX) {
        setScaleType(ScaleType.MATRIX);
      }
      setImageMatrix(baseMatrix);
    } else {
      float x = event.getX();
      float y = event.getY();
      AmoLog.debug("aMo", "X:" + x + " Y:" + y);
      // The unmasked action is used, so events of extra pointers fall to default and are ignored.
      switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        path.reset();
        path.moveTo(x, y);
        lastTouchX = x;
        lastTouchY = y;
        invalidate();
        break;
      case MotionEvent.ACTION_MOVE:
        drawn = true;
        // A point is added only after a 4-pixel move on either axis. Each segment is a quadratic
        // curve ending midway between the last and new points, which smooths the line.
        float dx = Math.abs(x - lastTouchX);
        float dy = Math.abs(y - lastTouchY);
        if (dx >= 4 || dy >= 4) {
          path.quadTo(lastTouchX, lastTouchY, (x + lastTouchX) / 2, (y + lastTouchY) / 2);
          lastTouchX = x;
          lastTouchY = y;
        }
        invalidate();
        break;
      case MotionEvent.ACTION_UP:
        // Makes sure a bitmap exists, then ends the path at the last accepted point, paints it
        // into the bitmap through the canvas matrix and clears the live path.
        createBitmapFromSource();
        if (bitmapCanvas != null) {
          path.lineTo(lastTouchX, lastTouchY);
          bitmapCanvas.drawPath(path, strokePaint);
          path.reset();
        }
        invalidate();
        break;
      default:
        break;
      }
    }
    // Every event is consumed so the rest of the gesture keeps arriving here.
    return true;
  }
}
