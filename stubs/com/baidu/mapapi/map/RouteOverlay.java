// Stand-in for the Baidu map SDK's RouteOverlay: it draws a route from its start to its end and
// gives the span the route covers.
package com.baidu.mapapi.map;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.baidu.mapapi.search.MKRoute;
import com.baidu.platform.comapi.basestruct.GeoPoint;

public class RouteOverlay extends Overlay {
	private GeoPoint start;
	private GeoPoint end;

	public RouteOverlay(Activity activity, MapView mapView) {
	}

	public void setData(MKRoute route) {
		start = route.getStart();
		end = route.getEnd();
	}

	public int getLatSpanE6() {
		return start == null ? 0 : Math.abs(start.getLatitudeE6() - end.getLatitudeE6());
	}

	public int getLonSpanE6() {
		return start == null ? 0 : Math.abs(start.getLongitudeE6() - end.getLongitudeE6());
	}

	@Override
	void draw(Canvas canvas, MapView view) {
		if (start == null)
			return;
		PointF a = view.toPixels(start), b = view.toPixels(end);
		canvas.drawLine(a.x, a.y, b.x, b.y, PAINT);
	}
}
