/*
 * Checks a form from the default plugin end to end. Its views are built, onLoad and a click
 * handler run, and a list row is bound from its template. A second test checks that a form the
 * server lacks closes and unregisters the activity's exit receiver.
 */
package com.pelvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvitix.script.ScriptObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FormHostTest extends RemotePluginTest {

	@Test
	public void remoteFormBuildsItsViewsRunsOnLoadAndClickHandlers() throws Exception {
		ActivityCreator activity = open("host");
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
	}

	@Test
	public void formMissingFromTheServerClosesAndLetsGoOfItsExitReceiver() {
		// setup runs the full create, start and resume sequence for an activity asked to show the
		// form "nosuch".
		ActivityController<ActivityCreator> missing = Robolectric.buildActivity(ActivityCreator.class,
				new Intent(app, ActivityCreator.class).putExtra("frmName", "nosuch")).setup();
		// The receiver is read before destroy. The check then compares registrations by identity
		// against that exact instance.
		BroadcastReceiver exit = missing.get().exitReceiver;
		missing.destroy();
		assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(w -> w.broadcastReceiver == exit));
	}
}
