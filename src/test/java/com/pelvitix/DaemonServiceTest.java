package com.pelvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AmoUtils;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import devserver.DevServer;

@RunWith(RobolectricTestRunner.class)
public class DaemonServiceTest {
	Application app = RuntimeEnvironment.getApplication();
	DevServer server;

	/** The tester's remote mode: service files come from the dev server, scripts compiled. */
	@Before
	public void startServer() throws Exception {
		int port = PluginManagerTest.freePort();
		server = DevServer.start(port, PluginManagerTest.freePort());
		PluginManager.initResources(app);
		PluginManager.serviceUrl = PluginManager.moduleUrl = "http://127.0.0.1:" + port + "/";
		PluginManager.appId = "demo";
		PluginManager.remoteLoadEnabled = true;
		PluginManager.loadPluginData(app);
	}

	@After
	public void stopServer() throws Exception {
		PluginManager.remoteLoadEnabled = false;
		server.stop();
	}

	/** Runs DaemonService for the next service Intent the app started. */
	void runStartedService() {
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(DaemonService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(DaemonService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void startServiceHandsTheDataToSvcHandleAndItsTimerRuns() {
		ScriptObject call = new ScriptObject(ScriptObject.PROTOTYPE);
		call.put("svcName", "ticker");
		ScriptObject data = new ScriptObject(ScriptObject.PROTOTYPE);
		data.put("n", 41.0);
		call.put("dataSource", data);
		// UTILS.startService(call, false) as a script calls it
		ActivityUtils utils = new ActivityUtils(app);
		JsonArray stack = new JsonArray();
		stack.set(0, utils);
		stack.set(1, utils.get("startService"));
		stack.set(2, call);
		stack.set(3, false);
		((EventTarget) stack.getAt(1)).execute(stack, 0, 2);
		runStartedService();
		assertEquals(41.0, PluginManager.dataStore.getNumber("svcData"), 0);
		assertNull(PluginManager.dataStore.get("svcTick"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(42.0, PluginManager.dataStore.getNumber("svcTick"), 0);
	}

	@Test
	public void pushNoticeReachesThePushNoticeScript() {
		DevServer.queueNotice("demo", "{\"title\":\"hi\"}");
		PluginManager.pushInterval = 1;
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
