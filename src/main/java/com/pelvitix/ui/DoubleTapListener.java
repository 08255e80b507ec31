/*
 * Handles double taps for a GalleryFlow in interaction mode 3, where the selected ZoomImageView
 * toggles between its base scale and scale 1, animated about the view centre.
 */
package com.pelvitix.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

final class DoubleTapListener extends GestureDetector.SimpleOnGestureListener 
{
	final GalleryFlow gallery;
	
	DoubleTapListener(GalleryFlow gallery)
	{
		this.gallery= gallery;
	}
	
	public final boolean onDoubleTap(MotionEvent e) 
	{
		if(gallery.interactionMode != 3) 
			return super.onDoubleTap(e);
		
		View view= gallery.getSelectedView();
		if(!(view instanceof ZoomImageView)) return super.onDoubleTap(e);
		
		ZoomImageView zv= (ZoomImageView)view;
		
		// Any scale above base returns to base; otherwise zooms to 1.
		if(zv.getCurrentScale() > zv.getBaseScale())
		{
			zv.animateZoom(zv.getBaseScale(),
					gallery.getViewWidth()/ 2,
					gallery.getViewHeight()/ 2);
		}
		else
		{
			zv.animateZoom(1,
					gallery.getViewWidth()/ 2,
					gallery.getViewHeight()/ 2);
		}

		return true;
	}
}
