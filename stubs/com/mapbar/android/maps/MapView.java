// Stand-in for the mapbar SDK's MapView. It draws no map tiles: it keeps its centre, zoom and
// overlays, projects points flat (256 pixels for 360 degrees at zoom 0, doubled each level), lets
// the overlays draw and offers them taps.
package com.mapbar.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	s center = new s(0, 0);
	int zoom = 12;
	private final w controller = new w(this);
	private final List<aj> overlays = new ArrayList<aj>();
	private final GestureDetector gestures;

	public MapView(Context context, String apiKey) {
		super(context);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = overlays.size() - 1; i >= 0; i--)
					if (overlays.get(i).tap(e.getX(), e.getY(), MapView.this))
						return true;
				return false;
			}
		});
	}

	/** getController. */
	public w b() {
		return controller;
	}

	/** getOverlays. */
	public List<aj> e() {
		return overlays;
	}

	/** Called once the view is set up; the stand-in has nothing to prepare. */
	public void l() {
	}

	PointF toPixels(s p) {
		double scale = 256 * Math.pow(2, zoom) / 360e6;
		return new PointF((float) (getWidth() / 2f + (p.longitudeE6 - center.longitudeE6) * scale),
				(float) (getHeight() / 2f - (p.latitudeE6 - center.latitudeE6) * scale));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (aj overlay : overlays)
			overlay.a(canvas, this, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestures.onTouchEvent(event) || super.onTouchEvent(event);
	}
}
