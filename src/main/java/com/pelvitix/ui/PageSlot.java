/*
 * Holds one of the carousel's three page positions. It has a LinearLayout container whose
 * horizontal scroll places the page, plus the page view loaded from the carousel's adapter.
 * CarouselLayout calls setPage to load an index and setOffset to position the page relative to the
 * slot in view.
 */
package com.pelvitix.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

final class PageSlot
{
	private int slotIndex;
	CarouselLayout carousel;
	private LinearLayout container;
	private FrameLayout placeholder;
	private View view;
	
	/**
	 * Read by CarouselLayout to judge a drag and by PageSlideAnimation as its start offset.
	 */
	public int getScrollOffset()
	{
		return container.getScrollX();
	}
	/**
	 * Detaches the old view and recycles its bitmap when it is an image. Indices outside 0 to
	 * getMaxIndex, such as the -1 or max+1 that CarouselLayout produces at non-circular ends, show
	 * the placeholder.
	 */
	@SuppressWarnings("deprecation")
	public void setPage(int index)
	{
		if(this.view != null) {
			container.removeView(this.view);
			if(this.view instanceof ImageView) {
				ImageView imgView = (ImageView)this.view;
				if(imgView.getDrawable() instanceof BitmapDrawable) {
					Bitmap b = ((BitmapDrawable)imgView.getDrawable()).getBitmap();
					if(b != null && !b.isRecycled()) {
						b.recycle();
						System.gc();
					}
				}
			}
		}
		
		if (carousel.adapter != null)
		{
			this.view = (index >= CarouselLayout.minIndex() && index <= carousel.getMaxIndex()) ? carousel.adapter
					.getView(index, this.view, container)
					: placeholder;
		}
		if (this.view != null) {
			container.addView(this.view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		}
	}
	
	/**
	 * The previous slot rests at a scroll of width plus offset and the next slot at the negative
	 * of that. With width 480 and offset 20 they sit at 500 and -500 with the current slot at 0,
	 * and the drag offset is added to each.
	 */
	public void setOffset(int offset, int currentSlot)
	{
		int realOffset = carousel.width + carousel.offset;
		realOffset = slotIndex == CarouselLayout.previousSlot(currentSlot) ? realOffset : (slotIndex == CarouselLayout.nextSlot(currentSlot) ? realOffset * -1 : 0);
		container.scrollTo(realOffset + offset, 0);
	}
	
	public void focusContainer() {
		container.requestFocus();
	}
}
