// Stand-in for the Baidu map SDK's ItemizedOverlay: it draws each item's marker (or the default
// one) and hands a tap on a marker to onTap(index).
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlay extends Overlay {
	private final Drawable defaultMarker;
	private final List<OverlayItem> items = new ArrayList<OverlayItem>();

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		this.defaultMarker = defaultMarker;
	}

	public void addItem(OverlayItem item) {
		items.add(item);
	}

	public OverlayItem getItem(int index) {
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	protected boolean onTap(int index) {
		return false;
	}

	private Drawable markerOf(OverlayItem item) {
		return item.marker != null ? item.marker : defaultMarker;
	}

	@Override
	void draw(Canvas canvas, MapView view) {
		for (OverlayItem item : items)
			drawMarker(canvas, view, markerOf(item), item.point);
	}

	@Override
	boolean onTap(GeoPoint point, MapView view) {
		PointF tap = view.toPixels(point);
		for (int i = items.size() - 1; i >= 0; i--) {
			PointF at = view.toPixels(items.get(i).point);
			if (place(markerOf(items.get(i))).contains((int) (tap.x - at.x), (int) (tap.y - at.y)))
				return onTap(i);
		}
		return false;
	}
}
