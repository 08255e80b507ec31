// Stand-in for the Baidu map SDK's PoiOverlay: it marks each place of a search result with a dot.
package com.baidu.mapapi.map;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.baidu.mapapi.search.MKPoiInfo;

import java.util.ArrayList;

public class PoiOverlay extends Overlay {
	private ArrayList<MKPoiInfo> pois = new ArrayList<MKPoiInfo>();

	public PoiOverlay(Activity activity, MapView mapView) {
	}

	public void setData(ArrayList<MKPoiInfo> pois) {
		this.pois = pois;
	}

	@Override
	void draw(Canvas canvas, MapView view) {
		for (MKPoiInfo poi : pois) {
			PointF at = view.toPixels(poi.pt);
			canvas.drawCircle(at.x, at.y, 8, PAINT);
		}
	}
}
