// Stand-in for the Baidu map SDK's MyLocationOverlay: it draws its marker at the location it is
// given. The stand-in draws no compass.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MyLocationOverlay extends Overlay {
	private LocationData data;
	private Drawable marker;

	public MyLocationOverlay(MapView mapView) {
	}

	public void setData(LocationData data) {
		this.data = data;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	public void enableCompass() {
	}

	public void disableCompass() {
	}

	@Override
	void draw(Canvas canvas, MapView view) {
		if (data != null && marker != null)
			drawMarker(canvas, view, marker, new GeoPoint((int) (data.latitude * 1e6), (int) (data.longitude * 1e6)));
	}
}
