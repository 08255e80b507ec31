// Stand-in for the Baidu search SDK's MKSearch. The search server is replaced by Android's Geocoder
// (addresses and places) and by straight routes between the two given points (MKRoute). Answers
// reach the listener on the main thread through the SDK's callbacks; what can't be found gets the
// SDK's ERROR_RESULT_NOT_FOUND (100). There is no transit or bus-line data here, so those searches
// always get that error. With a single straight route the route policies have nothing to choose.
package com.baidu.mapapi.search;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class MKSearch {
	static final int ERROR_RESULT_NOT_FOUND = 100;
	private static final int MAX_RESULTS = 10;
	private final Handler main = new Handler(Looper.getMainLooper());
	private Geocoder geocoder;
	private MKSearchListener listener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.geocoder = new Geocoder(manager.getContext());
		this.listener = listener;
		return true;
	}

	public int geocode(String address, String city) {
		return lookUp(join(city, address), null, found -> listener.onGetAddrResult(
				found.isEmpty() ? null : addrInfo(found.get(0), 0, point(found.get(0))), found.isEmpty() ? ERROR_RESULT_NOT_FOUND : 0));
	}

	public int reverseGeocode(GeoPoint point) {
		return lookUp(null, point, found -> listener.onGetAddrResult(
				found.isEmpty() ? null : addrInfo(found.get(0), 1, point), found.isEmpty() ? ERROR_RESULT_NOT_FOUND : 0));
	}

	public int poiSearchInCity(String city, String key) {
		return poiSearch(join(city, key), pt -> true);
	}

	public int poiSearchNearBy(String key, GeoPoint center, int radius) {
		return poiSearch(key, pt -> {
			float[] metres = new float[1];
			Location.distanceBetween(center.getLatitudeE6() / 1e6, center.getLongitudeE6() / 1e6,
					pt.getLatitudeE6() / 1e6, pt.getLongitudeE6() / 1e6, metres);
			return metres[0] <= radius;
		});
	}

	public int poiSearchInbounds(String key, GeoPoint corner1, GeoPoint corner2) {
		return poiSearch(key, pt -> between(pt.getLatitudeE6(), corner1.getLatitudeE6(), corner2.getLatitudeE6())
				&& between(pt.getLongitudeE6(), corner1.getLongitudeE6(), corner2.getLongitudeE6()));
	}

	public int drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		return route(startCity, start, endCity, end, MKRoute.ROUTE_TYPE_DRIVING);
	}

	public int walkingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		return route(startCity, start, endCity, end, MKRoute.ROUTE_TYPE_WALKING);
	}

	public int transitSearch(String city, MKPlanNode start, MKPlanNode end) {
		return answer(() -> listener.onGetTransitRouteResult(null, ERROR_RESULT_NOT_FOUND));
	}

	public int busLineSearch(String city, String uid) {
		return answer(() -> listener.onGetBusDetailResult(null, ERROR_RESULT_NOT_FOUND));
	}

	public int setDrivingPolicy(int policy) {
		return 0;
	}

	public int setTransitPolicy(int policy) {
		return 0;
	}

	/** Posts the answer to the main thread; -1, and no answer, before init, as in the SDK. */
	private int answer(Runnable reply) {
		if (listener == null)
			return -1;
		main.post(reply);
		return 0;
	}

	/** Asks the geocoder for a place name, or for the address at point; a failure finds nothing. */
	private int lookUp(String name, GeoPoint point, Consumer<List<Address>> then) {
		if (listener == null)
			return -1;
		Geocoder.GeocodeListener reply = new Geocoder.GeocodeListener() {
			@Override
			public void onGeocode(List<Address> found) {
				answer(() -> then.accept(found));
			}

			@Override
			public void onError(String message) {
				answer(() -> then.accept(new ArrayList<Address>()));
			}
		};
		if (point == null)
			geocoder.getFromLocationName(name, MAX_RESULTS, reply);
		else
			geocoder.getFromLocation(point.getLatitudeE6() / 1e6, point.getLongitudeE6() / 1e6, 1, reply);
		return 0;
	}

	private int poiSearch(String name, Predicate<GeoPoint> inArea) {
		return lookUp(name, null, found -> {
			MKPoiResult result = new MKPoiResult();
			for (Address address : found) {
				MKPoiInfo poi = new MKPoiInfo();
				poi.pt = point(address);
				poi.name = address.getFeatureName();
				poi.city = address.getLocality();
				poi.address = address.getAddressLine(0);
				poi.phoneNum = address.getPhone();
				poi.postCode = address.getPostalCode();
				if (inArea.test(poi.pt))
					result.pois.add(poi);
			}
			boolean none = result.pois.isEmpty();
			listener.onGetPoiResult(none ? null : result, 0, none ? ERROR_RESULT_NOT_FOUND : 0);
		});
	}

	private int route(String startCity, MKPlanNode start, String endCity, MKPlanNode end, int type) {
		return locate(startCity, start, from -> locate(endCity, end, to -> {
			MKRoutePlan plan = from == null || to == null ? null
					: new MKRoutePlan(new MKRoute(from, to, type, label(start), label(end)));
			int error = plan == null ? ERROR_RESULT_NOT_FOUND : 0;
			if (type == MKRoute.ROUTE_TYPE_DRIVING)
				listener.onGetDrivingRouteResult(plan == null ? null : new MKDrivingRouteResult(plan), error);
			else
				listener.onGetWalkingRouteResult(plan == null ? null : new MKWalkingRouteResult(plan), error);
		}));
	}

	/** The node's point, or the first place its name finds in city (null when none). */
	private int locate(String city, MKPlanNode node, Consumer<GeoPoint> then) {
		if (node.pt != null)
			return answer(() -> then.accept(node.pt));
		return lookUp(join(city, node.name), null, found -> then.accept(found.isEmpty() ? null : point(found.get(0))));
	}

	private static String label(MKPlanNode node) {
		return node.name != null ? node.name : node.pt.getLatitudeE6() / 1e6 + "," + node.pt.getLongitudeE6() / 1e6;
	}

	private static String join(String city, String name) {
		return city == null ? name : city + name;
	}

	private static boolean between(int value, int a, int b) {
		return value >= Math.min(a, b) && value <= Math.max(a, b);
	}

	private static GeoPoint point(Address address) {
		return new GeoPoint((int) (address.getLatitude() * 1e6), (int) (address.getLongitude() * 1e6));
	}

	private static MKAddrInfo addrInfo(Address address, int type, GeoPoint point) {
		MKAddrInfo info = new MKAddrInfo();
		info.type = type;
		info.geoPt = point;
		info.strAddr = address.getAddressLine(0);
		info.strBusiness = address.getFeatureName();
		info.addressComponents.province = address.getAdminArea();
		info.addressComponents.city = address.getLocality();
		info.addressComponents.district = address.getSubLocality();
		info.addressComponents.street = address.getThoroughfare();
		info.addressComponents.streetNumber = address.getSubThoroughfare();
		return info;
	}
}
