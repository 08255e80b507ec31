// Stand-in for the mapbar SDK's ItemizedOverlay (obfuscated `t`): it draws the marker at each item
// and hands a tap on a marker to b(index) (onTap).
package com.mapbar.android.maps;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class t extends aj {
	private final Drawable marker;
	private final List<ao> items = new ArrayList<ao>();

	public t(Drawable defaultMarker) {
		marker = defaultMarker;
	}

	/** boundCenterBottom: bounds the marker with its bottom centre on the point it marks. */
	protected static Drawable a(Drawable marker) {
		int w = marker.getIntrinsicWidth(), h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	/** The number of items. */
	public abstract int a();

	/** Makes item i. */
	protected abstract ao a(int i);

	/** populate: takes in the items. */
	protected final void b() {
		items.clear();
		for (int i = 0; i < a(); i++)
			items.add(a(i));
	}

	/** onTap. */
	protected boolean b(int i) {
		return false;
	}

	/** setFocus: the stand-in draws no focus. */
	public void a(ao item) {
	}

	@Override
	public void a(Canvas canvas, MapView view, boolean shadow) {
		if (shadow)
			return;
		for (ao item : items) {
			PointF at = view.toPixels(item.point);
			canvas.save();
			canvas.translate(at.x, at.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	boolean tap(float x, float y, MapView view) {
		for (int i = items.size() - 1; i >= 0; i--) {
			PointF at = view.toPixels(items.get(i).point);
			if (marker.getBounds().contains((int) (x - at.x), (int) (y - at.y)))
				return b(i);
		}
		return false;
	}
}
