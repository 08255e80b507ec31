// Stand-in for the Baidu search SDK's MKPoiInfo: one place of a place search.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKPoiInfo {
	public String name;
	public String city;
	public String address;
	public int ePoiType;
	public String phoneNum;
	public String postCode;
	public String uid;
	public GeoPoint pt;
}
