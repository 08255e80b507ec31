// Stand-in for the Baidu search SDK's MKTransitRouteResult: a callback parameter type. The stand-in
// MKSearch has no transit network, so it answers transit searches with an error and makes none.
package com.baidu.mapapi.search;

public class MKTransitRouteResult {
	private MKTransitRouteResult() {
	}

	public int getNumPlan() {
		return 0;
	}

	public MKTransitRoutePlan getPlan(int index) {
		return null;
	}
}
