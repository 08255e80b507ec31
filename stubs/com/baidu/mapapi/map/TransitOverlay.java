// Stand-in for the Baidu map SDK's TransitOverlay. The stand-in MKSearch has no transit network and
// makes no transit plans, so there is never a plan to draw and the spans stay 0.
package com.baidu.mapapi.map;

import android.app.Activity;

import com.baidu.mapapi.search.MKTransitRoutePlan;

public class TransitOverlay extends RouteOverlay {
	public TransitOverlay(Activity activity, MapView mapView) {
		super(activity, mapView);
	}

	public void setData(MKTransitRoutePlan plan) {
	}
}
