// Stand-in for the Baidu map SDK's Overlay: something MapView keeps in its overlay list, draws and
// offers taps to.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class Overlay {
	static final Paint PAINT = new Paint();

	static {
		PAINT.setColor(Color.BLUE);
		PAINT.setStrokeWidth(6);
	}

	void draw(Canvas canvas, MapView view) {
	}

	boolean onTap(GeoPoint point, MapView view) {
		return false;
	}

	/** Bounds the marker with its bottom centre on the point it marks. */
	static Rect place(Drawable marker) {
		int w = marker.getIntrinsicWidth(), h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker.getBounds();
	}

	static void drawMarker(Canvas canvas, MapView view, Drawable marker, GeoPoint point) {
		PointF at = view.toPixels(point);
		place(marker);
		canvas.save();
		canvas.translate(at.x, at.y);
		marker.draw(canvas);
		canvas.restore();
	}
}
