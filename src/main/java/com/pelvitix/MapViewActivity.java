/*
 * Shows a map view that fills a RelativeLayout and publishes it through the static currentMapView
 * so other code can reach it.
 */
package com.pelvitix;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mapbar.android.maps.MapActivity;
import com.mapbar.android.maps.MapView;

public class MapViewActivity extends MapActivity {
	public MapView mapView;

	/**
	 * Holds the map view created most recently by onCreate.
	 */
	public static MapView currentMapView = null;

	com.mapbar.android.maps.aj overlay = null;
	RelativeLayout rootLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		rootLayout = new RelativeLayout(this);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(0, 0);
		lp.width = ViewGroup.LayoutParams.FILL_PARENT;
		lp.height = ViewGroup.LayoutParams.FILL_PARENT;
		rootLayout.setLayoutParams(lp);
		setContentView(rootLayout);
		// The red background shows wherever the map does not cover the layout.
		rootLayout.setBackgroundColor(Color.RED);
		mapView = new MapView(this, "");

		rootLayout.addView(mapView);

		// 地图铺满父布局
		View view = mapView;
		// The view was added without explicit parameters, so the null case is handled before both
		// dimensions are set to fill the parent.
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		if (layoutParams == null) {
			layoutParams = new ViewGroup.LayoutParams(0, 0);
			view.setLayoutParams(layoutParams);
		}
		layoutParams.width = ViewGroup.LayoutParams.FILL_PARENT;
		layoutParams.height = ViewGroup.LayoutParams.FILL_PARENT;

		currentMapView = mapView;
		mapView.setClickable(true);
		mapView.l();

	}

}
