package com.pelvitix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.pelvitix.bridge.ViewElement;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;

import java.io.File;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import devserver.DevServer;

/** Base of the tests that run the dev server's demo plugin in the tester's remote mode. */
public abstract class RemotePluginTest {
	protected final Application app = RuntimeEnvironment.getApplication();
	protected DevServer server;
	protected int port, socketPort;

	/** The plugin the test runs: the dev server's demo plugin, or the test plugin "jobs" of src/test/resources/plugins. */
	protected String app() {
		return "demo";
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** As tester.onCreate and tester.loadPlugin set it up: forms and services come from the dev server. */
	@Before
	public void startServer() throws Exception {
		port = freePort();
		socketPort = freePort();
		DevServer.plugins = new File(app().equals("demo") ? "stubs/devserver/plugins" : "src/test/resources/plugins");
		server = DevServer.start(port, socketPort);
		PluginManager.initModules();
		PluginManager.initResources(app);
		PluginManager.serviceUrl = PluginManager.moduleUrl = "http://127.0.0.1:" + port + "/";
		PluginManager.appId = app();
		PluginManager.remoteLoadEnabled = true;
		PluginManager.loadPluginData(app);
	}

	@After
	public void stopServer() throws Exception {
		PluginManager.remoteLoadEnabled = false;
		PluginManager.pushInterval = 0;
		PluginManager.openForms.clear();
		PluginManager.dataStore.clear();
		server.stop();
		DevServer.plugins = new File("stubs/devserver/plugins");
	}

	/** Opens a form of the demo plugin as FormNavigator.openForm does. */
	protected ActivityCreator open(String form) {
		ActivityCreator activity = Robolectric.buildActivity(ActivityCreator.class,
				new Intent(app, ActivityCreator.class).putExtra("frmName", form)).setup().get();
		idle();
		return activity;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The view of the wrapper a script reaches as scope.name. */
	protected static View view(ScriptObject scope, String name) {
		return ((ViewElement) scope.get(name)).view;
	}

	/** Calls a native method of a bridge object as a script does, and returns its result. */
	protected static Object call(ScriptObject receiver, String method, Object... args) {
		JsonArray stack = new JsonArray();
		stack.set(0, receiver);
		stack.set(1, receiver.get(method));
		for (int i = 0; i < args.length; i++)
			stack.set(i + 2, args[i]);
		((EventTarget) stack.getAt(1)).execute(stack, 0, args.length);
		return stack.getAt(0);
	}

	/** A script object of these keys and values. */
	protected static ScriptObject object(Object... keysAndValues) {
		ScriptObject o = new ScriptObject(ScriptObject.PROTOTYPE);
		for (int i = 0; i < keysAndValues.length; i += 2)
			o.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return o;
	}

	/** UTILS.startService({svcName: name, dataSource: {key: value}}, false) as a script calls it, then runs the service. */
	protected void startService(String name, String key, Object value) {
		call(new ActivityUtils(app), "startService", object("svcName", name, "dataSource", object(key, value)), false);
		runStartedService();
	}

	/** Runs DaemonService for the next service Intent the app started. */
	protected void runStartedService() {
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(DaemonService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(DaemonService.class, intent).create().startCommand(0, 1);
	}
}
