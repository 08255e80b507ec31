/*
 * Receives the asynchronous search callbacks from MKSearch and turns each result into a
 * ScriptObject whose "result" key names the kind of answer, then hands it to owner.sendResult for
 * delivery to script. A nonzero error code or a null result becomes a response with "result" set
 * to "failed" and the code under "errorCode". Coordinates arrive as integers scaled by a million
 * and are divided back into degrees. The POI detail, share URL and suggestion callbacks send
 * nothing.
 */
package com.pelvitix.bridge;

import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKRoute;
import com.baidu.mapapi.search.MKRoutePlan;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRoutePlan;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;

import java.util.ArrayList;

final class MapSearchListener implements MKSearchListener
{
	/**
	 * The module whose sendResult delivers every response built here.
	 */
	final MapSearchModule owner;

	MapSearchListener(MapSearchModule owner)
	{ this.owner = owner; }
	
	//地址检索的结果回调
	@Override
	public final void onGetAddrResult(MKAddrInfo info, int err)
	{
		ScriptObject response = new ScriptObject(ScriptObject.PROTOTYPE);

		if(err != 0 || info == null)
		{
			response.put("result", "failed");
			response.put("errorCode", err);
		}
		else
		{
			// Type 0 gives coordinates and type 1 gives address parts; any other type returns
			// before sendResult, so the script gets no reply.
			if(info.type == 0) //geocode
			{
				response.put("result", "geocode");
				// A latitude of 39915000 in E6 form becomes 39.915 degrees.
				response.put("latitude", (double)info.geoPt.getLatitudeE6() / 1e6);
				response.put("longitude", (double)info.geoPt.getLongitudeE6() / 1e6);
			}
			else if(info.type == 1) //reverse geocode
			{
				response.put("result", "reserveGeocode");
				response.put("address", info.strAddr);
				response.put("province", info.addressComponents.province);
				response.put("city", info.addressComponents.city);
				response.put("district", info.addressComponents.district);
				response.put("street", info.addressComponents.street);
				response.put("streetNumber", info.addressComponents.streetNumber);
				response.put("business", info.strBusiness);
				response.put("type", info.type);
			}
			else return;
		}

		owner.sendResult(response);
	}

	//公交详情检索的结果回调
	@Override
	public final void onGetBusDetailResult(MKBusLineResult res, int err)
	{
		ScriptObject response = new ScriptObject(ScriptObject.PROTOTYPE);

		if(err != 0 || res == null)
		{
			response.put("result", "failed");
			response.put("errorCode", err);
			owner.sendResult(response);
			return;
		}
		response.put("result", "busLine");
		// The raw route object is stored next to the readable fields, so a script can pass it back
		// unchanged.
		response.put("rawRouteData", res.getBusRoute());
		response.put("busName", res.getBusName());
		response.put("busCompany", res.getBusCompany());
		response.put("startTime", res.getStartTime());
		response.put("endTime", res.getEndTime());
		owner.sendResult(response);
	}

	//驾车路线检索的结果回调
	@Override
	public final void onGetDrivingRouteResult(MKDrivingRouteResult res, int err)
	{
		ScriptObject response = new ScriptObject(ScriptObject.PROTOTYPE);

		if(err != 0 || res == null)
		{
			response.put("result", "failed");
			response.put("errorCode", err);
			owner.sendResult(response);
			return;
		}

		response.put("result", "drivingRoute");

		// planList holds one inner array per plan, and each inner array holds one object per route
		// in that plan.
		JsonArray planList = new JsonArray();
		response.put("planList", planList);

		//计划数目
		for(int i = 0; i < res.getNumPlan(); ++i)
		{
			MKRoutePlan plan = res.getPlan(i);

			JsonArray planChild = new JsonArray();
			planList.set(i, planChild);

			//路线数目
			for(int j = 0; j < plan.getNumRoutes(); ++j)
			{
				//获取路线
				MKRoute route = plan.getRoute(j);

				ScriptObject tip = new ScriptObject(ScriptObject.PROTOTYPE);
				tip.put("tip", route.getTip());
				tip.put("distance", route.getDistance());	
				tip.put("routeType", route.getRouteType());
				tip.put("numSteps", route.getNumSteps());
				tip.put("time", route.getTime());
				// Keeps the MKRoute itself next to the extracted fields; the walking callback
				// stores it under the same key.
				tip.put("rowRouteData", route);

				JsonArray stepList = new JsonArray();
				tip.put("stepList", stepList);

				// stepList receives the text content of each step, in step order.
				for(int k = 0; k < route.getNumSteps(); ++k)
				{
					stepList.set(k, route.getStep(k).getContent());
				}

				planChild.set(j, tip);
			}
		}
	
		owner.sendResult(response);
	}

	//POI详情检索的结果回调
	@Override
	public final void onGetPoiDetailSearchResult(int type, int err)
	{
	}

