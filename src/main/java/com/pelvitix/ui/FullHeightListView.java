package com.pelvitix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 显示所有项的高度
 *
 */
public class FullHeightListView extends ListView {
      
    /**
     * True only while super.onMeasure runs, so code called during that pass can detect it.
     */
    public boolean measuring = false;
    
    boolean fullHeight = false;
    
    public FullHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public final void setFullHeight(boolean fullHeight){
        this.fullHeight = fullHeight;
    }



    /**
     *  @see android.widget.ListView#onMeasure(int, int)
     */
   @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
       this.measuring = true;
       if(!fullHeight){
           super.onMeasure(widthMeasureSpec, heightMeasureSpec);
       }else{
           // With an UNSPECIFIED height, ListView measures one row plus list padding and twice the
           // fading edge length.
           super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
       }
       this.measuring = false;
       
       //stretch to the height of all items.
       if(fullHeight){
           int cnt = this.getCount(); 
           // Subtracting padding and fading edges leaves one row's height. This assumes every row
           // is as tall as the first.
           int h = this.getMeasuredHeight() - (this.getListPaddingTop() + this.getListPaddingBottom() + this.getVerticalFadingEdgeLength() * 2);
           
           // Example: measured 120, padding 10+10, fading edge 0 gives a row of 100. Five rows
           // with divider 2 give 100*5 + 20 + 5*2 = 530.
           h = h * cnt + this.getListPaddingTop() + this.getListPaddingBottom();
           h = h + cnt * this.getDividerHeight();
           
           this.setMeasuredDimension(this.getMeasuredWidth(), h);
       }
    }
}
