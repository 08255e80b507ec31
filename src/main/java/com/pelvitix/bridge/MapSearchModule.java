/*
 * Exposes map searches to script. dispatch turns each call into a request on the MKSearch
 * instance, whose results arrive later through MapSearchListener and return to script via
 * sendResult. Calls give nothing back directly; every answer reaches the callback passed to the
 * constructor. The route policies set by setRoutePolicy stay on the same MKSearch and apply to
 * later route queries.
 */
package com.pelvitix.bridge;

import android.content.Context;

import com.pelvitix.ActivityCreator;
import com.pelvitix.DaemonService;
import com.pelvitix.ServiceController;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AmoUtils;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.platform.comapi.basestruct.GeoPoint;

public final class MapSearchModule extends ScriptObject
{
	/**
	 * The first number is the selector handled in dispatch and the second is the argument
	 * count, so the ids here must match the switch cases.
	 */
	static final ScriptObject methodTable =
		new ScriptObject(PROTOTYPE)
		.defineMethod("geocode", new EventTarget(300, 2))			//(address, city)
		.defineMethod("reverseGeocode", new EventTarget(301, 2))	//(latitude, longitude)
		.defineMethod("query", new EventTarget(302, 2))				//(paramObj)
		.defineMethod("setRoutePolicy", new EventTarget(303, 2));	//(paramObj)

	/**
	 * Script function that receives every search result.
	 */
	EventTarget callback = null;
	/**
	 * Used only when the context is a DaemonService.
	 */
	ServiceController service = null;
	MKSearch search = new MKSearch();

	Context context;

	public MapSearchModule(Context ctx, EventTarget cb, ServiceController serviceCtrl)
	{
		super(methodTable);

		context = ctx;
		callback = cb;
		service = serviceCtrl;

		BaiduMapBridge.initBaiduMap(context);

		// The listener is attached only when initBaiduMap left a non-null manager.
		if (BaiduMapBridge.mapManager != null)
			search.init(BaiduMapBridge.mapManager, new MapSearchListener(this));
	}

