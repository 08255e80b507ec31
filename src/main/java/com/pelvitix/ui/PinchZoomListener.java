package com.pelvitix.ui;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Pinch zoom on the selected ZoomImageView, only in interactionMode 3. Returning false leaves the
 * event to other handlers.
 */
final class PinchZoomListener implements View.OnTouchListener
{
	float startDistance;
	float startScale;
	final GalleryFlow gallery;
	
	PinchZoomListener(GalleryFlow gallery)
	{
		this.gallery= gallery;
	}
	
	public final boolean onTouch(View view, MotionEvent event) 
	{	
		Log.i("aMo", "onTouch:"+ event.getAction());
		if(gallery.interactionMode != 3) 
			return false;
		
		View v= gallery.getSelectedView();
		if(!(v instanceof ZoomImageView)) return false;
		
		ZoomImageView zv= (ZoomImageView)v;
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// A zero startDistance means the next two-finger move records the starting distance and does
			// not zoom.
			startDistance = 0;
			startScale= zv.getCurrentScale();
		}

		float nX, nY;
		if(event.getAction() != MotionEvent.ACTION_MOVE ||
			 event.getPointerCount() != 2)
			return false;
		
		nX = event.getX(0) - event.getX(1);
		nY = event.getY(0) - event.getY(1);

		// Scale relative to the finger distance at the start of the pinch
		float nD= (float)Math.sqrt(nX * nX+ nY * nY);
		if(startDistance == 0)
		{
			startDistance = nD;
		}
		else
		{
			// For example, a start distance of 200 at scale 1.5 and a current distance of 300 give
			// 2.25. Results below the base scale are clamped and centred.
			float nS= nD * startScale / startDistance;
			if(nS < zv.getBaseScale()) 
			{
				zv.zoomTo(zv.getBaseScale(), gallery.getViewWidth()/ 2, gallery.getViewHeight()/ 2);
			}
			else
			{				
				// nX + getX(1) equals getX(0), so the zoom centres on the first pointer.
				zv.zoomTo(nS, 
						nX+ event.getX(1), 
						nY+ event.getY(1));
			}			
		}	
		return true;
	}
}
