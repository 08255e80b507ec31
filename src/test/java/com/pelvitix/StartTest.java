package com.pelvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import devserver.DevServer;

/**
 * The launchers started as the device would start them, each checked where it ends. They are also the
 * README's start commands: with -Dstart=1 each prints what the screen shows (visible texts, toasts,
 * dialogs) and draws it into target/start/<launcher>.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	final Application app = RuntimeEnvironment.getApplication();
	DevServer server;
	ActivityController<Activity> front;

	@Before
	public void device() throws Exception {
		// what the installer does: the manifest's permissions granted, the VPN SDK's library where VpnModule looks
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		File lib = new File(app.getFilesDir(), "../lib/libauth_forward.so");
		lib.getParentFile().mkdirs();
		Files.copy(new File("target/native/libauth_forward.so").toPath(), lib.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// on Wi-Fi
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
	}

	/** The dev server on the address the bundled plugin.config names (a dev server already there serves instead). */
	void serve() throws Exception {
		try {
			server = DevServer.start(8090, 8091);
		} catch (BindException e) {
			System.out.println("port 8090 in use: the dev server running there answers");
		}
	}

	@After
	public void stop() throws Exception {
		if (server != null)
			server.stop();
		// the next start is a new process
		PluginManager.remoteLoadEnabled = false;
	}

	@Test
	public void welcome() throws Exception {
		serve();
		start(welcome.class);
		assertEquals("main", ((ActivityCreator) front.get()).formName);
		assertTrue(show("welcome").contains("bundled plugin, no script"));
	}

	@Test
	public void tester() throws Exception {
		serve();
		tester shell = (tester) start(tester.class);
		shell.serviceUrlInput.setText("127.0.0.1:8090");
		shell.appCodeInput.setText("demo");
		shell.onlineTestButton.performClick();
		settle();
		assertEquals("main", ((ActivityCreator) front.get()).formName);
		assertTrue(show("tester").contains("demo: script ran"));
	}

	@Test
	public void pluginLoader() throws Exception {
		assertEquals("loader", ((PluginLoader) start(PluginLoader.class)).formName);
		assertTrue(show("PluginLoader").contains("loader"));
	}

	Activity start(Class<? extends Activity> launcher) throws Exception {
		app.startActivity(new Intent(Intent.ACTION_MAIN).setClass(app, launcher).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return settle();
	}

	/**
	 * Runs the main looper (3 s at least, and while the app's threads work), then starts each activity of the app
	 * it asked for over the one before; returns the front activity. An intent for another app stays queued.
	 */
	@SuppressWarnings("unchecked")
	Activity settle() throws Exception {
		while (true) {
			long end = System.currentTimeMillis() + 20000;
			for (int i = 0; i < 30 || busy() && System.currentTimeMillis() < end; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			Intent next = shadowOf(app).peekNextStartedActivity();
			if (next == null || next.getComponent() == null)
				return front.get();
			shadowOf(app).getNextStartedActivity();
			ActivityController<Activity> below = front;
			front = Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup();
			if (below != null)
				below.pause().stop();
		}
	}

	static boolean busy() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith("com.pelvitix."))
				return true;
		return false;
	}

	/**
	 * The texts on the screen: the front activity's, then each open dialog's, then the toasts shown. With
	 * -Dstart they are printed and the screen is drawn into target/start/NAME.png.
	 */
	List<String> show(String name) throws Exception {
		View screen = front.get().getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		texts(screen, "", texts);
		List<View> windows = new ArrayList<View>();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing()) {
				windows.add(dialog.getWindow().getDecorView());
				texts(dialog.getWindow().getDecorView(), "dialog: ", texts);
			}
		for (Toast toast : shadowOf(app).getShownToasts())
			texts.add("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
		if (System.getProperty("start") == null)
			return texts;
		System.out.println(name + ": " + front.get().getClass().getSimpleName()
				+ (front.get() instanceof ActivityCreator ? " form " + ((ActivityCreator) front.get()).formName : ""));
		for (String text : texts)
			System.out.println("  " + text);
		BufferedImage image = new BufferedImage(screen.getWidth(), screen.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		draw(g, screen, 0, 0);
		for (View w : windows)
			draw(g, w, (screen.getWidth() - w.getWidth()) / 2, (screen.getHeight() - w.getHeight()) / 2);
		File file = new File("target/start/" + name + ".png");
		file.getParentFile().mkdirs();
		ImageIO.write(image, "png", file);
		System.out.println("  screenshot: " + file);
		return texts;
	}

	static void texts(View view, String prefix, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		CharSequence text = view instanceof TextView ? shown((TextView) view) : "";
		if (text.length() > 0)
			texts.add(prefix + text);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			texts(((ViewGroup) view).getChildAt(i), prefix, texts);
	}

	static CharSequence shown(TextView view) {
		return view.length() > 0 || view.getHint() == null ? view.getText() : view.getHint();
	}

	/**
	 * Each view at its place: a colour background filled, another background grey, a plain view framed, a text
	 * written from its top left (unclipped: the host measures a text one pixel a character).
	 */
	static void draw(Graphics2D g, View view, int x, int y) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		Drawable bg = view.getBackground();
		if (bg != null) {
			g.setColor(bg instanceof ColorDrawable ? new Color(((ColorDrawable) bg).getColor(), true) : Color.GRAY);
			g.fillRect(x, y, view.getWidth(), view.getHeight());
		} else if (!(view instanceof ViewGroup)) {
			g.setColor(Color.GRAY);
			g.drawRect(x, y, view.getWidth() - 1, view.getHeight() - 1);
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			g.setColor(new Color(text.length() > 0 ? text.getCurrentTextColor() : text.getCurrentHintTextColor(), true));
			g.setFont(g.getFont().deriveFont(text.getTextSize()));
			g.drawString(shown(text).toString(), x + text.getPaddingLeft(), y + text.getPaddingTop() + (int) text.getTextSize());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View child = ((ViewGroup) view).getChildAt(i);
			draw(g, child, x + child.getLeft() - view.getScrollX(), y + child.getTop() - view.getScrollY());
		}
	}
}