	//POI检索的结果回调，对应MKSearch.poiSearchNearBy()和MKSearch.poiSearchInCity()
	@Override
	public final void onGetPoiResult(MKPoiResult res, int type, int err)
	{
		ScriptObject response = new ScriptObject(ScriptObject.PROTOTYPE);

		if(err != 0 || res == null)
		{
			response.put("result", "failed");
			response.put("errorCode", err);
			owner.sendResult(response);
			return;
		}

		// A positive POI count takes precedence, and a city list is reported only when no POIs
		// came back. Both cases use result "query", so a script tells them apart by the "list" or
		// "citys" key.
		if (res.getCurrentNumPois() > 0) //正常结果 
		{
			response.put("result", "query");

			//遍历所有poi
			JsonArray poiList = new JsonArray();
			response.put("list", poiList);

			ArrayList allPoi = res.getAllPoi();
			// The SDK's untyped list is stored as is, and each element is cast to MKPoiInfo below.
			response.put("rawData", allPoi);

			for(int i = 0; i < allPoi.size(); ++i)
			{
				ScriptObject poiNode = new ScriptObject(ScriptObject.PROTOTYPE);			

				MKPoiInfo poi = (MKPoiInfo)(allPoi.get(i));
			
				poiNode.put("name", poi.name);
				poiNode.put("city", poi.city);
				poiNode.put("address", poi.address);
				poiNode.put("ePoiType", poi.ePoiType);
				poiNode.put("phoneNum", poi.phoneNum);
				poiNode.put("postCode", poi.postCode);
				poiNode.put("uid", poi.uid);
			
				// A POI without a point gets no latitude or longitude keys.
				if (null != poi.pt)
				{
					poiNode.put("latitude", (double)poi.pt.getLatitudeE6() / 1e6);
					poiNode.put("longitude", (double)poi.pt.getLongitudeE6() / 1e6);
				}
				poiList.set(i, poiNode);
			}

		} 
		else if (res.getCityListNum() > 0) //返回城市列表
		{
			response.put("result", "query");
		
			JsonArray citys = new JsonArray();
			response.put("citys", citys);
		
			for(int i = 0; i < res.getCityListNum(); ++i)
			{
				citys.set(i, res.getCityListInfo(i).city);
			}
		}

		// When neither count is positive, the response is sent without any keys.
		owner.sendResult(response);
	}
	
	//分享短串检索的结果回调
	@Override
	public final void onGetShareUrlResult(MKShareUrlResult res, int type, int err)
	{
	}
	
	//建议查询结果回调
	@Override
	public final void onGetSuggestionResult(MKSuggestionResult res, int err)
	{ return; }

	//公交换乘路线检索的结果回调
	@Override
	public final void onGetTransitRouteResult(MKTransitRouteResult res, int err)
	{
		ScriptObject response = new ScriptObject(ScriptObject.PROTOTYPE);


		if (err != 0 || res == null)
		{
			response.put("result", "failed");
			response.put("errorCode", err);
			owner.sendResult(response);
			return;
		}

		response.put("result", "busRoute");

		// Unlike the driving and walking results, each entry here is a single plan object rather
		// than an array of routes.
		JsonArray planList = new JsonArray();
		response.put("planList", planList);

		//计划数目
		for(int i = 0; i < res.getNumPlan(); ++i)
		{
			ScriptObject planChild = new ScriptObject(ScriptObject.PROTOTYPE);
			planList.set(i, planChild);

			MKTransitRoutePlan plan = res.getPlan(i);

			// 获取计划原始数据
			planChild.put("rowPlanData", plan);

			//获取计划描述内容
			planChild.put("content", plan.getContent());
			planChild.put("distance", plan.getDistance());
			planChild.put("time", plan.getTime());
			planChild.put("numLines", plan.getNumLines());
		}

		owner.sendResult(response);
	}

	//步行路线检索的结果回调
	@Override
	public final void onGetWalkingRouteResult(MKWalkingRouteResult res, int err)
	{
		ScriptObject response = new ScriptObject(ScriptObject.PROTOTYPE);

		if(err != 0 || res == null)
		{
			response.put("result", "failed");
			response.put("errorCode", err);
			owner.sendResult(response);
			return;
		}

		response.put("result", "walkingRoute");

		// Builds the same nested shape as the driving callback: plans, then routes, then step
		// text.
		JsonArray planList = new JsonArray();
		response.put("planList", planList);

		//计划数目
		for(int i = 0; i < res.getNumPlan(); ++i)
		{
			MKRoutePlan plan = res.getPlan(i);

			JsonArray planChild = new JsonArray();
			planList.set(i, planChild);

			//路线数目
			for(int j = 0; j < plan.getNumRoutes(); ++j)
			{
			    //获取路线
			    MKRoute route = plan.getRoute(j);

				ScriptObject tip = new ScriptObject(ScriptObject.PROTOTYPE);
				tip.put("tip", route.getTip());
				tip.put("distance", route.getDistance());	
				tip.put("routeType", route.getRouteType());
				tip.put("numSteps", route.getNumSteps());
				tip.put("time", route.getTime());

				JsonArray stepList = new JsonArray();
				tip.put("stepList", stepList);

				for(int k = 0; k < route.getNumSteps(); ++k)
				{
					stepList.set(k, route.getStep(k).getContent());
				}
				tip.put("rowRouteData", route);

				planChild.set(j, tip);
			}
		}

		owner.sendResult(response);
	}
}
