/*
 * Exercises the download queue. Tasks are added through DownloadTaskBridge or the script-side
 * tasker, and DownloadService runs them on its downloadThread. Results show up in the service's
 * tblTaskList, in saved files, and in PluginManager.dataStore through form callbacks. Tests that
 * run the service build it from the Intent that addTask started, then poll with short sleeps until
 * a status or store key changes. In finally they clear the static DownloadService.running flag and
 * join the thread for up to 5 s, so no download thread carries over into the next test. The
 * RawPeer tests accept a request and then answer it late or not at all.
 */
package com.pelvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.telephony.TelephonyManager;

import com.pelvitix.bridge.DownloadTaskBridge;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Set;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

@RunWith(RobolectricTestRunner.class)
public class DownloadQueueTest extends RemotePluginTest {

	@Override
	protected String app() {
		return "jobs";
	}

	/** How many CloseGuards stand open: an unclosed Cursor keeps its CursorWindow's open. */
	static int openCloseGuards() throws Exception {
		// Reads Robolectric's private static set by reflection. Callers compare the count before
		// and after a call rather than against zero, because other objects may already hold guards
		// open.
		Field open = ShadowCloseGuard.class.getDeclaredField("openCloseGuards");
		open.setAccessible(true);
		return ((Set<?>) open.get(null)).size();
	}

	@Test
	public void getTaskListClosesItsCursorWithAndWithoutTasks() throws Exception {
		// getTaskList has to close its Cursor both for an empty table, where it returns null, and
		// for a table with one row. In each case the guard count must return to its starting
		// value.
		DownloadTaskBridge tasker = new DownloadTaskBridge(app);
		int open = openCloseGuards();
		// The cast passes one null argument to the varargs call instead of a null argument array.
		assertNull(call(tasker, "getTaskList", (Object) null));
		assertEquals(open, openCloseGuards());
		call(tasker, "addTask", "GetPlugin.aspx?app=jobs", "jobs");
		assertEquals(1, ((JsonArray) call(tasker, "getTaskList", (Object) null)).size());
		assertEquals(open, openCloseGuards());
	}

	@Test
	public void addTaskDownloadsIntoStorageAndTheFinishBroadcastReachesTheForm() throws Exception {
		// The data state is set before open because the form's onLoad adds the task straight away.
		shadowOf(app.getSystemService(TelephonyManager.class)).setDataState(TelephonyManager.DATA_CONNECTED);
		// onLoad: frm.registerBroadcast("jdDone", done); UTILS.getDownloadTasker().addTask("GetPlugin.aspx?app=jobs", {...})
		open("jd_download");
		// addTask only starts the service through an Intent, which Robolectric records and does
		// not run. The test therefore builds the service from that Intent and calls startCommand
		// itself.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
		DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
		try {
			// At most 100 rounds of 100 ms, about 10 s. Each round runs the main looper so the
			// finish broadcast can reach the form's done callback.
			for (int i = 0; i < 100 && PluginManager.dataStore.get("jdDone") == null; i++) {
				Thread.sleep(100);
				idle();
			}
		} finally {
			// running is static, so it is cleared even on failure, or later tests would inherit
			// it. The join then waits at most 5 s.
			DownloadService.running = false;
			service.downloadThread.join(5000);
		}
		// done(e): AppData.jdDone = e; AppData.jdTasks = tasker.getTaskList({grpName: e.grpName})
		ScriptObject done = (ScriptObject) PluginManager.dataStore.get("jdDone");
		// errMsg serves as the assertion message, so a failed download reports its own error text.
		assertEquals(done.getString("errMsg"), true, done.get("success"));
		assertEquals("jdPlugin", done.getString("taskKey"));
		// respResult holds the saved file's path. Finding plugin.config inside shows a readable
		// archive was written.
		File file = new File(done.getString("respResult"));
		try (ZipFile zip = new ZipFile(file)) {
			assertNotNull(zip.getEntry("plugin.config"));
		}
		// The same URL is fetched again directly, so the file size and downedSize are compared
		// with the number of bytes the server actually sends.
		int length = new URL(PluginManager.serviceUrl + "GetPlugin.aspx?app=jobs").openStream().readAllBytes().length;
		assertEquals(length, file.length());
		ScriptObject task = (ScriptObject) ((JsonArray) PluginManager.dataStore.get("jdTasks")).getAt(0);
		assertEquals(3, task.getInt("status"));
		assertEquals(length, task.getInt("downedSize"));
		assertEquals(file.getPath(), task.getString("filePath"));
	}

