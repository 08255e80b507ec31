package com.pelvitix.ui;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * Gallery that rotates each child about Y by its distance from centre, with optional one-item
 * flings and image panning in mode 3.
 */
public class GalleryFlow extends Gallery {
 
    private Camera camera = new Camera();
    private int maxRotation = 60;
    private int baseZ = -200;
    public boolean useDefaultFling = false;
    public boolean flingEnabled = true;
    public int interactionMode = 0;
    public boolean transformEnabled = true;

    private int centerX;

    public GalleryFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Without this, getChildStaticTransformation is never called and children are not rotated.
        this.setStaticTransformationsEnabled(true);
        setOnTouchListener(touchListener);
    }
 
    public GalleryFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setStaticTransformationsEnabled(true);
        setOnTouchListener(touchListener);
    }
 
    public GalleryFlow(Context context) {
        super(context);
        this.setStaticTransformationsEnabled(true);
        setOnTouchListener(touchListener);
    }
    
    int pressedPosition = -1;
    
    /**
     * Field initialisers run before the rest of the constructor body, so touchListener is already
     * set when setOnTouchListener uses it.
     */
    OnTouchListener touchListener = new PinchZoomListener(this);
    GestureDetector gestureDetector = new GestureDetector(
    new DoubleTapListener(this));
    
    protected boolean getChildStaticTransformation(View child, Transformation t) {

        if(!transformEnabled) {
            return false;
        }
        
        // centerX is set in onSizeChanged and is 0 before the first size change.
        final int childViewCenter = child.getLeft() + child.getWidth() / 2;
 
        final int childWidth = child.getWidth();
        int rotationAngle = 0;
 
        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);
 
        if (childViewCenter == centerX) {
            transformImageBitmap(child, t, 0);
        } else {
            // Example: centerX 240, child centre 340, width 200 gives (-100/200)*60 = -30. The
            // result is then clamped to ±maxRotation.
            rotationAngle = (int) (((float) (centerX - childViewCenter) / childWidth) * maxRotation);
            if (Math.abs(rotationAngle) > maxRotation) {
                rotationAngle = (rotationAngle < 0) ? -maxRotation : maxRotation;
            }
            transformImageBitmap(child, t, rotationAngle);
        }
 
        return true;
    }

    private void transformImageBitmap(View child, Transformation t, int rotationAngle) {
        camera.save();
        final Matrix imageMatrix = t.getMatrix();
        // The pivot uses layout params, so it is the child's centre only when they hold pixel
        // sizes.
        int imageHeight = child.getLayoutParams().height;
        int imageWidth = child.getLayoutParams().width;
        final int rotation = Math.abs(rotationAngle);
  
        camera.translate(0.0f, 0.0f, 100.0f);
        
 
        // Every child is moved 100 on Z. Below maxRotation it also gets baseZ + rotation*1.5, e.g.
        // 30° gives -155, for a net -55; at 60° only the +100 applies.
        if ( rotation < maxRotation ) {
            float zoomAmount =  (float) (baseZ + rotation * 1.5);
            camera.translate(0.0f, 0.0f, zoomAmount );
        }
 
        camera.rotateY(rotationAngle);
        camera.getMatrix(imageMatrix);
        // Translating by half the size before and after the camera matrix rotates about the
        // child's centre, not its top-left corner.
        imageMatrix.preTranslate(-(imageWidth/2), -(imageHeight/2));
        imageMatrix.postTranslate((imageWidth/2), (imageHeight/2));
        // Pairs with save() so camera changes do not build up across children.
        camera.restore();
    }

    /**
     * With flingEnabled false the fling is consumed and nothing moves. The custom fling moves
     * exactly one item whatever the velocity.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        
        if(!flingEnabled) {
            return true;//do nothing.
        }
        
        if(useDefaultFling) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }
        
        // A swipe to the right acts as DPAD left, the previous item.
        if (e2.getX() > e1.getX()) {
            onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
        } else {
            onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
        }
 
        return true;
    }
 
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Centre of the content area; e.g. width 480 with padding 20/20 gives 440/2 + 20 = 240.
        centerX = (getWidth() - this.getPaddingLeft() - this.getPaddingRight()) / 2 + this.getPaddingLeft();
        super.onSizeChanged(w, h, oldw, oldh);
    }
 
    final int getViewHeight(){

        return this.getHeight();

    }

    final int getViewWidth(){

        return this.getWidth();

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the adapter's cache when the gallery leaves the window.
        if(getAdapter() instanceof GalleryAdapter) {
            ((GalleryAdapter)getAdapter()).clearCache();
        }
    }

       @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2,
            float distanceX, float distanceY) {
        
        if(interactionMode != 3) { // 3: the selected ZoomImageView handles scrolling
        
            return super.onScroll(e1, e2, distanceX, distanceY);
        
        }
        
        View v = this.getSelectedView();
        
        if(!(v instanceof ZoomImageView)) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
        
        ZoomImageView iv = (ZoomImageView) v;
        
        //get matrixValues
        float[] matrixValues = new float[9];
        iv.getImageMatrix().getValues(matrixValues);
        
        // Scaled image size; panning is handled only when this overflows the gallery.
        float origW = iv.getCurrentScale() * iv.getBitmapWidth();
        float origH = iv.getCurrentScale() * iv.getBitmapHeight();
        
        if((int)origW > this.getWidth() || (int)origH > this.getHeight()) { //横向或纵向溢出

            // MTRANS_X is the image's left edge offset; adding the width gives its right edge.
            float deltaX = matrixValues[Matrix.MTRANS_X];
            
            float fixRightX = origW + deltaX;
            
            Rect outRect = new Rect();
            iv.getGlobalVisibleRect(outRect);
            
            int[] inLocationOnScreen = new int[2];
            
            v.getLocationOnScreen(inLocationOnScreen);
            
            
            
            if(distanceX > 0) {//向左滑?
                
                if(outRect.left > inLocationOnScreen[0]) {//left part of the view is clipped
                    return super.onScroll(e1, e2, distanceX, distanceY);
                }
                
                if(fixRightX < this.getWidth()){  //right edge of the image already inside the view
                    return super.onScroll(e1, e2, distanceX, distanceY);
                }
                
                //otherwise move the image
                iv.translate(-distanceX, -distanceY);
                
            } else if(distanceX < 0) {//向右滑?

                if(outRect.right < this.getWidth()) {//right part of the view is clipped
                    return super.onScroll(e1, e2, distanceX, distanceY);
                }
                
                if(deltaX > 0) {//left edge of the image already inside the view
                    return super.onScroll(e1, e2, distanceX, distanceY);
                }
                
                iv.translate(-distanceX, -distanceY);
                
            }           
                                 
            // After panning, false keeps the gallery from scrolling. A scroll with distanceX 0
            // also ends here without moving anything.
            return false;
        } 

        
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        
        if(interactionMode != 3) {
            
            return super.onTouchEvent(event);
        
        }
        
        View v = this.getSelectedView();
        if(!(v instanceof ZoomImageView)) {
            return super.onTouchEvent(event);
        }
        
        ZoomImageView iv = (ZoomImageView) v;
        
        
        // Gestures the detector consumes, such as double taps, never reach Gallery's own handling.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        } else {
            switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // Remembered so that, with fling disabled, lifting the finger snaps back to the
                // item first pressed.
                pressedPosition = getSelectedItemPosition();
                break;
            case MotionEvent.ACTION_UP:
                if(flingEnabled == false) {
                    setSelection(pressedPosition, false);                
                }

                float origH = iv.getCurrentScale() * iv.getBitmapHeight();
                
                
                float[] matrixValues = new float[9];
                iv.getImageMatrix().getValues(matrixValues);
                float distanceY = matrixValues[Matrix.MTRANS_Y];
                float bottomY = distanceY + origH;
                int viewH = this.getHeight();

                // On release the image is snapped vertically. Example: viewH 800, origH 600,
                // offset 50 gives (200/2) - 50 = 50, so the top ends at 100.
                if (origH <= viewH) {
                    //center vertically
                    iv.translateY((viewH - origH) / 2.0f - distanceY);
                } else if (distanceY > 0) {
                    //top edge inside the view: align to top
                    iv.translateY(-distanceY);
                } else if (bottomY < viewH) {
                    //bottom edge inside the view: align to bottom
                    iv.translateY(viewH - bottomY);
                }
                 
                break;
            }
        }
        
        // Down and up events still reach Gallery after the adjustments above.
        return super.onTouchEvent(event);
    }

    
}
