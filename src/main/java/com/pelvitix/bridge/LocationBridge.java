/*
 * Gives scripts the phone's cell details, GPS switching, the last GPS fix, live GPS status and a
 * location tracker, all through one numeric-id dispatch. Each script call reads its arguments from
 * the stack starting at sp + 2 and leaves its result at sp. Registering for GPS (304) creates two
 * listener objects that hold this bridge as their callback, and fireEvent passes their event names
 * on to the script function kept in gpsCallback. The status query (306) needs a prior 304, and 305
 * removes both listeners again.
 */
package com.pelvitix.bridge;

import android.content.Context;
import android.location.GpsSatellite;
import android.telephony.TelephonyManager;

import com.pelvitix.ActivityCreator;
import com.pelvitix.DaemonService;
import com.pelvitix.ServiceController;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AmoUtils;
import com.pelvitix.util.CellInfo;
import com.pelvitix.util.GpsStatusListener;
import com.pelvitix.util.LocationCallbackListener;
import com.pelvitix.util.LocationInfo;
import com.pelvitix.util.LocationUtil;
import com.pelvitix.util.NeighborCell;
import com.pelvitix.util.SignalListener;

import java.util.List;

/**
 * Bridges cell, GPS and Baidu location to scripts. Script calls arrive in dispatch with the id
 * registered in methodTable.
 */
public final class LocationBridge extends ScriptObject {
	/**
	 * Each EventTarget pairs a method id with its argument count. The ids must match the cases in
	 * dispatch.
	 */
	static final ScriptObject methodTable = new ScriptObject(PROTOTYPE).defineMethod("getCellLocation",
			new EventTarget(300, 0)).defineMethod("setGpsEnable", new EventTarget(301, 1)).defineMethod("gpsIsEnabled",
			new EventTarget(302, 0)).defineMethod("getGpsLocation", new EventTarget(303, 0)).defineMethod("regGpsListener",
			new EventTarget(304, 1)).defineMethod("unregGpsListener", new EventTarget(305, 0)).defineMethod("getGpsStatus",
			new EventTarget(306, 0)).defineMethod("startBaiduLocation", new EventTarget(307, 2)).defineMethod(
			"stopBaiduLocation", new EventTarget(308, 0));
	/**
	 * Used for system services and listener setup, and its runtime type decides in fireEvent which
	 * route an event takes to the script.
	 */
	Context context;
	TelephonyManager telephonyManager;
	/**
	 * Set from outside; fireEvent uses it only when context is a DaemonService, and 307 hands its
	 * current value to each new tracker.
	 */
	public ServiceController daemon = null;
	/**
	 * True from the first successful 304 until the next 305; it keeps the listeners from being
	 * registered twice.
	 */
	boolean gpsRegistered = false;
	LocationCallbackListener locationListener = null;
	GpsStatusListener gpsStatusListener = null;
	/**
	 * Script function for GPS events; while it is null, fireEvent returns at once.
	 */
	public EventTarget gpsCallback = null;
	/**
	 * The most recent tracker; 307 stops it before it is replaced, and 308 stops it without
	 * clearing it.
	 */
	LocationTracker baiduTask = null;

	public LocationBridge(Context ctx) {
		super(methodTable);
		context = ctx;
		// "phone" is the value of Context.TELEPHONY_SERVICE.
		telephonyManager = (TelephonyManager) ctx.getSystemService("phone");
		// 18 = LISTEN_SIGNAL_STRENGTH | LISTEN_CELL_LOCATION
		telephonyManager.listen(new SignalListener(), 18);
	}

