package com.pelvitix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 21 and 23 to 27: view wrappers, animations, views added from XML and the widgets the form builder makes. */
@RunWith(RobolectricTestRunner.class)
public class ViewJobsTest extends RemotePluginTest {

	@Override
	protected String app() {
		return "jobs";
	}

	@After
	public void forget() {
		PluginManager.pluginNames.clear();
		PluginManager.dataStore.clear();
	}

	@Test
	public void scriptSetsViewPropertiesAnimatesAndAddsViewsFromXml() {
		ActivityCreator form = open("ja_views");
		TextView caption = (TextView) view(form.formBinding, "caption");
		form.invokeEvent("change", null);
		assertEquals("changed", caption.getText().toString());
		assertEquals(120, caption.getLayoutParams().width);
		assertEquals(View.GONE, caption.getVisibility());
		assertEquals(0xFF00FF00, ((ColorDrawable) view(form.formBinding, "box").getBackground()).getColor());
		form.invokeEvent("animate", null);
		assertEquals(100, caption.getAnimation().getDuration());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("end caption", PluginManager.dataStore.getString("anim"));
		form.invokeEvent("add", null);
		ViewGroup more = (ViewGroup) view(form.formBinding, "more");
		assertEquals(1, more.getChildCount());
		assertEquals("extra!", ((TextView) more.getChildAt(0)).getText().toString());
	}
}
