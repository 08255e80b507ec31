/*
 * Independent checks of PluginManager and its helpers: installing the dev server's demo plugin
 * from a stream and loading forms and images in remote and installed mode, reading the bundled
 * config, the stored form of AMO01 files, and an AES round trip.
 */
package com.pelvitix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.pelvitix.util.AesCipher;
import com.pelvitix.util.AmoUtils;
import com.pelvitix.util.Base64Util;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import devserver.DevServer;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {

	@Test
	public void testerInstallsTheServedPluginThenFormsAndImagesLoad() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		int port = RemotePluginTest.freePort();
		// One free port serves HTTP; the dev server takes a second free port as well.
		DevServer server = DevServer.start(port, RemotePluginTest.freePort());
		try {
			String base = "http://127.0.0.1:" + port + "/";
			PluginManager.initResources(ctx);
			// tester.loadPlugin with the stream PluginFetchThread opened
			PluginManager.resetPluginState(ctx);
			assertTrue(PluginManager.unzipPlugin(new URL(base + "GetPlugin.aspx?app=demo").openStream()));
			assertTrue(PluginManager.loadPluginConfig(ctx, false));
			// The tick value the served demo config carries, which shows the unzipped config was
			// parsed.
			assertEquals(1404979200000L, PluginManager.buildingTicks);
			PluginManager.moduleUrl = base;
			PluginManager.appId = "demo";
			PluginManager.remoteLoadEnabled = true;
			// With moduleUrl, appId and remoteLoadEnabled set first, loading the plugin data goes
			// to the dev server in remote mode.
			PluginManager.loadPluginData(ctx);
			assertTrue(PluginManager.pluginReady);
			assertEquals("form", PluginManager.loadPluginXml("modules/main.xml").getTagName());
			// A module the server lacks yields null rather than an exception.
			assertNull(PluginManager.loadPluginXml("modules/none.xml"));
			server.stop();
			server = null;
			// Once the server is stopped, an existing module also yields null, so remote mode does
			// not fall back to the unzipped copy.
			assertNull(PluginManager.loadPluginXml("modules/main.xml"));
			// a later start (welcome, a service): the installed plugin is loaded, nothing fetched
			PluginManager.remoteLoadEnabled = false;
			PluginManager.pluginReady = false;
			// With remote loading off, the default plugin is loaded from what unzipPlugin
			// installed, with no server running.
			assertTrue(PluginManager.loadDefaultPlugin(ctx));
			assertEquals("demo", PluginManager.loadPluginXml("modules/main.xml").getAttribute("title"));
			assertEquals(16, ((BitmapDrawable) PluginManager.loadImage("logo.png")).getBitmap().getWidth());
			PluginManager.resetPluginState(ctx);
			// After a reset the installed plugin is gone and module lookups return null.
			assertNull(PluginManager.loadPluginXml("modules/main.xml"));
		} finally {
			// remoteLoadEnabled is static, so it is cleared here in case an assertion fails and
			// would otherwise leave later tests in remote mode.
			PluginManager.remoteLoadEnabled = false;
			if (server != null)
				server.stop();
		}
	}

	@Test
	public void welcomeReadsTheBundledConfig() {
		// Passing true reads the bundled plugin.config; resolveUrl then prefixes a relative path
		// with the serviceUrl taken from it.
		assertTrue(PluginManager.loadPluginConfig(RuntimeEnvironment.getApplication(), true));
		assertEquals("http://127.0.0.1:8090/", PluginManager.serviceUrl);
		assertEquals("http://127.0.0.1:8090/GetPlugin.aspx?app=demo", PluginManager.resolveUrl("GetPlugin.aspx?app=demo"));
	}

	@Test
	public void amo01FileIsStoredXoredAndReadBackPlain() throws Exception {
		PluginManager.initResources(RuntimeEnvironment.getApplication());
		String path = PluginManager.rootPath + "plugin/appdata/AMO01note.txt";
		byte[] text = "a note of more than sixteen bytes".getBytes("utf-8");
		assertTrue(AmoUtils.writeBytesToFile(text, path));
		byte[] stored = PluginManager.readFileBytes(path);
		assertFalse(new String(stored, "utf-8").startsWith("a note"));
		// The raw bytes differ at the start but byte 20 equals the plain byte, so only a leading
		// part is transformed; the text runs past sixteen bytes so that both parts are checked.
		assertEquals(text[20], stored[20]);
		assertArrayEquals(text, AmoUtils.readPluginFile(path));
	}

	@Test
	public void aesRoundTripWithThePackageKey() throws Exception {
		String key = AmoUtils.md5String("com.aMoClient2.aMoCore");
		String sealed = Base64Util.encodeToString(AesCipher.encrypt(key, "vpn password"), 0);
		assertEquals("vpn password", new String(AesCipher.decrypt(key, Base64Util.decode(sealed)), "utf-8"));
		try {
			AesCipher.decrypt(AmoUtils.md5String("other"), Base64Util.decode(sealed));
			// fail() throws an AssertionError, which is an Error and not an Exception, so the
			// empty catch below does not swallow it; only a throwing decrypt passes.
			fail();
		} catch (Exception e) {
		}
	}
}
