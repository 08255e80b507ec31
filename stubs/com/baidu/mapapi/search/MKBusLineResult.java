// Stand-in for the Baidu search SDK's MKBusLineResult: a type only. The stand-in MKSearch has no
// bus-line data, so it answers bus-line searches with an error and makes none.
package com.baidu.mapapi.search;

public class MKBusLineResult {
	private MKBusLineResult() {
	}

	public MKRoute getBusRoute() {
		return null;
	}

	public String getBusName() {
		return null;
	}

	public String getBusCompany() {
		return null;
	}

	public String getStartTime() {
		return null;
	}

	public String getEndTime() {
		return null;
	}
}
