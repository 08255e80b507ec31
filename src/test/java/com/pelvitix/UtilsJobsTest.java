/*
 * Robolectric tests that open the script form jc_utils, fire one of its events by name, and check
 * what the script did. They check the values it wrote into the static PluginManager.dataStore.
 * They also check side effects seen through shadows of the notification, clipboard, download and
 * activity services, and through the log and toasts. PluginManager's static fields outlive a test,
 * so the tests that change requestParams, httpBytesSent or testServiceUrl set or reset them
 * themselves.
 */
package com.pelvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Parcel;
import android.widget.TextView;

import com.pelvitix.script.ByteContent;
import com.pelvitix.script.ScriptObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** UTILS jobs driven by the test plugin's form jc_utils. */
@RunWith(RobolectricTestRunner.class)
public class UtilsJobsTest extends RemotePluginTest {

	@Override
	protected String app() {
		return "jobs";
	}

	@Test
	public void notificationOpensItsFormAndHides() {
		ActivityCreator form = open("jc_utils");
		// The script gets the id as the number 7.0, and the notification is then looked up under
		// the int id 7.
		form.invokeEvent("notify", new Object[] { 7.0 });
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		Notification n = shadowOf(manager).getNotification(7);
		assertEquals("Order", shadowOf(n).getContentTitle().toString());
		// a newer notification under another id leaves this one's intent in force
		form.invokeEvent("notify", new Object[] { 8.0 });
		assertFalse(shadowOf(n.contentIntent).isCanceled());
		// the click: the PendingIntent's intent, parcelled as the system hands it on, starts ActivityNotify,
		// which hands frmName/target/dataSource on to ActivityCreator
		Parcel parcel = Parcel.obtain();
		// Parcelling the saved intent and reading it back gives ActivityNotify a copy built the
		// way a delivered intent is, not the PendingIntent's own object.
		shadowOf(n.contentIntent).getSavedIntent().writeToParcel(parcel, 0);
		// The parcel must be rewound after writing, or createFromParcel would start reading past
		// the data just written.
		parcel.setDataPosition(0);
		Robolectric.buildActivity(ActivityNotify.class, Intent.CREATOR.createFromParcel(parcel)).create();
		Intent forward = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityCreator.class.getName(), forward.getComponent().getClassName());
		// setup() drives the activity through create, start and resume, and idle() then runs the
		// work it queued before the caption is read.
		ActivityCreator notified = Robolectric.buildActivity(ActivityCreator.class, forward).setup().get();
		idle();
		assertEquals("orders 5", ((TextView) view(notified.formBinding, "caption")).getText().toString());
		// Passing null means the event gets no arguments, and the script cancels the notification
		// posted under id 7.
		form.invokeEvent("unnotify", null);
		assertNull(shadowOf(manager).getNotification(7));
	}

	@Test
	public void deviceInfoClipboardAndIntents() {
		ActivityCreator form = open("jc_utils");
		form.invokeEvent("device", null);
		// The device event filled this shared store, so these lines read what the script stored
		// rather than calling the utilities again.
		ScriptObject data = PluginManager.dataStore;
		assertEquals(app.getPackageName(), data.getString("pkg"));
		assertEquals("2014.071016", data.getString("ver"));
		assertEquals("copied", data.getString("clip"));
		// an empty clipboard reads as null
		app.getSystemService(ClipboardManager.class).clearPrimaryClip();
		// "clip" was read into the store before the clipboard was cleared, so the empty case is
		// checked by calling the getter directly on a new ActivityUtils.
		assertNull(call(new ActivityUtils(app), "getClipboardText"));
		assertTrue(data.getBoolean("nav"));
		// getNextStartedActivity returns started activities in order, so the share chooser must
		// come before the VIEW intent checked next.
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		// The chooser wraps the real share intent in EXTRA_INTENT, and the text sits on that inner
		// intent.
		assertEquals("body", share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/page", view.getDataString());
	}

	@Test
	public void preferencesStartParamsAndAppData() {
		// requestParams is static and can still hold another test's values, so it is emptied
		// before this launch, whose extras carry user=ann.
		PluginManager.requestParams = null;
		Robolectric.buildActivity(ActivityCreator.class, new Intent(app, ActivityCreator.class)
				.putExtra("frmName", "jc_utils").putExtra("user", "ann")).setup().get().invokeEvent("prefs", null);
		ScriptObject data = PluginManager.dataStore;
		assertEquals("v1", data.getString("pref"));
		assertEquals("", data.getString("cleared"));
		assertEquals("ann", data.getString("user"));
		// Seeding the byte counter with 5 lets the assertion after "clear" show that the event
		// reset it to 0.
		PluginManager.httpBytesSent = 5;
		// A fresh open of the form still writes to the same store object, so data from the first
		// launch shows the cleared "pref".
		open("jc_utils").invokeEvent("clear", null);
		assertNull(data.get("pref"));
		assertNull(PluginManager.requestParams);
		assertEquals(0, PluginManager.httpBytesSent);
	}

	@Test
	public void cryptoAndEncoding() throws Exception {
		open("jc_utils").invokeEvent("crypto", null);
		ScriptObject data = PluginManager.dataStore;
		assertEquals("900150983CD24FB0D6963F7D28E17F72", data.getString("md5"));
		assertEquals("secret", new String(((ByteContent) data.get("aes")).getBytes(), "utf-8"));
		// Decrypting with a different key yields no value, and the script stores null rather than
		// failing the event.
		assertNull(data.get("aesWrongKey"));
		assertEquals("hi", new String(((ByteContent) data.get("b64")).getBytes(), "utf-8"));
		// The html entry is the encoded form and htmlBack decodes it again, so the two assertions
		// check a round trip.
		assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;&lt;/a&gt;", data.getString("html"));
		assertEquals("<a href=\"x\">&</a>", data.getString("htmlBack"));
		assertEquals("a b&\u4e2d", data.getString("url"));
		assertTrue(data.getBoolean("reg"));
		assertEquals("a#b#", data.getString("regRep"));
	}
	@Test
	public void statisticsReachTheTrackerAndGoogleAnalyticsIsRefused() {
		open("jc_utils").invokeEvent("stats", null);
		List<String> logged = new ArrayList<String>();
		// Only messages logged under the EventTracker tag are collected, in the order they were
		// logged.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventTracker"))
			logged.add(item.msg);
		// a duration <= 0 is sent as 1
		assertEquals(Arrays.asList("begin list", "event buy 1", "end list"), logged);
		assertEquals("\u5f53\u524d\u57fa\u5ea7\u7248\u672c\u4e0d\u652f\u6301GoogleAnalytics", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void systemDownloadIsQueued() {
		open("jc_utils").invokeEvent("download", null);
		DownloadManager manager = app.getSystemService(DownloadManager.class);
		// The script stores the id the download manager returned under "download", and the queued
		// request is looked up by it.
		DownloadManager.Request request = shadowOf(manager).getRequest(PluginManager.dataStore.getInt("download"));
		assertEquals("http://127.0.0.1/files/a.zip", shadowOf(request).getUri().toString());
		assertEquals("A file", shadowOf(request).getTitle().toString());
		// saveDir: Robolectric takes only the standard public folders (it leaves targetSdkVersion 22 aside)
		assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/a.zip"));
	}

	@Test
	public void serviceUrlIsOverriddenAndTestModeSeen() {
		// The override is the normal service URL plus "v2/", so it is easy to tell apart from the
		// default.
		String url = PluginManager.serviceUrl + "v2/";
		try {
			open("jc_utils").invokeEvent("svcUrl", new Object[] { url });
			assertTrue(PluginManager.dataStore.getBoolean("runTest"));
			assertEquals(url, PluginManager.dataStore.getString("svcUrl"));
			assertEquals(url, PluginManager.testServiceUrl);
			// With the override in force, relative names resolve against it, e.g. "PNS.aspx"
			// becomes the override plus "PNS.aspx".
			assertEquals(url + "PNS.aspx", PluginManager.resolveUrl("PNS.aspx"));
		} finally {
			// testServiceUrl is static, so it is set back to "" even when an assertion fails, and
			// later tests resolve against serviceUrl again.
			PluginManager.testServiceUrl = "";
		}
	}
}
