package com.pelvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvitix.bridge.ViewElement;
import com.pelvitix.script.ScriptObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import devserver.DevServer;

@RunWith(RobolectricTestRunner.class)
public class FormHostTest {

	static View view(ScriptObject scope, String name) {
		return ((ViewElement) scope.get(name)).view;
	}

	@Test
	public void remoteFormBuildsItsViewsRunsOnLoadAndClickHandlers() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		int port = PluginManagerTest.freePort();
		DevServer server = DevServer.start(port, PluginManagerTest.freePort());
		try {
			// as tester.onCreate and tester.loadPlugin set it up
			PluginManager.initModules();
			PluginManager.initResources(ctx);
			PluginManager.serviceUrl = PluginManager.moduleUrl = "http://127.0.0.1:" + port + "/";
			PluginManager.appId = "demo";
			PluginManager.remoteLoadEnabled = true;
			PluginManager.loadPluginData(ctx);
			ActivityCreator activity = Robolectric.buildActivity(ActivityCreator.class,
					new Intent(ctx, ActivityCreator.class).putExtra("frmName", "host")).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			FormNavigator frm = activity.formBinding;
			assertTrue(view(frm, "box") instanceof LinearLayout);
			// onLoad: frm.caption.text = "loaded " + frm.moduleName; frm.items.setDataSource([...])
			assertEquals("loaded host", ((TextView) view(frm, "caption")).getText().toString());
			ListView items = (ListView) view(frm, "items");
			assertEquals(2, items.getAdapter().getCount());
			// bindItem fills the row template's label from the item data
			View row = items.getAdapter().getView(1, null, items);
			assertEquals("two", ((TextView) view((ScriptObject) row.getTag(), "title")).getText().toString());
			Button ok = (Button) view(frm, "ok");
			ok.performClick();
			assertEquals("clicked", ok.getText().toString());
		} finally {
			PluginManager.remoteLoadEnabled = false;
			server.stop();
		}
	}
}
