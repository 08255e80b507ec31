/*
 * Tests the daemon and push notice services. startService hands 41 to the ticker script, which
 * stores it at once. svcTick stays null until the main looper runs 100 ms, after which it holds
 * 42. The push test queues a notice on the dev server, runs one timer task by hand, then runs the
 * service that task started.
 */
package com.pelvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.telephony.TelephonyManager;

import com.pelvitix.util.AmoUtils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import devserver.DevServer;


@RunWith(RobolectricTestRunner.class)
public class DaemonServiceTest extends RemotePluginTest {

	@Test
	public void startServiceHandsTheDataToSvcHandleAndItsTimerRuns() {
		startService("ticker", "n", 41.0);
		assertEquals(41.0, PluginManager.dataStore.getNumber("svcData"), 0);
		assertNull(PluginManager.dataStore.get("svcTick"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(42.0, PluginManager.dataStore.getNumber("svcTick"), 0);
	}

	@Test
	public void pushNoticeReachesThePushNoticeScript() {
		DevServer.queueNotice("demo", "{\"title\":\"hi\"}");
		PluginManager.pushInterval = 1;
		// Begin and end times are set equal, and the data state is set to connected, before the
		// task runs. The assertion needs the notice fetched in this single run.
		AmoUtils.putPreference(app, "PushNotice.BeginTm", "00:00");
		AmoUtils.putPreference(app, "PushNotice.EndTm", "00:00");
		shadowOf(app.getSystemService(TelephonyManager.class)).setDataState(TelephonyManager.DATA_CONNECTED);
		PushNoticeService push = Robolectric.buildService(PushNoticeService.class).create().get();
		new PushNoticeTimerTask(push).run();
		shadowOf(Looper.getMainLooper()).idle();
		runStartedService();
		assertEquals("hi", PluginManager.dataStore.getString("notice"));
	}
}
