// Stand-in for the Baidu search SDK's MKRoute. The stand-in MKSearch knows no roads: a route goes
// straight from start to end, in one step, at 36 km/h driving or 4.3 km/h walking.
package com.baidu.mapapi.search;

import android.location.Location;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKRoute {
	public static final int ROUTE_TYPE_DRIVING = 1;
	public static final int ROUTE_TYPE_WALKING = 2;
	private final GeoPoint start;
	private final GeoPoint end;
	private final int routeType;
	private final int distance;
	private final int time;
	private final String tip;
	private final MKStep step;

	MKRoute(GeoPoint start, GeoPoint end, int routeType, String from, String to) {
		float[] metres = new float[1];
		Location.distanceBetween(start.getLatitudeE6() / 1e6, start.getLongitudeE6() / 1e6,
				end.getLatitudeE6() / 1e6, end.getLongitudeE6() / 1e6, metres);
		this.start = start;
		this.end = end;
		this.routeType = routeType;
		distance = Math.round(metres[0]);
		time = Math.round(metres[0] / (routeType == ROUTE_TYPE_DRIVING ? 10f : 1.2f));
		tip = "从" + from + "到" + to;
		step = new MKStep((routeType == ROUTE_TYPE_DRIVING ? "驾车" : "步行") + distance + "米到达" + to);
	}

	public GeoPoint getStart() {
		return start;
	}

	public GeoPoint getEnd() {
		return end;
	}

	public String getTip() {
		return tip;
	}

	/** Metres. */
	public int getDistance() {
		return distance;
	}

	public int getRouteType() {
		return routeType;
	}

	/** Seconds. */
	public int getTime() {
		return time;
	}

	public int getNumSteps() {
		return 1;
	}

	public MKStep getStep(int index) {
		return step;
	}
}
