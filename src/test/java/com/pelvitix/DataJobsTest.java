/*
 * Runs the database and file events of the jb_data form and checks what they leave in the shared
 * data store, plus the view intent the file event starts. The last test calls SystemApi.makeDir
 * directly. A 300-character folder name must give false, and a nested d/e path must give true.
 */
package com.pelvitix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelvitix.bridge.SystemApi;
import com.pelvitix.script.ByteContent;
import com.pelvitix.script.JsonArray;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 32 and 33: the local SQL database and files on the device, as a form script reaches them. */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest extends RemotePluginTest {

	@Override
	protected String app() {
		return "jobs";
	}

	@Test
	public void scriptWritesAndReadsItsDatabase() {
		open("jb_data").invokeEvent("dbJob", null);
		// c.name reads the column through CursorWrapper.getField; getValue(1, "int") + getRowCount()
		assertEquals("ann", PluginManager.dataStore.getString("dbName"));
		assertEquals(8.0, PluginManager.dataStore.getNumber("dbAge"), 0);
	}

	@Test
	public void scriptWritesRenamesListsReadsOpensAndDeletesFiles() {
		open("jb_data").invokeEvent("filesJob", null);
		assertEquals("b.txt", ((JsonArray) PluginManager.dataStore.get("files")).getString(0));
		assertArrayEquals("hello".getBytes(), ((ByteContent) PluginManager.dataStore.get("fileBytes")).getBytes());
		assertEquals(5.0, PluginManager.dataStore.getNumber("fileLength"), 0);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		// The opened file must be b.txt in the jb folder under the app's files dir, the same name
		// the listing holds at index 0.
		assertEquals(new File(app.getFilesDir(), "jb/b.txt").getPath(), view.getData().getPath());
		assertTrue(PluginManager.dataStore.getBoolean("fileGone"));
	}

	@Test
	public void makeDirReportsAFolderTheFileSystemRefuses() {
		// a name longer than the file system allows
		assertEquals(false, call(new SystemApi(app), "makeDir", new File(app.getFilesDir(), "d".repeat(300)).getPath()));
		// True here, right after the false above, shows that one refused folder does not block the
		// next call.
		assertEquals(true, call(new SystemApi(app), "makeDir", new File(app.getFilesDir(), "d/e").getPath()));
	}
}