	@Override
	public final void dispatch(int sel, JsonArray array, int boxStart, int count)
	{
		switch(sel)
		{
			case 300: //geocode(address, city);
			{
				// Method arguments start at boxStart+2.
				String address = array.getString(boxStart + 2);
				String city = array.getString(boxStart + 3);
				search.geocode(address, city);
				break;
			}
			case 301: //reverseGeocode(lat, lng)
			{
				double lat = array.getNumber(boxStart + 2);
				double lng = array.getNumber(boxStart + 3);
				// Degrees are scaled by a million and truncated to int for GeoPoint, so 39.9151239
				// becomes 39915123.
				GeoPoint pt = new GeoPoint((int)(lat * 1e6), (int)(lng * 1e6));
				search.reverseGeocode(pt);
				break;
			}
			case 302: //query(paramObj)
			{
				Object obj = array.getObject(boxStart + 2);
				if(!(obj instanceof ScriptObject))
				{
					AmoUtils.showToast(context, "query参数必须为对象", false);
					break;
				}
				ScriptObject paramObj = (ScriptObject)obj;

				// "inbounds" and "nearby" match in any case, but the route and busLine modes match
				// only in exact case. Any other mode falls through to a search in the given city.
				String mode = paramObj.getString("mode"); //(inbounds, nearby, drivingRoute, busRoute, walkingRoute, busLine), otherwise search in city
				String key = paramObj.getString("key");

				if(mode.equalsIgnoreCase("inbounds"))
				{
					double lat1 = paramObj.getNumber("latitude1");
					double lng1 = paramObj.getNumber("longitude1");
					double lat2 = paramObj.getNumber("latitude2");
					double lng2 = paramObj.getNumber("longitude2");
					GeoPoint pt1 = new GeoPoint((int)(lat1 * 1e6), (int)(lng1 * 1e6));
					GeoPoint pt2 = new GeoPoint((int)(lat2 * 1e6), (int)(lng2 * 1e6));
					// The two points bound the search area and come from latitude1/longitude1 and
					// latitude2/longitude2.
					search.poiSearchInbounds(key, pt1, pt2);
				}
				else if(mode.equalsIgnoreCase("nearby"))
				{
					double lat = paramObj.getNumber("latitude");
					double lng = paramObj.getNumber("longitude");
					// The radius is truncated to an int, so 500.9 becomes 500.
					int radius = (int)(paramObj.getNumber("radius"));
					GeoPoint pt = new GeoPoint((int)(lat * 1e6), (int)(lng * 1e6));
					search.poiSearchNearBy(key, pt, radius);
				}
				else if(mode.equals("drivingRoute") || mode.equals("busRoute") || mode.equals("walkingRoute"))
				{
					MKPlanNode start = new MKPlanNode();
					MKPlanNode end = new MKPlanNode();
					// Both cities default to an empty string when their keys are absent.
					String city1 = "";
					if(paramObj.get("city")!=null)
						city1 = paramObj.getString("city");
					String city2 = "";
					if(paramObj.get("city2")!=null)
						city2 = paramObj.getString("city2");
					Object temp = paramObj.get("address");
					// An address given as an object with latitude and longitude becomes a point
					// and sets that side's city to null; any other value is read as a place name.
					if(temp instanceof ScriptObject)
					{
						ScriptObject tempObj = (ScriptObject)temp;
						double lat = tempObj.getNumber("latitude");
						double lng = tempObj.getNumber("longitude");
						start.pt = new GeoPoint((int)(lat * 1e6), (int)(lng * 1e6));
						city1 = null;
					}
					else
					{
						start.name = paramObj.getString("address");

					}
					temp = paramObj.get("address2");
					if(temp instanceof ScriptObject)
					{
						ScriptObject tempObj = (ScriptObject)temp;
						double lat = tempObj.getNumber("latitude");
						double lng = tempObj.getNumber("longitude");
						end.pt = new GeoPoint((int)(lat * 1e6), (int)(lng * 1e6));
						city2 = null;
					}
					else
					{
						end.name = paramObj.getString("address2");

					}
					if(mode.equals("drivingRoute"))
					{
						search.drivingSearch(city1, start, city2, end);
					}
					else if(mode.equals("busRoute"))
					{
						// Transit search takes a single city read straight from "city", so city1
						// and city2 are not used here.
						search.transitSearch(paramObj.getString("city"), start, end);
					}
					else if(mode.equals("walkingRoute"))
					{
						search.walkingSearch(city1, start, city2, end);
					}
				}
				else if(mode.equals("busLine"))
				{
					// Needs the line's uid in "busUid" as well as the city.
					search.busLineSearch(paramObj.getString("city"), paramObj.getString("busUid"));
				}
				else
				{					
					search.poiSearchInCity(paramObj.getString("city"), key);
				}
				break;
			}
			case 303: //setRoutePolicy(paramObj)
			{
				Object obj = array.getObject(boxStart + 2);
				if(!(obj instanceof ScriptObject))
				{
					AmoUtils.showToast(context, "setRoutePolicy参数必须为对象", false);
					break;
				}
				ScriptObject paramObj = (ScriptObject)obj;
				// Each policy name maps to the numeric code shown. An absent key or a name not
				// listed leaves the current policy unchanged.
				if(paramObj.get("drivingPolicy")!=null)
				{
					String policy = paramObj.getString("drivingPolicy");
					if(policy.equals("distance"))
						search.setDrivingPolicy(1);
					else if(policy.equals("fee"))
						search.setDrivingPolicy(2);
					else if(policy.equals("time"))
						search.setDrivingPolicy(0);
					else if(policy.equals("noBusy"))
						search.setDrivingPolicy(-1);
				}
				if(paramObj.get("busPolicy")!=null)
				{
					String policy = paramObj.getString("busPolicy");
					if(policy.equals("lessTransfer"))
						search.setTransitPolicy(4);
					else if(policy.equals("lessWalk"))
						search.setTransitPolicy(5);	
					else if(policy.equals("time"))
						search.setTransitPolicy(3);
					else if(policy.equals("noSubway"))
						search.setTransitPolicy(6);
				}
				break;
			}
			default: super.dispatch(sel, array, boxStart, count);
		}
	}

	final void sendResult(ScriptObject result)
	{
		// Results go to an activity through invokeCallback, or to a service through callFunction
		// with the "baiduSearchUtils" tag when a controller was given. For any other context the
		// result is dropped.
		if(context instanceof ActivityCreator)
			((ActivityCreator)context).invokeCallback(callback, new Object[] { result });
		else if(context instanceof DaemonService)
		{
			if(service != null)
				service.callFunction(callback, new Object[] { result }, "baiduSearchUtils");
		}
	}
}
