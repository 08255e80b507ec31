package com.pelvitix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 带图片背景的LinearLayout
 *
 */
public class LinearLayoutEx extends LinearLayout{
    
    /**
     * Order is left, top, right, bottom, in bitmap pixels.
     */
    int[] edgeInsets = new int[4];
    boolean insetsEmpty = true;
    // No initializer: it would run after super(context, attrs), which sets an XML background
    // through setBackgroundDrawable, and drop the bitmap stored there.
    BitmapDrawable bitmapBackground;

    public LinearLayoutEx(Context context, AttributeSet attrs) {
        super(context, attrs);
       
    }
    
    public LinearLayoutEx(Context context) {
        super(context);
    }
    
    /**
     * The array is kept by reference and must have at least four entries.
     */
    public final void setEdgeInsets(int[] insets){
        this.edgeInsets = insets;
        insetsEmpty = true;
        for(int i=0;i<4;i++){
            if(edgeInsets[i] != 0){
                insetsEmpty = false;
                break;
            }
        }
        
    }
    
    /**
     * Draws the bitmap in nine slices. Corners are copied unscaled, edges stretch along one axis
     * and the centre stretches both ways. Example: a 30x30 bitmap with insets of 10 in a 100x50
     * view maps source x 10..20 to 10..90 and y 10..20 to 10..40.
     */
    protected void onDraw(Canvas canvas){
       
        if(bitmapBackground != null){
            Bitmap bitmap =  bitmapBackground.getBitmap();
            if(bitmap != null){
                
                int bWidth = bitmap.getWidth();
                int bHeight = bitmap.getHeight();
                
                int nWidth = this.getWidth();
                int nHeight = this.getHeight();
                

                if(this.insetsEmpty){
                    
                    // With no insets the whole bitmap is stretched to the view size.
                    canvas.drawBitmap(bitmap, new Rect(0, 0, bWidth, bHeight),
                            new Rect(0, 0, nWidth, nHeight), null);
                }else{
                    //top
                    if(edgeInsets[1] > 0){
                        
                        Rect left = new Rect(0,0,edgeInsets[0],edgeInsets[1]);
                        // The same rect is used as source and destination, so the corner keeps its
                        // pixel size.
                        canvas.drawBitmap(bitmap, left, left, null);
                        
                        Rect middle = new Rect(edgeInsets[0], 0, bWidth-edgeInsets[2], edgeInsets[1]);
                        Rect middle1 = new Rect(edgeInsets[0], 0, nWidth-edgeInsets[2], edgeInsets[1]);
                        canvas.drawBitmap(bitmap, middle, middle1, null);
                        
                        Rect right = new Rect(bWidth-edgeInsets[2], 0, bWidth, edgeInsets[1]);
                        Rect right1 = new Rect(nWidth-edgeInsets[2], 0, nWidth, edgeInsets[1]);
                        canvas.drawBitmap(bitmap, right, right1, null);
                    }
                    
                    //midder
                    if(bHeight > edgeInsets[1] + edgeInsets[3]){
                        //left1
                        Rect left = new Rect(0,edgeInsets[1],edgeInsets[0],bHeight-edgeInsets[3]);
                        // The middle band is drawn only when the bitmap is taller than the top and
                        // bottom insets together.
                        Rect left1 = new Rect(0,edgeInsets[1],edgeInsets[0],nHeight-edgeInsets[3]);
                        canvas.drawBitmap(bitmap, left, left1, null);
                        
                        //center;
                        left = new Rect(edgeInsets[0],edgeInsets[1],bWidth-edgeInsets[2],bHeight-edgeInsets[3]);
                        left1 = new Rect(edgeInsets[0],edgeInsets[1],nWidth-edgeInsets[2],nHeight-edgeInsets[3]);
                        canvas.drawBitmap(bitmap, left, left1, null);
                        
                        //right1;
                        left = new Rect(bWidth-edgeInsets[2],edgeInsets[1],bWidth,bHeight-edgeInsets[3]);
                        left1 = new Rect(nWidth-edgeInsets[2],edgeInsets[1],nWidth,nHeight-edgeInsets[3]);
                        canvas.drawBitmap(bitmap, left, left1, null);
                        
                    }
                    
                    //bottom
                    if(edgeInsets[3] > 0){
                        //left
                        
                        Rect left = new Rect(0,bHeight-edgeInsets[3],edgeInsets[0],bHeight);
                        Rect left1 = new Rect(0,nHeight-edgeInsets[3],edgeInsets[0],nHeight);
                        canvas.drawBitmap(bitmap, left, left1, null);
                        //center
                        left = new Rect(edgeInsets[0],bHeight-edgeInsets[3],bWidth-edgeInsets[2],bHeight);
                        left1 = new Rect(edgeInsets[0], nHeight-edgeInsets[3],nWidth-edgeInsets[2],nHeight);
                        canvas.drawBitmap(bitmap, left, left1, null);
                        
                        //right
                        left = new Rect(bWidth-edgeInsets[2],bHeight-edgeInsets[3],bWidth,bHeight);
                        left1 = new Rect(nWidth-edgeInsets[2], nHeight-edgeInsets[3], nWidth,nHeight);
                        canvas.drawBitmap(bitmap, left, left1, null);
                    }
                }
                
            }
        }
        
    }
    
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec){
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        if(this.bitmapBackground != null && !this.insetsEmpty){
             int width = this.getMeasuredWidth();
             int height = this.getMeasuredHeight();
             // The size is raised to at least the insets plus 2 pixels each way, so the stretched
             // centre never gets a negative size. Insets of 10 on every side give a minimum of
             // 22x22.
             if(width < this.edgeInsets[0] + this.edgeInsets[2] + 2 || height < this.edgeInsets[1] + this.edgeInsets[3] + 2){
                 this.setMeasuredDimension(
                         Math.max(width, this.edgeInsets[0] + this.edgeInsets[2] + 2),
                         Math.max(height, this.edgeInsets[1] + this.edgeInsets[3] + 2)
                         );
             }
        }
       
    }
    
    public void setBackgroundDrawable(Drawable d){
        // instanceof is already false for null; any other drawable goes to super unchanged.
        if(d != null && d instanceof BitmapDrawable){
            this.bitmapBackground = (BitmapDrawable) d;
            //transparent placeholder; the bitmap is drawn in onDraw.
            super.setBackgroundDrawable(new ColorDrawable(0));
        }else{
            this.bitmapBackground = null;
            super.setBackgroundDrawable(d);
        }
    }
}