	/**
	 * Results are written to stack at index sp, and script arguments start at sp + 2.
	 */
	@Override
	public final void dispatch(int id, JsonArray stack, int sp, int argc) {
		switch (id) {
		case 300: {
			// A null result reaches the script as null.
			CellInfo cellinfo = LocationUtil.getCellInfo(context);
			if (cellinfo == null) {
				stack.set(sp, null);
				break;
			}
			ScriptObject scriptobject = new ScriptObject(PROTOTYPE);
			scriptobject.put("operatorName", cellinfo.operatorName);
			scriptobject.put("radioType", cellinfo.radioType);
			scriptobject.put("networkType", cellinfo.networkType);
			scriptobject.put("mcc", cellinfo.mcc);
			scriptobject.put("mnc", cellinfo.mnc);
			scriptobject.put("cid", cellinfo.cellId);
			scriptobject.put("lac", cellinfo.lac);
			scriptobject.put("asu", cellinfo.signalStrength);
			// The neighboringCells key is set only when there is at least one neighbor, so scripts
			// see it missing rather than as an empty array.
			if (cellinfo.neighborCells.size() > 0) {
				JsonArray neighbors = new JsonArray();
				for (int l = 0; l < cellinfo.neighborCells.size(); l++) {
					NeighborCell neighborcell = (NeighborCell) cellinfo.neighborCells.get(l);
					ScriptObject neighbor = new ScriptObject(PROTOTYPE);
					neighbor.put("cid", neighborcell.cid);
					neighbor.put("lac", neighborcell.lac);
					neighbor.put("Rssi", neighborcell.rssi);
					// Index l follows the list position, so the array is filled densely from 0 to
					// size - 1.
					neighbors.set(l, neighbor);
				}

				scriptobject.put("neighboringCells", neighbors);
			}
			stack.set(sp, scriptobject);
			break;
		}
		case 301:
			// The boolean at sp + 2 goes to toggleGps, and its return value becomes the script
			// result.
			stack.set(sp, LocationUtil.toggleGps(context, stack.getBoolean(sp + 2)));
			break;
		case 302:
			stack.set(sp, LocationUtil.isGpsEnabled(context));
			break;
		case 303: {
			LocationInfo info = LocationUtil.getLastKnownLocation(context);
			// With no fix the script gets null.
			if (info == null) {
				stack.set(sp, null);
				break;
			}
			ScriptObject location = new ScriptObject(PROTOTYPE);
			location.put("latitude", info.latitude);
			location.put("longitude", info.longitude);
			location.put("altitude", info.altitude);
			location.put("bearing", info.bearing);
			location.put("accuracy", info.accuracy);
			location.put("speed", info.speed);
			stack.set(sp, location);
			break;
		}
		case 304: {
			// Cleared before the check, so a rejected argument also drops the callback set by an
			// earlier 304.
			gpsCallback = null;
			Object callback = stack.getAt(sp + 2);
			// Null passes this check: the listeners still register, but no events are delivered
			// until a function is given.
			if (callback != null && !(callback instanceof EventTarget)) {
				AmoUtils.showToast(context, "regGpsListener\u53C2\u6570\u7C7B\u578B\u5FC5\u987B\u662Ffunction", false);
				break;
			}
			gpsCallback = (EventTarget) callback;
			// Only the first 304 creates listeners; later calls just swap gpsCallback.
			if (!gpsRegistered) {
				gpsStatusListener = new GpsStatusListener(context);
				locationListener = new LocationCallbackListener();
				gpsStatusListener.callback = this;
				locationListener.callback = this;
				// Asks the "gps" provider for updates no more often than every 3000 ms and 10 m of
				// movement.
				gpsStatusListener.locationManager.requestLocationUpdates("gps", 3000L, 10F, locationListener);
				gpsStatusListener.locationManager.addGpsStatusListener(gpsStatusListener);
				gpsRegistered = true;
			}
			break;
		}
		case 305:
			// Without an active registration this is a no-op, so repeated calls do nothing.
			if (gpsRegistered) {
				gpsRegistered = false;
				gpsStatusListener.locationManager.removeGpsStatusListener(gpsStatusListener);
				gpsStatusListener.locationManager.removeUpdates(locationListener);
				gpsCallback = null;
			}
			break;
		case 306: {
			// gpsStatusListener exists only after 304; without it a toast is shown and nothing is
			// written at sp.
			if (!gpsRegistered) {
				AmoUtils.showToast(context, "\u8BF7\u5148regGpsListener", false);
				break;
			}
			ScriptObject scriptobject = new ScriptObject(PROTOTYPE);
			scriptobject.put("gpsTime", gpsStatusListener.timeToFirstFix);
			scriptobject.put("statusCode", gpsStatusListener.status);
			JsonArray satellites = new JsonArray();
			int index = 0;
			// A null satellite list still yields satelliteList as an empty array.
			if (gpsStatusListener.satellites != null) {
				for (GpsSatellite gpssatellite : (List<GpsSatellite>) gpsStatusListener.satellites) {
					ScriptObject satellite = new ScriptObject(PROTOTYPE);
					satellite.put("elevation", gpssatellite.getElevation());
					satellite.put("azimuth", gpssatellite.getAzimuth());
					satellite.put("snr", gpssatellite.getSnr());
					satellite.put("prn", gpssatellite.getPrn());
					satellite.put("hasEphemeris", gpssatellite.hasEphemeris());
					satellite.put("usedInFix", gpssatellite.usedInFix());
					satellites.set(index, satellite);
					index++;
				}
			}
			scriptobject.put("satelliteList", satellites);
			stack.set(sp, scriptobject);
			break;
		}
		case 307: {
			// Runs on every 307, before the argument is checked.
			BaiduMapBridge.initBaiduMap(context);
			// The old tracker is stopped first, so even a call with a bad argument ends the
			// running one.
			if (baiduTask != null)
				baiduTask.locationClient.stop();
			Object obj = stack.getAt(sp + 2);
			// A non-function argument gets a toast and no new tracker, leaving baiduTask pointing
			// at the stopped one.
			if (!(obj instanceof EventTarget)) {
				AmoUtils.showToast(context,
						"baiduLocation\u7B2C\u4E00\u4E2A\u53C2\u6570\u5FC5\u987B\u4E3A\u56DE\u8C03\u51FD\u6570", false);
				break;
			}
			// The tracker receives daemon as it is now; a later change to daemon does not reach
			// it.
			baiduTask = new LocationTracker(this, context, (EventTarget) obj, daemon);
			baiduTask.locationClient.start();
			break;
		}
		case 308:
			if (baiduTask != null) {
				baiduTask.locationClient.stop();
			}
			break;
		default:
			// Ids this bridge does not handle fall back to the ScriptObject dispatch.
			super.dispatch(id, stack, sp, argc);
			break;
		}
	}

	/**
	 * Sends GPS event class cls to gpsCallback. It goes through the activity for ActivityCreator and
	 * through daemon for DaemonService; otherwise it is dropped.
	 */
	public final void fireEvent(String cls) {
		if (gpsCallback == null)
			return;
		// The activity route is tried first, so an activity context never reaches the daemon
		// branch.
		if ((context instanceof ActivityCreator)) {
			ActivityCreator activitycreator = (ActivityCreator) context;
			ScriptObject scriptobject = new ScriptObject(PROTOTYPE);
			scriptobject.put("sender", this);
			scriptobject.put("cls", cls);
			activitycreator.invokeCallback(gpsCallback, new Object[] { scriptobject });
			return;
		}
		// With a DaemonService context but a null daemon, the event is dropped as well.
		if ((context instanceof DaemonService) && daemon != null) {
			ScriptObject event = new ScriptObject(PROTOTYPE);
			event.put("sender", this);
			event.put("cls", cls);
			// The event carries sender and cls, as on the activity path, and "Gps" is passed as
			// the third argument.
			daemon.callFunction(gpsCallback, new Object[] { event }, "Gps");
		}
	}
}
