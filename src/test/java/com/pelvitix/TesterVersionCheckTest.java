/*
 * These tests drive the tester activity against a dev server serving the "jobs" plugin. The check
 * helper sets the testerCheckUrl system property to a path on that server and marks mobile data as
 * connected, so the tester's onCreate runs its version check. It then waits for the check thread
 * and drains the looper before the log, dialogs or toasts are read. clearSettings puts back the
 * build's check URL, the dev server's builderVersion override and the log listener after each
 * test, because all three are process-wide.
 */
package com.pelvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;

import com.pelvitix.util.AmoLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TesterVersionCheckTest extends RemotePluginTest {

	@Override
	protected String app() {
		return "jobs";
	}

	/** The build points the tester at a dev server on port 8090; these tests at their own. */
	private final String checkUrl = System.getProperty("testerCheckUrl");

	@After
	public void clearSettings() {
		// Restores the build's check URL so later tests in the same JVM see the value they started
		// with.
		System.setProperty("testerCheckUrl", checkUrl);
		System.clearProperty("devserver.builderVersion");
		AmoLog.setListener(null);
	}

	/** Opens the tester with a network up, so onCreate runs VersionCheckThread against the dev server. */
	private tester check(String path) throws Exception {
		System.setProperty("testerCheckUrl", PluginManager.serviceUrl + path);
		// This must be set before setup, because the tester decides during onCreate whether to
		// start the check.
		shadowOf(app.getSystemService(TelephonyManager.class)).setDataState(TelephonyManager.DATA_CONNECTED);
		tester activity = Robolectric.buildActivity(tester.class).setup().get();
		// The wait is bounded, so a stalled check fails the assertions after 10 s instead of
		// hanging the test.
		activity.startThread.join(10000);
		idle();
		return activity;
	}

	@Test
	public void okAnswerIsLogged() throws Exception {
		tester activity = check("TesterCheckUpdate.aspx");
		assertTrue(activity.outputView.getText().toString().contains("测试工具版本检查OK"));
		assertEquals("2014.071016", PluginManager.builderVersion);
	}

	@Test
	public void updateAppAnswerOffersTheNewToolInTheBrowser() throws Exception {
		// The dev server reports this builder version, which is newer than the one the ok answer
		// gives, so the tester shows its upgrade dialog.
		System.setProperty("devserver.builderVersion", "2014.080100");
		tester activity = check("TesterCheckUpdate.aspx");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("测试工具已更新，请进行升级", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent browse = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		// The positive button opens tester.apk under serviceUrl in the browser, and the tester
		// keeps the server's version.
		assertEquals(PluginManager.serviceUrl + "tester.apk", browse.getDataString());
		assertEquals("2014.080100", PluginManager.builderVersion);
	}

	/** Job 7's error paths: a compile error's message reaches the log; an empty app code is an unknown one. */
	@Test
	public void onlineTestLogsTheCompileErrorAndRefusesAnEmptyCode() throws Exception {
		tester activity = check("TesterCheckUpdate.aspx");
		activity.serviceUrlInput.setText("127.0.0.1:" + port);
		// The "broken" app code names a test plugin whose main form fails to compile; the toast
		// and the log must both report the error.
		activity.appCodeInput.setText("broken");
		activity.onlineTestButton.performClick();
		activity.testThread.join(10000);
		idle();
		assertEquals("编译出错，请检查源代码！", ShadowToast.getTextOfLatestToast());
		String log = activity.outputView.getText().toString();
		assertTrue(log, log.contains("编译出错:modules/main.xml: "));
		activity.appCodeInput.setText("");
		activity.onlineTestButton.performClick();
		activity.testThread.join(10000);
		idle();
		// An empty app code gets a 404 from the server, which the tester reports as a network
		// error toast.
		assertEquals("网络访问出错:404", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedCheckLogsTheServersMessage() throws Exception {
		// This module path answers the check with a failure, and the server's message must appear
		// in the log.
		String log = check("GetModule.aspx?app=jobs&path=modules/jd_checkfail.json").outputView.getText().toString();
		assertTrue(log, log.contains("jd: tester not registered"));
	}

	/** Recreated, the tester takes its floating button and log panel with the old instance. */
	@Test
	public void recreatedTesterLeavesNoOldOverlay() {
		ActivityController<tester> controller = Robolectric.buildActivity(tester.class).setup();
		// showFloat attaches the panel held in the static floatLayout and this instance's
		// floatButton. After recreate both must be detached from any parent.
		tester.showFloat(controller.get());
		View panel = tester.floatLayout, button = controller.get().floatButton;
		controller.recreate();
		idle();
		assertNull(panel.getParent());
		assertNull(button.getParent());
	}
}
