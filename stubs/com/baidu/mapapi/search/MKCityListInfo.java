// Stand-in for the Baidu search SDK's MKCityListInfo: a city that also holds matches for a place
// search.
package com.baidu.mapapi.search;

public class MKCityListInfo {
	public String city;
}
