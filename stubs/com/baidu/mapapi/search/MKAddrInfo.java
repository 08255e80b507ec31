// Stand-in for the Baidu search SDK's MKAddrInfo: a geocode (type 0) or reverse geocode (type 1)
// result.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKAddrInfo {
	public int type;
	public GeoPoint geoPt;
	public String strAddr;
	public String strBusiness;
	public MKGeocoderAddressComponent addressComponents = new MKGeocoderAddressComponent();
}
