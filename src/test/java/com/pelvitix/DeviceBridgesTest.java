/*
 * Drives the jc_device form's network, sensor and VPN events and reads their results back from the
 * shared data store. The network test seeds the HTTP byte counters and the mobile data state,
 * resetting the static counters in a finally block. The sensor test sends events through the
 * shadow sensor manager, both to the form's listener and to a light module taken straight from
 * ActivityUtils. The VPN test copies a native library into place before logging in and out.
 */
package com.pelvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.pelvitix.bridge.VpnModule;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.NetworkUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** The network, sensor and VPN bridges UTILS hands out, driven by the test plugin's form jc_device. */
@RunWith(RobolectricTestRunner.class)
public class DeviceBridgesTest extends RemotePluginTest {

	@Override
	protected String app() {
		return "jobs";
	}

	@Test
	public void networkBridgeReadsAndSetsWifiAndCountsTraffic() {
		PluginManager.httpBytesReceived = 300;
		PluginManager.httpBytesSent = 20;
		TelephonyManager phone = app.getSystemService(TelephonyManager.class);
		// Maps subscription id -1 to this same manager, so a lookup by that id is answered by this
		// shadow and its data-enabled flag.
		shadowOf(phone).setTelephonyManagerForSubscriptionId(-1, phone);
		shadowOf(phone).setDataEnabled(true);
		try {
			open("jc_device").invokeEvent("network", null);
		} finally {
			PluginManager.httpBytesSent = PluginManager.httpBytesReceived = 0;
		}
		ScriptObject data = PluginManager.dataStore;
		// The script must have switched wifi off: the stored state is WIFI_STATE_DISABLED and the
		// manager reports wifi disabled.
		assertEquals(WifiManager.WIFI_STATE_DISABLED, data.getInt("wifi"));
		assertFalse(app.getSystemService(WifiManager.class).isWifiEnabled());
		assertTrue(data.getBoolean("mobile"));
		ScriptObject traffic = (ScriptObject) data.get("traffic");
		assertEquals(300, traffic.getInt("httpClientRecvBytes"));
		assertEquals(20, traffic.getInt("httpClientSendBytes"));
		assertEquals(0, ((JsonArray) data.get("apns")).size());
		// this platform has no reflective mobile data switch: the toggle reports its failure
		assertEquals(Boolean.FALSE, NetworkUtils.setMobileDataEnabled(app, true));
	}

	@Test
	public void sensorEventReachesTheScriptCallback() {
		SensorManager manager = app.getSystemService(SensorManager.class);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(manager).addSensor(accelerometer);
		open("jc_device").invokeEvent("sensor", null);
		assertTrue(PluginManager.dataStore.getBoolean("sensorStarted"));
		// An x value of 9.5 must come back as accelerometer:9.5, showing the script's callback got
		// the event's sensor type and first value.
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 9.5f, 0, 0 }).build());
		assertEquals("accelerometer:9.5", PluginManager.dataStore.getString("sensor"));
		// a light sensor's events carry one value
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		shadowOf(manager).addSensor(light);
		ScriptObject module = (ScriptObject) call(new ActivityUtils(app), "getSensor", "light");
		assertEquals(true, call(module, "start", (Object) null));
		// Sends the one-value event for the light sensor; the module's values() must then hold 120
		// at index 0.
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] { 120 }).build(), light);
		assertEquals(120, ((JsonArray) call(module, "values")).getNumber(0), 0);
	}

	@Test
	public void vpnLogsInAndOutThroughTheNativeLibrary() throws Exception {
		// installed as the package installer would: <filesDir>/../lib (java.library.path holds target/native)
		File lib = new File(app.getFilesDir(), "../lib/libauth_forward.so");
		lib.getParentFile().mkdirs();
		// REPLACE_EXISTING lets the copy succeed when an earlier run left the file in place.
		Files.copy(new File("target/native/libauth_forward.so").toPath(), lib.toPath(), StandardCopyOption.REPLACE_EXISTING);
		ActivityCreator form = open("jc_device");
		try {
			form.invokeEvent("vpnLogin", null);
			idle();
			ScriptObject data = PluginManager.dataStore;
			assertTrue(data.getBoolean("vpnLogin"));
			// the "authenticated" garsadexVpnEvent, while the SDK reports status 5 (logged in)
			assertEquals(2, data.getInt("vpnEvent"));
			assertEquals(5, data.getInt("vpnStatus"));
			form.invokeEvent("vpnLogout", null);
			idle();
			assertTrue(data.getBoolean("vpnLogout"));
			assertEquals(3, data.getInt("vpnEvent"));
			assertEquals(0, data.getInt("vpnStatus"));
		} finally {
			// the module is a singleton holding this test's context
			Field instance = VpnModule.class.getDeclaredField("instance");
			instance.setAccessible(true);
			// Nulling the static field makes the next test build a fresh module with its own
			// context.
			instance.set(null, null);
		}
	}
}
