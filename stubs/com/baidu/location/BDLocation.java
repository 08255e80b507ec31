// Stand-in for the Baidu location SDK's BDLocation: a fix, read from an Android Location.
package com.baidu.location;

import android.location.Location;

public class BDLocation {
	private final Location location;

	BDLocation(Location location) {
		this.location = location;
	}

	public double getLatitude() {
		return location.getLatitude();
	}

	public double getLongitude() {
		return location.getLongitude();
	}

	/** Accuracy radius in metres. */
	public float getRadius() {
		return location.getAccuracy();
	}

	/** Bearing in degrees (the SDK's spelling). */
	public float getDerect() {
		return location.getBearing();
	}
}
