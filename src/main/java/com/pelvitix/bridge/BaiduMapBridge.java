/*
 * Exposes a Baidu MapView to scripts. registerMethods maps script method names to numeric keys on
 * a table shared by all instances, and dispatch carries out each key against the view and its
 * controller; keys it does not handle go to the parent element. initBaiduMap must succeed before
 * maps work: it reads the key from manifest metadata and caches success in a static flag. Marker
 * groups, the user-location overlay and route or POI results all live in the view's single overlay
 * list. The bridge tracks the location overlay and named marker groups so that later calls can
 * reuse or drop them.
 */
package com.pelvitix.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelvitix.PluginManager;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AmoLog;
import com.pelvitix.util.AmoUtils;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PoiOverlay;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.map.TransitOverlay;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.mapapi.search.MKRoute;
import com.baidu.mapapi.search.MKTransitRoutePlan;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

public final class BaiduMapBridge extends ViewElement
{
	/**
	 * Shared by every instance: registerMethods fills it once, and each constructor hands it to
	 * the parent element.
	 */
	static final ScriptObject methodTable=new ScriptObject(PROTOTYPE);
	/**
	 * Set once the manager accepts the key, so later calls to initBaiduMap return true without
	 * initializing again.
	 */
	public static boolean keyVerified = false;
	public Boolean enabled = true;
	/**
	 * Created on the first initBaiduMap call and shared by all bridges.
	 */
	public static BMapManager mapManager = null;
	/**
	 * Non-null only while this overlay is in the map's overlay list; showLocation creates it, and
	 * hideLocation and clearAnnotation reset it.
	 */
	public MyLocationOverlay locationOverlay = null;
	public MapView mapView = null;
	MapController mapController = null;
	/**
	 * Marker groups keyed by overlayName, so addAnnotation calls with the same name add to one
	 * overlay; unnamed calls are not stored here.
	 */
	Hashtable overlaysByName = new Hashtable();
	
	public BaiduMapBridge(ScriptObject owner, View baiduMapView) {
		super(methodTable, owner, baiduMapView);
		this.mapView = (MapView)baiduMapView;
		// Cached controller used by the center, zoom, rotation, animation and gesture cases.
		this.mapController = this.mapView.getController();
	}
    
	public static void registerMethods()
	{
		declareProperties(methodTable);
		
		// Each target number must match a case label in dispatch.
		methodTable.defineMethod("getCenter", new EventTarget(1001, 0));
    	methodTable.defineMethod("getLatitudeSpan", new EventTarget(1017, 0));
    	methodTable.defineMethod("getLongitudeSpan", new EventTarget(1018, 0));
    	methodTable.defineMethod("setCenter", new EventTarget(1002, 3));
    	methodTable.defineMethod("setZoom", new EventTarget(1003, 1));
    	methodTable.defineMethod("showsUserLocation", new EventTarget(1004, 1));
    	methodTable.defineMethod("addAnnotation", new EventTarget(1005, 1));
    	methodTable.defineMethod("delAnnotation", new EventTarget(1006, 1));
    	methodTable.defineMethod("clearAnnotation", new EventTarget(1007, 1));
    	methodTable.defineMethod("moveTo", new EventTarget(1009, 2));
    	methodTable.defineMethod("search", new EventTarget(1008, 1));
    	methodTable.defineMethod("setRotation", new EventTarget(1010, 1));
    	methodTable.defineMethod("setOverlooking", new EventTarget(1011, 1));
    	methodTable.defineMethod("refresh", new EventTarget(1012, 1));
    	methodTable.defineMethod("showLocation", new EventTarget(1013, 1));
    	methodTable.defineMethod("hideLocation", new EventTarget(1014, 1));
    	methodTable.defineMethod("controlUI", new EventTarget(1015, 1));
    	methodTable.defineMethod("showQueryResult", new EventTarget(1016, 1));
	}
	
