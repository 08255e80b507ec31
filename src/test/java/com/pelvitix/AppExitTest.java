/*
 * Checks the script's AppExit call, made from the quit button of the upper of two stacked jd_exit
 * forms. Afterwards both forms must be finishing and three services must be stopped, with none
 * started again. A value put in the shared data store must be gone, and the plugin must be marked
 * not ready.
 */
package com.pelvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppExitTest extends RemotePluginTest {

	@Override
	protected String app() {
		return "jobs";
	}

	@Test
	public void appExitClosesEveryFormStopsTheServicesAndClearsAppData() {
		ActivityCreator below = open("jd_exit");
		ActivityCreator top = open("jd_exit");
		PluginManager.dataStore.put("jdKept", "x");
		// quit(): AppExit();
		view(top.formBinding, "quit").performClick();
		idle();
		assertTrue(top.isFinishing());
		assertTrue(below.isFinishing());
		Set<String> stopped = new HashSet<String>();
		// Drains the recorded stop requests into a set, so the assertion ignores their order and a
		// service stopped twice counts once.
		for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null;)
			stopped.add(i.getComponent().getClassName());
		assertEquals(Set.of(DownloadService.class.getName(), DaemonService.class.getName(), PushNoticeService.class.getName()), stopped);
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(PluginManager.dataStore.get("jdKept"));
		assertFalse(PluginManager.pluginReady);
	}
}
