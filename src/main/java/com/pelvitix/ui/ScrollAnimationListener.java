/*
 * Clears the owner's scrolling flag when the page slide animation ends, so touches go back to
 * dragging and the tiles; start and repeat do nothing.
 */
package com.pelvitix.ui;

import android.view.animation.Animation;

final class ScrollAnimationListener implements Animation.AnimationListener{
	final PagedGridLayout owner;

	ScrollAnimationListener(PagedGridLayout view){
		owner=view;
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		owner.scrolling = false;
	}
	
	@Override
	public final void onAnimationRepeat(Animation animation) {

	}
	
	@Override
	public final void onAnimationStart(Animation animation) {

	}
}
