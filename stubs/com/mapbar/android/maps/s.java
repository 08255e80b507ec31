// Stand-in for the mapbar SDK's GeoPoint (obfuscated `s`): a point in millionths of a degree.
package com.mapbar.android.maps;

public class s {
	final int latitudeE6;
	final int longitudeE6;

	public s(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}
}
