package com.pelvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.pelvitix.script.ScriptObject;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 18 (form navigation and windows) and 20 (timers and in-app broadcasts), with job 12's service broadcasts, driven by scripts of the test plugin. */
@RunWith(RobolectricTestRunner.class)
public class NavigationJobsTest extends RemotePluginTest {

	@Override
	protected String app() {
		return "jobs";
	}

	static String text(ScriptObject scope, String name) {
		return ((TextView) view(scope, name)).getText().toString();
	}

	@Test
	public void openFormHandsDataOnAndSetResultReachesTheOpenersCallback() {
		ActivityCreator nav = open("ja_nav");
		nav.invokeEvent("openChild", null);
		ShadowActivity.IntentForResult started = shadowOf(nav).getNextStartedActivityForResult();
		ActivityCreator child = Robolectric.buildActivity(ActivityCreator.class, started.intent).setup().get();
		assertEquals("n=41", text(child.formBinding, "value"));
		// done: frm.setResult("ok", {v: n + 1}); frm.close()
		child.invokeEvent("done", null);
		assertTrue(child.isFinishing());
		shadowOf(nav).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		assertEquals("ok", PluginManager.dataStore.getString("navResult"));
		assertEquals(42, ((ScriptObject) PluginManager.dataStore.get("navData")).getInt("v"));
		// accept: frm.setResult("ok") without data
		nav.invokeEvent("openChild", null);
		started = shadowOf(nav).getNextStartedActivityForResult();
		child = Robolectric.buildActivity(ActivityCreator.class, started.intent).setup().get();
		child.invokeEvent("accept", null);
		shadowOf(nav).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		assertNull(PluginManager.dataStore.get("navData"));
	}

	@Test
	public void popToTargetClosesTheWindowsAboveAndFormsLoadInAPanelOrInPlace() {
		ActivityCreator nav = open("ja_nav");
		nav.invokeEvent("openEx", null);
		Intent intent = shadowOf(nav).getNextStartedActivity();
		assertEquals("top", intent.getStringExtra("target"));
		ActivityCreator child = Robolectric.buildActivity(ActivityCreator.class, intent).setup().get();
		child.invokeEvent("back", null);
		assertTrue(child.isFinishing());
		assertFalse(nav.isFinishing());
		// Robolectric's package manager can't answer the SDK-sandbox check of an embedded (LocalActivityManager) launch
		Object before = ReflectionHelpers.getStaticField(Flags.class, "FEATURE_FLAGS");
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		nav.invokeEvent("embed", null);
		// an app activity named with "@inner:" gets its class name as frmName
		call((ScriptObject) nav.formBinding.get("sub"), "loadSubForm", "g2", "@inner:com.pelvitix.ActivityNotify", null);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", before);
		assertEquals("com.pelvitix.ActivityNotify", nav.getLocalActivityManager().getActivity("subActivity_g2").getIntent().getStringExtra("frmName"));
		ActivityCreator embedded = (ActivityCreator) nav.getLocalActivityManager().getActivity("subActivity_g1");
		assertEquals(1, ((ViewGroup) view(nav.formBinding, "sub")).getChildCount());
		assertEquals("n=3", text(embedded.formBinding, "value"));
		ShadowLog.clear();
		nav.invokeEvent("reload", null);
		assertEquals("ja_child", nav.formName);
		assertEquals("n=7", text(nav.formBinding, "value"));
		// loadForm ends the calling script quietly: the rest doesn't run, no toast, no script error
		assertNull(PluginManager.dataStore.get("afterReload"));
		assertNull(ShadowToast.getLatestToast());
		assertTrue(ShadowLog.getLogsForTag("aMo").stream().noneMatch(item -> item.type == Log.ERROR));
		// the same from a form's top-level script
		ActivityCreator init = open("ja_init");
		assertEquals("ja_child", init.formName);
		assertEquals("n=9", text(init.formBinding, "value"));
		assertNull(PluginManager.dataStore.get("afterInit"));
		assertNull(ShadowToast.getLatestToast());
		assertTrue(ShadowLog.getLogsForTag("aMo").stream().noneMatch(item -> item.type == Log.ERROR));
	}

	@Test
	public void timersRunUnlessClearedAndBroadcastsReachTheRegisteredFunction() {
		open("ja_timer");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(PluginManager.dataStore.getBoolean("ticked"));
		assertEquals("pong", PluginManager.dataStore.getString("pinged"));
		assertNull(PluginManager.dataStore.get("dropped"));
		// a service's broadcastMsg sends its data as JSON text; the form's callback gets it as an object again
		startService("ja_ping", "v", "svc");
		idle();
		assertEquals("svc", PluginManager.dataStore.getString("pinged"));
		// and so does the service's own registerBroadcast callback
		assertEquals("got svc", PluginManager.dataStore.getString("echoed"));
	}
}
