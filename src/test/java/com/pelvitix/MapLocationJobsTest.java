/*
 * Runs the jb_map form's map, search and location functions and checks the mapbar and Baidu map
 * views and the values the script stores. Two shadows let the form run under Robolectric. One
 * answers the SDK-sandbox check made when the map element's embedded activity is launched. The
 * other accepts GpsStatus listeners that newer SDK levels would refuse. Each test clears the
 * static PluginManager.dataStore first, then sets up the phone and location state, invokes a
 * script event, and reads results back from the store or the views. Delayed work is run by idling
 * the main looper for a span of simulated time.
 */
package com.pelvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.MotionEvent;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.RouteOverlay;
import com.pelvitix.script.ScriptObject;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Jobs 28 and 29: maps (mapbar, Baidu), map search, and location (cell, GPS, Baidu). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { MapLocationJobsTest.ShadowSandboxAuthority.class, MapLocationJobsTest.ShadowGpsStatusLocationManager.class })
public class MapLocationJobsTest extends RemotePluginTest {

	/** LocalActivityManager (the <map> element's activity) asks this SDK-sandbox check, which Robolectric's package manager can't answer. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class ShadowSandboxAuthority {
		/**
		 * Answering false makes every intent pass as an ordinary activity launch.
		 */
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	/** Android lets an app that targets SDK 22 add a GpsStatus.Listener; Robolectric refuses it above SDK 30. */
	@Implements(LocationManager.class)
	public static class ShadowGpsStatusLocationManager extends ShadowLocationManager {
		/**
		 * Reports the listener as added without storing it, so no GPS status callbacks are ever
		 * delivered to it.
		 */
		@Implementation
		@Override
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			return true;
		}
	}

	@Override
	protected String app() {
		return "jobs";
	}

	// The store is static and shared, so it is cleared first, or keys left by another test could
	// satisfy these checks.
	@Before
	public void noOldResults() {
		PluginManager.dataStore.clear();
	}

	// Sends a down and an up at the same point 10 ms apart, using the current uptime as the
	// gesture's start.
	static void tap(android.view.View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void scriptCentresMapsAndAddsAndDeletesMarkers() {
		ActivityCreator activity = open("jb_map");
		activity.invokeEvent("mapJob", null);
		com.mapbar.android.maps.MapView mapbar = (com.mapbar.android.maps.MapView) view(activity.formBinding, "mb");
		assertEquals(1, mapbar.e().size());
		// the marker stands on the centre the script set: a tap just above it shows its title
		tap(mapbar, mapbar.getWidth() / 2f, mapbar.getHeight() / 2f - 1);
		assertEquals("here", ShadowToast.getTextOfLatestToast());
		MapView baidu = (MapView) view(activity.formBinding, "bm");
		// getLongitudeE6 is degrees times 10^6, so 116250000 is the 116.25 the script also stores
		// under "mapCenter".
		assertEquals(116250000, baidu.getMapCenter().getLongitudeE6());
		assertEquals(116.25, PluginManager.dataStore.getNumber("mapCenter"), 0);
		// two markers added, delAnnotation(0) took the first away
		assertEquals(1, baidu.getOverlays().size());
		// onMapTouch gets a tap away from the marker
		tap(baidu, 5, 5);
		// One second of simulated time lets delayed touch handling run before "mapTouch" is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("click", PluginManager.dataStore.getString("mapTouch"));
	}

	@Test
	public void aNamedMarkerOverlayComesBackAfterClearAndDelete() {
		ActivityCreator activity = open("jb_map");
		// bm is the script-side map object and baidu the view it drives. Both come from the same
		// form binding.
		ScriptObject bm = (ScriptObject) activity.formBinding.get("bm");
		MapView baidu = (MapView) view(activity.formBinding, "bm");
		ScriptObject marker = object("latitude", 39.5, "longitude", 116.25, "title", "a", "overlayName", "shops");
		call(bm, "addAnnotation", marker);
		// Both after clearAnnotation and after delAnnotation, adding the same named marker must
		// leave exactly one overlay, neither zero nor two.
		call(bm, "clearAnnotation", 0.0);
		call(bm, "addAnnotation", marker);
		assertEquals(1, baidu.getOverlays().size());
		call(bm, "delAnnotation", 0.0);
		call(bm, "addAnnotation", marker);
		assertEquals(1, baidu.getOverlays().size());
	}

	@Test
	public void routeSearchResultIsDrawnOnTheBaiduMap() {
		ActivityCreator activity = open("jb_map");
		activity.invokeEvent("searchJob", null);
		idle();
		assertEquals("drivingRoute", PluginManager.dataStore.getString("searchResult"));
		MapView baidu = (MapView) view(activity.formBinding, "bm");
		assertTrue(baidu.getOverlays().get(0) instanceof RouteOverlay);
	}

	@Test
	public void scriptReadsTheCellAndGetsGpsAndBaiduLocations() {
		TelephonyManager phone = app.getSystemService(TelephonyManager.class);
		// The operator string "46000" comes back split into mcc "460" and mnc "00".
		shadowOf(phone).setNetworkOperator("46000");
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(4100, 12345);
		shadowOf(phone).setCellLocation(cell);
		LocationManager locations = app.getSystemService(LocationManager.class);
		// GPS is enabled with a last known fix stamped with the current time, which the script
		// reads into "gpsFix".
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.5);
		fix.setLongitude(116.25);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		open("jb_map").invokeEvent("locJob", null);
		ScriptObject cellInfo = (ScriptObject) PluginManager.dataStore.get("cell");
		assertEquals("460", cellInfo.getString("mcc"));
		assertEquals("00", cellInfo.getString("mnc"));
		assertEquals(12345, cellInfo.getInt("cid"));
		assertEquals(4100, cellInfo.getInt("lac"));
		ScriptObject gpsFix = (ScriptObject) PluginManager.dataStore.get("gpsFix");
		assertEquals(39.5, gpsFix.getNumber("latitude"), 0);
		assertEquals(116.25, gpsFix.getNumber("longitude"), 0);
		// the Baidu client reports the last known fix once started; the callback stops it, so no report follows
		idle();
		assertEquals("39.5,116.25", PluginManager.dataStore.getString("baidu"));
		PluginManager.dataStore.put("baidu", null);
		// Six seconds of simulated time pass with "baidu" reset to null. If it is still null
		// afterwards, no second report came.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertNull(PluginManager.dataStore.get("baidu"));
		// simulateLocation delivers a fresh fix to the registered listeners, and the script
		// records "locationChanged".
		shadowOf(locations).simulateLocation(fix);
		idle();
		assertEquals("locationChanged", PluginManager.dataStore.getString("gps"));
	}
}
