/*
 * Robolectric tests of welcome's start-up under different bundled settings. Each test writes a
 * plugin.config XML naming a dev server on a free port, zips it as assets/plugin.config, and
 * launches Configured, whose asset manager also reads that zip. From there the test checks which
 * form ends up in front, the dialogs and toasts shown, and the system effects. Carriers is an
 * in-memory content provider registered as "telephony", so the APN tests can read and change the
 * device's APN rows. The @Before and @After hooks reset the static state these flows touch: the
 * VPN module and session, DevServer.plugins and PluginManager.dataStore.
 */
package com.pelvitix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.garsadex.vpn.auth.GarsadexNbAuth;
import com.pelvitix.bridge.VpnModule;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AesCipher;
import com.pelvitix.util.AmoUtils;
import com.pelvitix.util.Base64Util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import devserver.DevServer;

/** welcome's start-up flow with other bundled settings: update check (jobs 2-4), VPN login (5), private APN (6). */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
	/** welcome as shipped, but its bundled plugin.config is the one in the zip {@link #config} (assets/plugin.config). */
	public static class Configured extends welcome {
		/**
		 * The framework constructs the activity itself, so start() hands over the zip path through
		 * this static before launching.
		 */
		static File config;
		/**
		 * Records the launched instance so start() can return it to the test.
		 */
		static welcome started;
		AssetManager assets;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Assigned before super.onCreate runs welcome's start-up, so the reference is in place
			// whatever that start-up goes on to do.
			started = this;
			super.onCreate(savedInstanceState);
		}

		@Override
		public AssetManager getAssets() {
			// Built once and kept in the field, so every call returns the same manager, reading
			// the app's own package and the config zip.
			if (assets == null) {
				assets = new AssetManager();
				assets.addAssetPath(RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir);
				assets.addAssetPath(config.getPath());
			}
			return assets;
		}
	}

	/** The telephony provider's APN table (carriers, and preferapn: the preferred row), as the device has it. */
	public static class Carriers extends ContentProvider {
		/**
		 * SQLiteDatabase.create(null) gives an in-memory database that lives only as long as this
		 * provider.
		 */
		SQLiteDatabase db;
		/**
		 * The _id of the row preferapn points at, which is 0 until an update or the test sets it.
		 */
		long preferred;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("create table carriers(_id integer primary key, name, apn, type, numeric, mcc, mnc, proxy, port, mmsproxy, mmsport, mmsc, server, user, password, authtype, current)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The last path segment picks the rows. "preferapn" means the preferred row,
			// "carriers" means the whole table, and anything else is taken as a row id. For
			// example, a URI ending in /carriers/3 queried with selection "apn='x'" becomes "_id=3
			// and apn='x'".
			String row = uri.getLastPathSegment().equals("preferapn") ? "" + preferred : uri.getLastPathSegment();
			if (!row.equals("carriers"))
				selection = "_id=" + row + (selection == null ? "" : " and " + selection);
			return db.query("carriers", projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The returned URI carries the new row's id, which the caller can read back with
			// ContentUris.
			return ContentUris.withAppendedId(uri, db.insert("carriers", null, values));
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Updates to preferapn only move the preferred pointer to the given apn_id, and they
			// report one row changed; other URIs update the table rows matched by the selection.
			if (!uri.getLastPathSegment().equals("preferapn"))
				return db.update("carriers", values, selection, args);
			preferred = values.getAsLong("apn_id");
			return 1;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return db.delete("carriers", selection, args);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	final StartTest device = new StartTest();
	int port;

	@Before
	public void device() throws Exception {
		device.device();
		// The port is chosen before start() so the config's serviceUrl and the server agree on it.
		port = RemotePluginTest.freePort();
		// The VPN module and session are cleared before and after each test, so a login from
		// another test never carries over.
		vpnQuit();
	}

	@After
	public void stop() throws Exception {
		device.stop();
		// DevServer.plugins and the data store are static, so they are put back for the tests that
		// run next.
		DevServer.plugins = new File("stubs/devserver/plugins");
		PluginManager.dataStore = new ScriptObject(ScriptObject.PROTOTYPE);
		vpnQuit();
	}

	/** The VPN SDK as after a restart: no module, no session. */
	static void vpnQuit() {
		// The module's singleton is cleared through reflection by nulling its static instance
		// field.
		ReflectionHelpers.setStaticField(VpnModule.class, "instance", null);
		GarsadexNbAuth.getInstance().quit();
	}

	/** The dev server on the port of the test's serviceUrl, serving the plugin folders under root. */
	void serve(String root) throws Exception {
		DevServer.plugins = new File(root);
		device.server = DevServer.start(port, RemotePluginTest.freePort());
	}

	/** Starts welcome whose bundled plugin.config has the bundled build stamp, the test's server and these settings (key, value, ...). */
	welcome start(String... settings) throws Exception {
		// The bundled build stamp is fixed here, so pluginUpdate can see it replaced by the served
		// one.
		StringBuilder xml = new StringBuilder("<config><serviceUrl>http://127.0.0.1:" + port
				+ "/</serviceUrl><buildingTicks>1404979200000</buildingTicks><packagedPlugin>true</packagedPlugin>");
		// Settings come as name and value pairs, e.g. start("autoUpdate", "true") appends
		// <autoUpdate>true</autoUpdate>; an odd count would index past the array.
		for (int i = 0; i < settings.length; i += 2)
			xml.append("<" + settings[i] + ">" + settings[i + 1] + "</" + settings[i] + ">");
		Configured.config = new File(device.app.getCacheDir(), "config.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(Configured.config))) {
			zip.putNextEntry(new ZipEntry("assets/plugin.config"));
			zip.write((xml + "</config>").getBytes("utf-8"));
		}
		device.start(Configured.class);
		return Configured.started;
	}

	String form() {
		// Gives null whenever the front activity is not a form, such as when welcome stopped at a
		// dialog.
		return device.front.get() instanceof ActivityCreator ? ((ActivityCreator) device.front.get()).formName : null;
	}

	@Test
	public void updateCheckRefused() throws Exception {
		// a server that knows no plugin of this app answers 404: the start stops at the error dialog
		serve(device.app.getCacheDir().getPath());
		welcome shell = start("autoUpdate", "true");
		assertNull(form());
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(device.show("welcome").contains("dialog: 网络访问出错:404"));
		// Choosing the negative button, then running the queued work, makes welcome finish.
		error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		RemotePluginTest.idle();
		assertTrue(shell.isFinishing());
	}

	@Test
	public void pluginUpdate() throws Exception {
		serve("src/test/resources/update");
		start("autoUpdate", "true");
		assertEquals("main", form());
		assertTrue(device.show("welcome").contains("updated plugin"));
		// The served plugin carries a newer build stamp than the bundled 1404979200000, and it
		// becomes the current one.
		assertEquals(1406000000000L, PluginManager.buildingTicks);
	}

	@Test
	public void forcedAppUpgrade() throws Exception {
		File apk = new File(device.app.getCacheDir(), "new.apk");
		Files.write(apk.toPath(), "the new app".getBytes());
		// These system properties configure the dev server for this test only and are cleared in
		// the finally block.
		System.setProperty("devserver.appVersion", "2099.010100");
		System.setProperty("devserver.mustUpdateApp", "1");
		System.setProperty("devserver.apk", apk.getPath());
		int[] exit = { -1 };
		// Every permission check passes, and only System.exit is caught: its status is recorded
		// and a SecurityException stops the exit, so the test JVM keeps running.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exit[0] = status;
				throw new SecurityException("exit");
			}
		});
		try {
			serve("stubs/devserver/plugins");
			welcome shell = start("autoUpdate", "true");
			Intent install = shadowOf(device.app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			// The downloaded package must land on external storage byte for byte, and the VIEW
			// intent must point at that file.
			File saved = new File(Environment.getExternalStorageDirectory(), "aMo/app.apk");
			assertEquals(Uri.fromFile(saved), install.getData());
			assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(saved.toPath()));
			assertTrue(shell.isFinishing());
			assertEquals(0, exit[0]);
		} finally {
			System.setSecurityManager(null);
			System.clearProperty("devserver.appVersion");
			System.clearProperty("devserver.mustUpdateApp");
			System.clearProperty("devserver.apk");
		}
	}

	@Test
	public void vpnLogin() throws Exception {
		// Setting a VPN address and port makes welcome ask for a VPN login before going on.
		welcome shell = start("vpnIp", "127.0.0.1", "vpnPort", "4433");
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(login.isShowing());
		shell.accountInput.setText("vpnuser");
		// no password: a toast, and the login dialog shows again
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the work the click queued finish before its outcome is checked.
		device.settle();
		assertEquals("VPN帐户/密码不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(login.isShowing());
		shell.passwordInput.setText("vpn pass");
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		device.settle();
		assertEquals("main", form());
		// VpnModule reports status 5 once the login has gone through.
		assertEquals(5, VpnModule.getStatus());
		assertEquals("vpnuser", AmoUtils.getPreference(device.app, "garsadexVpn_userName"));
		// The saved password is Base64 text of AES output keyed by the MD5 of the package name, so
		// decoding and decrypting it must give back what was typed.
		byte[] saved = AesCipher.decrypt(AmoUtils.md5String(device.app.getPackageName()),
				Base64Util.decode(AmoUtils.getPreference(device.app, "garsadexVpn_userPwd")));
		assertEquals("vpn pass", new String(saved, "utf-8"));
	}

	/** A SIM card whose preferred APN is cmnet, mobile data on (as the device brings it up on the switched APN). */
	Carriers simCard() {
		Carriers carriers = Robolectric.setupContentProvider(Carriers.class, "telephony");
		ContentValues cmnet = new ContentValues();
		cmnet.put("apn", "cmnet");
		cmnet.put("current", 1);
		// The cmnet row is inserted straight into the table and made preferred, as if the device
		// had chosen it.
		carriers.preferred = carriers.db.insert("carriers", null, cmnet);
		TelephonyManager phone = device.app.getSystemService(TelephonyManager.class);
		// The subscriber id's first three digits (460) and next two (00) are what the new APN row
		// must carry as mcc and mnc.
		shadowOf(phone).setSubscriberId("460001234567890");
		shadowOf(phone).setDataState(TelephonyManager.DATA_CONNECTED);
		return carriers;
	}

	@Test
	public void privateApn() throws Exception {
		Carriers carriers = simCard();
		// Unlike apnAddressOutsidePrefix, this prefix matches an interface address, so the start
		// goes on to the main form.
		start("apnName", "corp.apn", "apnTitle", "default", "apnIp", "127.0.0.");
		assertEquals("main", form());
		Cursor apn = carriers.db.query("carriers", new String[] { "_id", "type", "mcc", "mnc" }, "apn='corp.apn'", null, null, null, null);
		assertTrue(apn.moveToFirst());
		// The APN welcome inserted must now be the preferred row.
		assertEquals(carriers.preferred, apn.getLong(0));
		assertEquals("default", apn.getString(1));
		assertEquals("460", apn.getString(2));
		assertEquals("00", apn.getString(3));
		assertFalse(device.app.getSystemService(WifiManager.class).isWifiEnabled());
		assertEquals(Boolean.TRUE, PluginManager.dataStore.get("ApnEnabled"));
		apn.close();
		carriers.db.close();
	}

	@Test
	public void apnAddressOutsidePrefix() throws Exception {
		Carriers carriers = simCard();
		long before = carriers.preferred;
		// no interface gets an address of the private APN's range (TEST-NET-2): after its retries the user is told
		start("apnName", "corp.apn", "apnTitle", "default", "apnIp", "198.51.100.");
		// Twenty seconds of main-looper time let all of welcome's address checks run out before
		// the dialog is looked for.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertNull(form());
		assertTrue(device.show("welcome").contains("dialog: 非常抱歉，您可能不是专用APN的授权用户!"));
		assertFalse(device.app.getSystemService(WifiManager.class).isWifiEnabled());
		// leaving restores the device's APN and Wi-Fi
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		RemotePluginTest.idle();
		// Leaving through the dialog puts back the preferred row noted before start-up.
		assertEquals(before, carriers.preferred);
		assertTrue(device.app.getSystemService(WifiManager.class).isWifiEnabled());
		carriers.db.close();
	}
}
