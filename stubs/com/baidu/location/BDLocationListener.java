// Stand-in for the Baidu location SDK's BDLocationListener: LocationClient reports fixes through it.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	/** Places near the fix; the stand-in LocationClient reports none. */
	void onReceivePoi(BDLocation location);
}