	public static boolean initBaiduMap(Context context)
	{
		// A verified key returns early, so creating more maps does not run manager init again.
		if(keyVerified)
			return true;
		String BAIDU_MAP_KEY;
		try
    	{
    		// A null metaData bundle makes getString throw, which the catch below turns into a
    		// toast and a false result.
    		ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
    		BAIDU_MAP_KEY = appInfo.metaData.getString("BAIDU_MAP_KEY");
    		if(BAIDU_MAP_KEY == null)
    		{
    			AmoLog.error("aMo", "请配置在AndroidManifest.xml配置BAIDU_MAP_KEY");
                AmoUtils.showToast(context, "请配置在AndroidManifest.xml配置BAIDU_MAP_KEY", false);
    			return false;
    		}
    	}
    	catch(Exception ex)
    	{
    		AmoUtils.showToast(context, "百度地图初始化出错", false);
            AmoLog.error("aMo", "百度地图初始化出错:" + ex.getMessage());
    		return false;
    	}
		// When remote loading is enabled and the APK signature equals a fixed fingerprint, the
		// manifest key is replaced by a fixed key string.
		if(PluginManager.remoteLoadEnabled)
		{
			String sign = AmoUtils.getApkSignature(context);
			if(sign.equals("16:63:A1:41:0A:BB:27:2C:8C:F5:C9:F1:B3:F5:8E:AD"))
				BAIDU_MAP_KEY = "YOUR_BAIDU_MAP_KEY";
		}
		// The manager is kept even when init fails, so a later call reuses it instead of creating
		// another.
		if(BaiduMapBridge.mapManager == null)
			BaiduMapBridge.mapManager = new BMapManager(context);
		// The listener reports permission errors through its own callback; only init's return
		// value is stored in keyVerified.
		BaiduKeyListener kl = new BaiduKeyListener(context);
		return keyVerified = BaiduMapBridge.mapManager.init(BAIDU_MAP_KEY, kl);
	}
	@Override
	public final void dispatch(int key, JsonArray p, int offset, int c)
	{
		switch(key)
    	{    	
    		case 1001: //getCenter
    		{
    			// Coordinates are held as integer microdegrees; for example, a latitude E6 of
    			// 39500000 becomes 39.5.
    			GeoPoint ge = this.mapView.getMapCenter();
    			ScriptObject o = new ScriptObject(ScriptObject.PROTOTYPE);
    			o.put("latitude", (ge.getLatitudeE6() * 1.0d) / 1E6);
    			o.put("longitude", (ge.getLongitudeE6() * 1.0d) / 1E6);
    			p.set(offset, o);
    			break;
    		}
	    	case 1002: //setCenter
	    	{
	    		double latitude = p.getNumber(offset + 2);
				double longitude = p.getNumber(offset + 3);
	    		// Degrees are scaled to microdegrees and truncated toward zero; for example, 39.5
	    		// becomes 39500000.
	    		GeoPoint g = new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6));
	    		this.mapController.setCenter(g);
	    		break;
	    	}
    		case 1003: //setZoom
    			this.mapController.setZoom(p.getInt(offset + 2));
    			break;
	    	// These keys are accepted but do nothing.
	    	case 1004: //showsUserLocation
	    	case 1008: //search
    		    break;	    	
	    	case 1005: //addAnnotation
	    	{
	    		// The object supplies latitude, longitude and title; subTitle defaults to title,
	    		// and overlayName and image are optional.
	    		Object arg = p.getAt(offset + 2);
	    		if(!(arg instanceof ScriptObject))
	    		{
	    			AmoUtils.showToast(this.view.getContext(), "addAnnotation参数必须是对象", false);
	    			break;
	    		}
	    		ScriptObject o = (ScriptObject)arg;
	    		double latitude = o.getNumber("latitude");
	    		double longitude = o.getNumber("longitude");
	    		String title = o.getString("title");
	    		String subTitle = o.get("subTitle") == null ? title : o.getString("subTitle");
	    		String overlayName = null;
	    		if(o.get("overlayName") != null)
	    			overlayName = o.getString("overlayName");
	    		Drawable baiduDrawable = null;
	    		// An image string is parsed into a drawable; otherwise the bundled
	    		// images/map_marker.png asset is decoded, and any failure while loading it leaves
	    		// the drawable null.
	    		if(o.get("image") != null)
	    			baiduDrawable = AmoUtils.parseDrawable(o.getString("image"), false);
	    		else
	    		{
	    			try
	    			{
	    				AssetManager assetManager = this.view.getContext().getAssets();
	    				InputStream is = assetManager.open("images/map_marker.png");
	    				Bitmap image = BitmapFactory.decodeStream(is);
	    				is.close();
	    				baiduDrawable = new BitmapDrawable(image);
	    			}
	    			catch(Exception ex){}
	    		}
	    		// A null drawable stops the call with a toast before any overlay is created or
	    		// added.
	    		if(baiduDrawable == null)
	    		{
	    			AmoUtils.showToast(this.view.getContext(), "标注图像不能为空", false);
	    			break;
	    		}
	    		AnnotationOverlay itemOverlay = null;
	    		// An existing named group is reused, and the drawable given here then sets only
	    		// this item's marker, not the group's default.
	    		if(overlayName != null)
	    			itemOverlay = (AnnotationOverlay)this.overlaysByName.get(overlayName);
	    		if(itemOverlay == null)
	    		{
	    			itemOverlay = new AnnotationOverlay(this, baiduDrawable, this.mapView);
	    			// A new group is appended to the view's overlay list, so the index
	    			// delAnnotation needs for it depends on how many overlays were added earlier.
	    			this.mapView.getOverlays().add(itemOverlay);
	    			if(overlayName != null)
	    				this.overlaysByName.put(overlayName, itemOverlay);
	    		}
	    		GeoPoint point = new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6));
	    		OverlayItem item = new OverlayItem(point, title, subTitle);
	    		if(baiduDrawable != null)
	    			item.setMarker(baiduDrawable);
	    		itemOverlay.addItem(item);
	    		this.mapView.refresh();
	    		break;
	    	}
	    	case 1006: //delAnnotation	    		
	    		// This removes by position in the full overlay list, which also holds the location
	    		// and query-result overlays. A removed named overlay is forgotten too, so its name
	    		// builds a new one.
	    		this.overlaysByName.values().remove(this.mapView.getOverlays().remove(p.getInt(offset + 2)));
		    	break;	    	
	    	case 1007: //clearAnnotation
	    		// Clearing also removes the location overlay and the named overlays, so the field
	    		// and the names are reset and the next showLocation or addAnnotation creates and
	    		// re-adds them.
	    		this.mapView.getOverlays().clear();
	    		this.locationOverlay = null;
	    		this.overlaysByName.clear();
	    		break;
	    	case 1009: //moveTo
	    	{
	    		double latitude = p.getNumber(offset + 2);
				double longitude = p.getNumber(offset + 3);
	    		GeoPoint g = new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6));
	    		// Unlike setCenter, this animates the move to the new point.
	    		this.mapController.animateTo(g);
	    		break;
	    	}	    		
	    	case 1010: //setRotation
	    		this.mapController.setRotation(p.getInt(offset + 2));
	    		break;
	    	case 1011: //setOverlooking
	    		this.mapController.setOverlooking(p.getInt(offset + 2));
	    		break;
	    	case 1012: //refresh
	    		this.mapView.refresh();
	    		break;
	    	case 1013: //showLocation
	    	{
	    		// latitude, longitude, accuracy and direction are read as numbers; image is
	    		// optional.
	    		Object arg = p.getAt(offset + 2);
	    		if(!(arg instanceof ScriptObject))
	    		{
	    			AmoUtils.showToast(this.view.getContext(), "showLocation参数必须是对象", false);
	    			break;
	    		}
	    		ScriptObject o = (ScriptObject)arg;
	    		double latitude = o.getNumber("latitude");
	    		double longitude = o.getNumber("longitude");
	    		double accuracy = o.getNumber("accuracy");
	    		double direction = o.getNumber("direction");
	    		Drawable baiduDrawable = null;
	    		if(o.get("image") != null)
	    			baiduDrawable = AmoUtils.parseDrawable(o.getString("image"), false);
	    		// The overlay is created and added only once; each later call replaces its data,
	    		// and replaces its marker only when an image is given.
	    		if(this.locationOverlay == null)
	    		{
	    			this.locationOverlay = new MyLocationOverlay(this.mapView);
	    			this.mapView.getOverlays().add(this.locationOverlay);
	    		}
	    		LocationData locData = new LocationData();
	    		locData.latitude = latitude;
	    		locData.longitude = longitude;
	    		locData.accuracy = (float)accuracy;
	    		locData.direction = (float)direction;
	    		this.locationOverlay.setData(locData);	
	    		if(baiduDrawable != null)
	    			this.locationOverlay.setMarker(baiduDrawable);
	    		// The compass is switched on or off on every call, following enableCompass.
	    		boolean enableCompass = o.getBoolean("enableCompass");
	    		if(enableCompass)
	    			this.locationOverlay.enableCompass();
	    		else
	    			this.locationOverlay.disableCompass();
	    		this.mapView.refresh();
	    		break;
	    	}
	    	case 1014: //hideLocation
	    		// Does nothing when no location overlay is shown.
	    		if(this.locationOverlay != null)
	    		{
	    			this.mapView.getOverlays().remove(this.locationOverlay);
	    			this.locationOverlay = null;
	    		}
	    		break;
	    	case 1015: //controlUI	    		
	    	{
	    		Object arg = p.getAt(offset + 2);
	    		if(!(arg instanceof ScriptObject))
	    		{
	    			AmoUtils.showToast(this.view.getContext(), "controlUI参数必须是对象", false);
	    			break;
	    		}
	    		ScriptObject o = (ScriptObject)arg;
	    		// Only keys present in the object are applied; absent keys leave the current map
	    		// setting as it is.
	    		if(o.get("traffic") != null)
	    			this.mapView.setTraffic(o.getBoolean("traffic"));
	    		if(o.get("satellite") != null)
	    			this.mapView.setSatellite(o.getBoolean("satellite"));
	    		if(o.get("zoomControls") != null)
	    			this.mapView.setBuiltInZoomControls(o.getBoolean("zoomControls"));
	    		if(o.get("doubleClickEnable") != null)
	    			this.mapView.setDoubleClickZooming(o.getBoolean("doubleClickEnable"));	    		
	    		if(o.get("clickEnable") != null)
	    			this.mapController.enableClick(o.getBoolean("clickEnable"));	    		
	    		if(o.get("zoomEnable") != null)
	    			this.mapController.setZoomGesturesEnabled(o.getBoolean("zoomEnable"));
	    		if(o.get("scrollEnable") != null)
	    			this.mapController.setScrollGesturesEnabled(o.getBoolean("scrollEnable"));
	    		if(o.get("rotateEnable") != null)
	    			this.mapController.setRotationGesturesEnabled(o.getBoolean("rotateEnable"));
	    		if(o.get("overlookEnable") != null)
	    			this.mapController.setOverlookingGesturesEnabled(o.getBoolean("overlookEnable"));
	    		break;
		    }
	    	case 1016: //showQueryResult
	    	{
	    		// Route and POI overlays are built with an Activity, so a view in any other
	    		// context ignores this call.
	    		if(!(this.mapView.getContext() instanceof Activity))
	    			break;
	    		Activity context = (Activity)this.mapView.getContext();
	    		Object result = p.getAt(offset + 2);
	    		// The result is matched by type: a single route, a transit plan, or a non-empty
	    		// list whose first element is a POI; anything else is ignored.
	    		if(result instanceof MKRoute)
	    		{
	    			MKRoute route = (MKRoute)result;
	    			RouteOverlay routeOverlay = new RouteOverlay(context, this.mapView);
	    			routeOverlay.setData(route);
	    			this.mapView.getOverlays().add(routeOverlay);
	    			this.mapView.refresh();
	    			// After drawing, the map zooms to fit the overlay's span in microdegrees.
	    			this.mapController.zoomToSpan(routeOverlay.getLatSpanE6(), routeOverlay.getLonSpanE6());
	    		}
	    		else if(result instanceof MKTransitRoutePlan)
	    		{
	    			TransitOverlay routeOverlay = new TransitOverlay(context, this.mapView);
	    			routeOverlay.setData((MKTransitRoutePlan)result);
	    			this.mapView.getOverlays().add(routeOverlay);
	    			this.mapView.refresh();
	    			this.mapController.zoomToSpan(routeOverlay.getLatSpanE6(), routeOverlay.getLonSpanE6());
	    		}
	    		else if(result instanceof ArrayList && !((ArrayList)result).isEmpty() && ((ArrayList)result).get(0) instanceof MKPoiInfo)
	    		{
	    			PoiOverlay routeOverlay = new PoiOverlay(context, this.mapView);
	    			routeOverlay.setData((ArrayList)result);
	    			// POI results are drawn without zooming, and only the first element's type is
	    			// checked.
	    			this.mapView.getOverlays().add(routeOverlay);
	    			this.mapView.refresh();
	    		}
	    		break;
	    	}
	    	case 1018: //getLongitudeSpan
	    		// The span is converted from microdegrees to degrees; for example, 1500000 becomes
	    		// 1.5.
	    		p.set(offset, (mapView.getLongitudeSpan() * 1.0d) / 1E6);
	    		break;
	    	case 1017: //getLatitudeSpan
	    		p.set(offset, (mapView.getLatitudeSpan() * 1.0d) / 1E6);
	    		break;
	    	default:
	    		super.dispatch(key, p, offset, c);
	    		break;
    	}
	}
}
