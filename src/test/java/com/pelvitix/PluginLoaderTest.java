/*
 * Downloads the jobs plugin zip from the dev server into the app's cache and stores its path in
 * dataStore under "zip", where the loader form's script reads it. The test then launches
 * PluginLoader and clicks its "load" view. It passes when a module of the plugin is unpacked under
 * rootPath and ActivityCreator is started.
 */
package com.pelvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 9: the loader form's script has PLUGINS load a plugin zip from a file (tester mode: its script is unlicensed). */
@RunWith(RobolectricTestRunner.class)
public class PluginLoaderTest extends RemotePluginTest {

	@Override
	protected String app() {
		return "jobs";
	}

	@Test
	public void loaderScriptLoadsAPluginZipFromAFile() throws Exception {
		File zip = new File(app.getCacheDir(), "jobs.zip");
		try (InputStream in = new URL(PluginManager.moduleUrl + "GetPlugin.aspx?app=jobs").openStream()) {
			Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		PluginManager.dataStore.put("zip", zip.getPath());
		PluginLoader loader = Robolectric.buildActivity(PluginLoader.class).setup().get();
		// Drains the main looper so the loader form is built before its "load" view is looked up
		// and clicked.
		idle();
		view(loader.formBinding, "load").performClick();
		assertTrue(new File(PluginManager.rootPath + "plugin/modules/jb_data.xml").exists());
		assertEquals(ActivityCreator.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
