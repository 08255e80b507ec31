// Stand-in for the Baidu map SDK's MapView. It draws no map tiles: it keeps its centre, zoom and
// overlays, projects points flat (256 pixels for 360 degrees at zoom 0, doubled each level), lets
// the overlays draw, and reports taps to the overlays and the touch listener.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	GeoPoint center = new GeoPoint(0, 0);
	float zoom = 12;
	boolean clickEnabled = true;
	boolean zoomGestures = true;
	boolean scrollGestures = true;
	private boolean doubleClickZooming = true;
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private MKMapTouchListener touchListener;
	private final GestureDetector gestures;

	public MapView(Context context) {
		super(context);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (!clickEnabled)
					return false;
				GeoPoint point = fromPixels(e.getX(), e.getY());
				for (int i = overlays.size() - 1; i >= 0; i--)
					if (overlays.get(i).onTap(point, MapView.this))
						return true;
				if (touchListener != null)
					touchListener.onMapClick(point);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (doubleClickZooming && zoomGestures)
					controller.setZoom(zoom + 1);
				if (touchListener != null)
					touchListener.onMapDoubleClick(fromPixels(e.getX(), e.getY()));
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (touchListener != null)
					touchListener.onMapLongClick(fromPixels(e.getX(), e.getY()));
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (scrollGestures)
					controller.setCenter(fromPixels(getWidth() / 2f + dx, getHeight() / 2f + dy));
				return scrollGestures;
			}
		});
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void refresh() {
		invalidate();
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getLatitudeSpan() {
		return (int) (getHeight() / scale());
	}

	public int getLongitudeSpan() {
		return (int) (getWidth() / scale());
	}

	public void regMapTouchListner(MKMapTouchListener listener) {
		touchListener = listener;
	}

	public void setDoubleClickZooming(boolean enabled) {
		doubleClickZooming = enabled;
	}

	/** The stand-in draws no zoom buttons, traffic or satellite layers. */
	public void setBuiltInZoomControls(boolean enabled) {
	}

	public void setTraffic(boolean enabled) {
	}

	public void setSatellite(boolean enabled) {
	}

	/** The SDK pauses, resumes and frees its map engine here; the stand-in has none. */
	public void onPause() {
	}

	public void onResume() {
	}

	public void destroy() {
	}

	/** Pixels per millionth of a degree at the current zoom. */
	double scale() {
		return 256 * Math.pow(2, zoom) / 360e6;
	}

	PointF toPixels(GeoPoint p) {
		return new PointF((float) (getWidth() / 2f + (p.getLongitudeE6() - center.getLongitudeE6()) * scale()),
				(float) (getHeight() / 2f - (p.getLatitudeE6() - center.getLatitudeE6()) * scale()));
	}

	GeoPoint fromPixels(float x, float y) {
		return new GeoPoint((int) (center.getLatitudeE6() - (y - getHeight() / 2f) / scale()),
				(int) (center.getLongitudeE6() + (x - getWidth() / 2f) / scale()));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Overlay overlay : overlays)
			overlay.draw(canvas, this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestures.onTouchEvent(event) || super.onTouchEvent(event);
	}
}
