package com.pelvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.pelvitix.bridge.DownloadTaskBridge;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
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
		Field open = ShadowCloseGuard.class.getDeclaredField("openCloseGuards");
		open.setAccessible(true);
		return ((Set<?>) open.get(null)).size();
	}

	@Test
	public void getTaskListClosesItsCursorWithAndWithoutTasks() throws Exception {
		DownloadTaskBridge tasker = new DownloadTaskBridge(app);
		int open = openCloseGuards();
		assertNull(call(tasker, "getTaskList", (Object) null));
		assertEquals(open, openCloseGuards());
		call(tasker, "addTask", "GetPlugin.aspx?app=jobs", "jobs");
		assertEquals(1, ((JsonArray) call(tasker, "getTaskList", (Object) null)).size());
		assertEquals(open, openCloseGuards());
	}

	@Test
	public void addTaskDownloadsIntoStorageAndTheFinishBroadcastReachesTheForm() throws Exception {
		shadowOf(app.getSystemService(TelephonyManager.class)).setDataState(TelephonyManager.DATA_CONNECTED);
		// onLoad: frm.registerBroadcast("jdDone", done); UTILS.getDownloadTasker().addTask("GetPlugin.aspx?app=jobs", {...})
		open("jd_download");
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
		DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
		try {
			for (int i = 0; i < 100 && PluginManager.dataStore.get("jdDone") == null; i++) {
				Thread.sleep(100);
				idle();
			}
		} finally {
			DownloadService.running = false;
			service.downloadThread.join(5000);
		}
		// done(e): AppData.jdDone = e; AppData.jdTasks = tasker.getTaskList({grpName: e.grpName})
		ScriptObject done = (ScriptObject) PluginManager.dataStore.get("jdDone");
		assertEquals(done.getString("errMsg"), true, done.get("success"));
		assertEquals("jdPlugin", done.getString("taskKey"));
		File file = new File(done.getString("respResult"));
		try (ZipFile zip = new ZipFile(file)) {
			assertNotNull(zip.getEntry("plugin.config"));
		}
		int length = new URL(PluginManager.serviceUrl + "GetPlugin.aspx?app=jobs").openStream().readAllBytes().length;
		assertEquals(length, file.length());
		ScriptObject task = (ScriptObject) ((JsonArray) PluginManager.dataStore.get("jdTasks")).getAt(0);
		assertEquals(3, task.getInt("status"));
		assertEquals(length, task.getInt("downedSize"));
		assertEquals(file.getPath(), task.getString("filePath"));
	}
}
