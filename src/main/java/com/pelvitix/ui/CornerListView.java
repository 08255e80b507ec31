package com.pelvitix.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 *一行长方形的边框的listview
 */
    public class CornerListView extends ListView {
     
    /**
     * All four stay null until setCornerStyle is called; until then touch handling is the plain
     * ListView behaviour.
     */
    GradientDrawable singleSelector;
    GradientDrawable topSelector;
    GradientDrawable bottomSelector;
    GradientDrawable middleSelector;
    
    
         public CornerListView(Context context) {
              super(context);
          }
     
         public CornerListView(Context context, AttributeSet attrs) {
              super(context, attrs);
          }
         
         public final void setCornerStyle(int radius, int color) {
             singleSelector = new GradientDrawable();
             singleSelector.setColor(color);
             singleSelector.setCornerRadius(radius);
             
            
             topSelector = new GradientDrawable();
             topSelector.setColor(color);
             // Radii are four x/y pairs in the order top-left, top-right, bottom-right,
             // bottom-left, so these values round only the top corners.
             topSelector.setCornerRadii(new float[] { radius, radius, radius, radius, 0, 0, 0, 0 });
             
             bottomSelector = new GradientDrawable();
             bottomSelector.setColor(color);
             // The last four values round the bottom-right and bottom-left corners only.
             bottomSelector.setCornerRadii(new float[] { 0, 0, 0, 0, radius, radius, radius, radius });
             
             middleSelector = new GradientDrawable();
             // No radius is set, so middle rows get square corners.
             middleSelector.setColor(color);
             //middle no corner
         }
         
       @Override
       public boolean onInterceptTouchEvent(MotionEvent ev) {
         
         if (singleSelector == null) return super.onInterceptTouchEvent(ev);
         
    
         
           switch (ev.getAction()) {
           
           case MotionEvent.ACTION_DOWN:
               // The selector is chosen on touch down so the pressed highlight matches the row's
               // place. With 3 rows, row 0 uses top, row 2 uses bottom, and row 1 uses middle; a
               // single row uses all four corners.
               int position = pointToPosition((int) ev.getX(), (int) ev.getY());
               if (position != ListView.INVALID_POSITION) {
                   if (position == 0) {
                       if (position == getAdapter().getCount() - 1) {
                           this.setSelector(singleSelector);
                       } else {
                           this.setSelector(topSelector);
                       }
                   } else if (position == getAdapter().getCount() - 1) {
                       this.setSelector(bottomSelector);
                   }else{
                       this.setSelector(middleSelector);
                   }
                   
                  
               }
              
               break;
           }
         // Always defers to super, so interception itself is unchanged.
         return super.onInterceptTouchEvent(ev);
       }
     }
