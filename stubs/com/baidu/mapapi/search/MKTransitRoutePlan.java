// Stand-in for the Baidu search SDK's MKTransitRoutePlan: a type only. The stand-in MKSearch has no
// transit network and makes no transit plans.
package com.baidu.mapapi.search;

public class MKTransitRoutePlan {
	private MKTransitRoutePlan() {
	}

	public String getContent() {
		return null;
	}

	public int getDistance() {
		return 0;
	}

	public int getTime() {
		return 0;
	}

	public int getNumLines() {
		return 0;
	}
}
