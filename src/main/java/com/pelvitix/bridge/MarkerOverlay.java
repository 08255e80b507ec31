/*
 * Holds a single titled marker, placed at latitude and longitude scaled by 1e6 to ints, for a map
 * overlay. The count and item overrides serve a list that holds only that marker. After the
 * superclass draws, icon is passed to a(Drawable). On b(int) the marker's a() and b() strings are
 * shown in a toast.
 */
package com.pelvitix.bridge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.mapbar.android.maps.MapView;
import com.mapbar.android.maps.ao;
import com.mapbar.android.maps.t;
import com.pelvitix.util.AmoUtils;

import java.util.ArrayList;
import java.util.List;

final class MarkerOverlay extends t {
	/**
	 * Holds exactly one entry, added in the constructor.
	 */
	private List items;
	private Context context;
	final MapBridge owner;
	private Drawable icon;

	public MarkerOverlay(MapBridge bridge, Context context, Drawable drawable, double latitude, double longitude,
			String title, String subTitle) {
		super(a(drawable));
		items = new ArrayList();
		owner = bridge;
		icon = drawable;
		this.context = context;
		com.mapbar.android.maps.s point = new com.mapbar.android.maps.s((int) (latitude * 1000000D), (int) (longitude * 1000000D));
		items.add(new ao(point, title, subTitle));
		b();
	}

	@Override
	public final int a() {
		return items.size();
	}

	@Override
	protected final ao a(int i) {
		return (ao) items.get(i);
	}

	@Override
	public final void a(Canvas canvas, MapView mapview, boolean flag) {
		super.a(canvas, mapview, flag);
		a(icon);
	}

	@Override
	protected final boolean b(int i) {
		a((ao) items.get(i));
		ao item = (ao) items.get(i);
		// When the two strings match ignoring case, for example when MapBridge defaulted the
		// subtitle to the title, one line is shown; otherwise both are joined with CRLF.
		if (item.a().equalsIgnoreCase(item.b()))
			AmoUtils.showToast(context, item.a(), false);
		else
			AmoUtils.showToast(context,
					(new StringBuilder(String.valueOf(item.a()))).append("\r\n").append(item.b())
							.toString(), false);
		return true;
	}
}
