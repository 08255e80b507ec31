/*
 * Animates the carousel pages after a slide. CarouselLayout calls startSlide with the slot now in
 * view and then starts this animation. Each frame shifts the page offsets from the start offset
 * toward the target. When the animation ends it snaps all three pages to the target; while the
 * carousel is dragged or settling it stops early and leaves them where they are.
 */
package com.pelvitix.ui;

import android.view.animation.Animation;
import android.view.animation.Transformation;

final class PageSlideAnimation extends Animation
{
	CarouselLayout carousel;
	private int startOffset;
	private int targetOffset;
	private int distance;
	private int slot;
	private boolean running;
	
	/**
	 * startOffset is read from the incoming slot's current scroll, so a slide that begins mid-drag
	 * continues from where the finger left the page.
	 */
	public void startSlide(int incomingSlot) {
		if (this.slot != incomingSlot) {
			// If a new slot arrives while the previous run is still moving the other way, all
			// pages first snap to the old target so the new run starts from a resting layout.
			boolean animationWrong = this.running
					&& incomingSlot == CarouselLayout.previousSlot(this.slot) && this.distance < 0;
			animationWrong |= this.running
					&& incomingSlot != CarouselLayout.previousSlot(this.slot) && this.distance >= 0;
			if (animationWrong) {
				this.carousel.pages[0].setOffset(this.targetOffset, this.slot);
				this.carousel.pages[1].setOffset(this.targetOffset, this.slot);
				this.carousel.pages[2].setOffset(this.targetOffset, this.slot);
			}
			this.slot = incomingSlot;
		}
		this.startOffset = this.carousel.pages[this.slot].getScrollOffset();
		int rightOffset = carousel.width + carousel.offset;
		int leftOffset = rightOffset * -1;
		this.targetOffset = this.slot == CarouselLayout
				.previousSlot(this.slot) ? rightOffset : (this.slot == CarouselLayout
				.nextSlot(this.slot) ? leftOffset : 0);
		this.distance = this.targetOffset - this.startOffset;
		setDuration(this.carousel.animationDuration);
		setInterpolator(this.carousel.interpolator);
		this.running = true;
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation)
	{
		if (interpolatedTime > 1)
			interpolatedTime = 1;
		// The offset is linear in the interpolated time: a start of 120 and a distance of -120 at
		// time 0.5 give 60.
		int offset = this.startOffset + (int) ((float) this.distance * interpolatedTime);
			// With a distance of 0, no page is moved.
			for (int index = 0; index < 3; index++)
			{
				// Moving forward skips the next slot, moving back skips the previous one
				if ((distance > 0 && index != CarouselLayout.nextSlot(slot))
						|| (distance < 0 && index != CarouselLayout.previousSlot(slot)))
				{
					this.carousel.pages[index].setOffset(offset, this.slot);
				}
			}
	}
	
	@Override
	public boolean getTransformation(long currentTime, Transformation transformation)
	{
		if (!super.getTransformation(currentTime, transformation))
		{
			this.carousel.pages[0].setOffset(this.targetOffset, this.slot);
			this.carousel.pages[1].setOffset(this.targetOffset, this.slot);
			this.carousel.pages[2].setOffset(this.targetOffset, this.slot);
			// Clearing running tells startSlide that no run is in progress.
			this.running = false;
			return false;
		}
		if (this.carousel.dragged || this.carousel.settling) {
			this.running = false;
			return false;
		}
		return true;
	}
}