	/** Runs DownloadService for the Intent the first addTask started. */
	DownloadService runService() {
		return Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
	}

	/**
	 * Reads fdiStatus for one task key from the service's own database and returns -1 when there
	 * is no row. The polling loops stop on anything other than 1, so a missing row also ends them.
	 */
	static int status(DownloadService service, String taskKey) {
		try (Cursor c = service.database.getWritableDatabase().rawQuery("select fdiStatus from tblTaskList where fdcTaskKey=?", new String[] { taskKey })) {
			return c.moveToFirst() ? c.getInt(0) : -1;
		}
	}

	@Test
	public void aTimedOutPostFailsItsTaskOnAMobileNetworkWithoutPreferredApn() throws Exception {
		// a SIM whose preferred APN has no row
		Robolectric.setupContentProvider(WelcomeTest.Carriers.class, "telephony");
		shadowOf(app.getSystemService(TelephonyManager.class)).setDataState(TelephonyManager.DATA_CONNECTED);
		RawPeer peer = new RawPeer();
		ScriptObject tasker = (ScriptObject) call(new ActivityUtils(app), "getDownloadTasker");
		// readTimeout is given as 5000.0, a double like the other numbers handed to script objects
		// here. It bounds the wait on the unanswered post.
		ScriptObject http = object("method", "post", "postData", "{}", "readTimeout", 5000.0,
				"requestProperty", object("Content-Type", "application/json"));
		call(tasker, "addTask", peer.url() + "slow", object("taskKey", "jdSlow", "taskCls", "json", "httpInfo", http));
		DownloadService service = runService();
		try {
			// the server takes the request, with the caller's content type, and never answers
			assertTrue(peer.accept().contains("Content-Type: application/json\r\n"));
			// Polls while the status is 1, for at most about 10 s, which leaves room for the 5 s
			// read timeout.
			for (int i = 0; i < 100 && status(service, "jdSlow") == 1; i++)
				Thread.sleep(100);
			// after the 5 s read timeout the task is failed (2), so it is tried again while it has repeats left
			assertEquals(2, status(service, "jdSlow"));
		} finally {
			DownloadService.running = false;
			peer.close();
			service.downloadThread.join(5000);
		}
	}

	@Test
	public void aTaskRemovedWhileDownloadingLeavesTheFileAnEarlierDownloadSaved() throws Exception {
		shadowOf(app.getSystemService(TelephonyManager.class)).setDataState(TelephonyManager.DATA_CONNECTED);
		// A file already saved under the name the server will send. The test checks that its
		// content survives.
		File dir = new File(app.getFilesDir(), "jd");
		File earlier = new File(dir, "a.txt");
		dir.mkdirs();
		Files.write(earlier.toPath(), "earlier".getBytes());
		RawPeer peer = new RawPeer();
		ScriptObject tasker = (ScriptObject) call(new ActivityUtils(app), "getDownloadTasker");
		call(tasker, "addTask", peer.url() + "a.txt", object("taskKey", "jdFile", "filePath", dir.getPath()));
		// The second task shows when the first one's handling is over: its request reaching the
		// peer means the queue has moved on.
		call(tasker, "addTask", peer.url() + "next", object("taskKey", "jdNext"));
		DownloadService service = runService();
		try {
			peer.accept();
			// the user removes the task before the answer comes
			call(tasker, "removeTask", object("taskKey", "jdFile"));
			// The answer is sent only after removal, so the body "newer" arrives for a task that
			// no longer exists.
			peer.answer("Content-Disposition: attachment; filename=a.txt\r\n", "newer");
			// the queue has moved on to the next task
			peer.accept();
			assertEquals("earlier", new String(Files.readAllBytes(earlier.toPath())));
			// Besides the earlier content surviving, no a.txt.downloading file may be left in the
			// directory.
			assertFalse(new File(dir, "a.txt.downloading").exists());
		} finally {
			DownloadService.running = false;
			peer.close();
			service.downloadThread.join(5000);
		}
	}
}
