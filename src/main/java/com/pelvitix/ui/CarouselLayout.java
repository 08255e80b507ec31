/*
 * Shows adapter pages in a horizontal carousel that uses three page slots. The pages array holds
 * one PageSlot each for the page in view and its two neighbours, and currentSlot says which slot
 * is in view. A key press, or releasing a drag, sets direction and calls slide. slide rotates
 * currentSlot, reloads the slot that wrapped around with the page two steps away, notifies the
 * selection listener and starts PageSlideAnimation. Past either end the index helpers return -1 or
 * max+1 unless circular is set, and PageSlot shows its placeholder for those indices.
 */
package com.pelvitix.ui;

import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;

public final class CarouselLayout extends FrameLayout
{
	private int currentSlot;
	private boolean circular;
	int offset;
	private float flingFactor;
	int animationDuration;
	Adapter adapter;
	private int currentIndex;
	AdapterView.OnItemSelectedListener itemSelectedListener;
	private GestureDetector gestureDetector;
	int width;
	boolean dragged;
	boolean settling;
	private int direction;
	private PageSlideAnimation slideAnimation;
	Interpolator interpolator;
	/**
	 * Always three entries, addressed 0 to 2 through nextSlot and previousSlot.
	 */
	PageSlot pages[];
	
	public static int minIndex()
	{
		return 0;
	}
	
	/**
	 * Steps back one index. From 0 it returns -1, or getMaxIndex when circular, so with 5 items
	 * previousIndex(0) is 4.
	 */
	private int previousIndex(int index)
	{
		index--;
		if (index < minIndex())
		{
			index = -1;
			if (circular)
				index = getMaxIndex();
		}
		return index;
	}
	
	private int adapterCount()
	{
		return adapter == null ? 0 : adapter.getCount();
	}
	
	/**
	 * Steps forward one index. Past the end it returns getMaxIndex()+1 (5 for 5 items), or 0 when
	 * circular.
	 */
	private int nextIndex(int index)
	{
		index++;
		if (index > getMaxIndex())
		{
			index = getMaxIndex() + 1;
			if (circular)
				index = 0;
		}
		return index;
	}
	
	static int previousSlot(int slot)
	{
		return slot == 0 ? 2 : slot - 1;
	}
	
	/**
	 * A direction of 0, as after a short drag, leaves slot and index unchanged and only animates
	 * the page back. Moving forward from currentSlot 1 and currentIndex 3 with direction -1 gives
	 * incomingSlot 2 and currentIndex 4, and slot 0 is reloaded with index 5.
	 */
	private void slide()
	{
		dragged = false;
		settling = false;
		int incomingIndex = minIndex();
		int reloadSlot = 0;
		int incomingSlot = currentSlot;
		if (direction > 0 && (currentIndex > minIndex() || circular))
		{
			incomingSlot = previousSlot(currentSlot);
			currentIndex = previousIndex(currentIndex);
			// The slot ahead of the old current becomes the
			// one behind the new current, and it is reloaded with the page before it.
			reloadSlot = nextSlot(currentSlot);
			incomingIndex = previousIndex(currentIndex);
		}
		if (direction < 0 && (currentIndex < getMaxIndex() || circular))
		{
			incomingSlot = nextSlot(currentSlot);
			currentIndex = nextIndex(currentIndex);
			reloadSlot = previousSlot(currentSlot);
			incomingIndex = nextIndex(currentIndex);
		}
		
		// The slot is unchanged at a non-circular end and for direction 0, so nothing is reloaded
		// and the listener does not fire.
		if (incomingSlot != currentSlot) {
			currentSlot = incomingSlot;
			pages[reloadSlot].setPage(incomingIndex);
			if (itemSelectedListener != null) {
				itemSelectedListener.onItemSelected(null, this, currentIndex, 0);
			}
		}
		
		//switch finished - do layout change
		pages[currentSlot].focusContainer();
		slideAnimation.startSlide(currentSlot);
		startAnimation(slideAnimation);
		// Reset so the next release decides its direction afresh.
		this.direction = 0;
	}
	
	static int nextSlot(int slot)
	{
		return slot == 2 ? 0 : slot + 1;
	}
	
	/**
	 * Ignores out-of-range values and the index already shown. Otherwise it puts the new index in
	 * slot 0 and reloads all three slots around it.
	 */
	public void setCurrentIndex(int value)
	{
		if (value >= minIndex() && value < adapterCount())
		{
			if (currentIndex != value){
				currentIndex = value;
				currentSlot = 0;
				updatePages();
				if (itemSelectedListener != null) {
					itemSelectedListener.onItemSelected(null, this, currentIndex, 0);
				}
			}
		}
	}
	
	public int getMaxIndex()
	{
		// Zero items give 0, the same result as one item.
		return adapterCount() == 0 ? minIndex() : adapterCount() - minIndex() - 1;
	}
	
	public void updatePages()
	{
		// Loads current, next and previous in turn, then moves all three slots back to their
		// resting positions before layout.
		pages[currentSlot].setPage(currentIndex);
		pages[nextSlot(currentSlot)].setPage(nextIndex(currentIndex));
		pages[previousSlot(currentSlot)].setPage(previousIndex(currentIndex));
		pages[0].setOffset(0, currentSlot);
		pages[1].setOffset(0, currentSlot);
		pages[2].setOffset(0, currentSlot);
		requestLayout();
	}
	
	
	public int getCurrentSlot() {
		return currentSlot;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch(keyCode) {
	    case KeyEvent.KEYCODE_DPAD_LEFT:
	        direction = 1;
	        slide();
	        break;
	    case KeyEvent.KEYCODE_DPAD_RIGHT:
	        direction = -1;
	        slide();
	        break;
	        default:
	        	return super.onKeyDown(keyCode, event);
	    }
	    return true;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		// Stored for PageSlot.setOffset and PageSlideAnimation, which place neighbour pages one
		// width (plus offset) away.
		width = r - l;
		if (changed){
			pages[0].setOffset(0, currentSlot);
			pages[1].setOffset(0, currentSlot);
			pages[2].setOffset(0, currentSlot);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean result = gestureDetector.onTouchEvent(event);
		// For example, width 480 and flingFactor 0.75 give a threshold of
		// 120. A drag of 120 or more changes the page; a shorter one settles back.
		if ((event.getAction() == MotionEvent.ACTION_UP) && (dragged || settling))
		{
			float dragPortion = width * flingFactor;
			int normalPosition = width - (int)dragPortion;
			int offset = pages[currentSlot].getScrollOffset();
			// A scroll at or below minus the threshold goes to the previous page, and one at or
			// above it goes to the next page. Anything in between leaves direction at 0, and slide
			// settles the page back.
			if (offset <= normalPosition * -1)
				direction = 1;
			if (offset >= normalPosition)
				direction = -1;
			slide();
		}
		return result;
	}
	
	protected CarouselLayout()
	{
		super(null);
	}
}
