// Stand-in for the Baidu location SDK's LocationClientOption. The stand-in reports the device's
// coordinates as they are; it has no Baidu coordinate system to convert to.
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String type) {
	}

	/** Milliseconds between reports; below 1000 the client reports once, as in the SDK. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
