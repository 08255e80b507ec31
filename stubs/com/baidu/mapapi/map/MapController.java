// Stand-in for the Baidu map SDK's MapController: it sets the centre and zoom its MapView keeps and
// the gestures that view answers. The flat stand-in map neither rotates nor tilts.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
	private final MapView view;

	MapController(MapView view) {
		this.view = view;
	}

	/** Zoom levels run from 3 to 19, as in the SDK. */
	public void setZoom(float zoom) {
		view.zoom = zoom > 19 ? 19 : zoom >= 3 ? zoom : 3;
		view.invalidate();
	}

	public void setCenter(GeoPoint point) {
		view.center = point;
		view.invalidate();
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/** The highest zoom at which both spans (in millionths of a degree) fit the view. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		double fit = Math.min(view.getHeight() * 360e6 / 256 / latSpanE6, view.getWidth() * 360e6 / 256 / lonSpanE6);
		setZoom((float) Math.floor(Math.log(fit) / Math.log(2)));
	}

	public void enableClick(boolean enabled) {
		view.clickEnabled = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		view.zoomGestures = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		view.scrollGestures = enabled;
	}

	public void setRotation(int degrees) {
	}

	public void setOverlooking(int degrees) {
	}

	public void setRotationGesturesEnabled(boolean enabled) {
	}

	public void setOverlookingGesturesEnabled(boolean enabled) {
	}
}
