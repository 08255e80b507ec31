/*
 * Runs the jb_net form's HTTP, image and socket functions, and a service script, against the dev
 * server and test-local peers. Results arrive through callbacks that write to the static
 * PluginManager.dataStore. Before each test the store is cleared and mobile data is marked
 * connected. await then polls the store while running the main looper. The socket tests rely on a
 * frame made of an 8-byte header, whose last four bytes give the body length, followed by the
 * body.
 */
package com.pelvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AmoUtils;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 30 and 31: HTTP requests and remote images, and the TCP socket with JSON frames, against the dev server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest extends RemotePluginTest {

	@Override
	protected String app() {
		return "jobs";
	}

	@Before
	public void mobileDataAndNoOldResults() {
		PluginManager.dataStore.clear();
		shadowOf(app.getSystemService(TelephonyManager.class)).setDataState(TelephonyManager.DATA_CONNECTED);
	}

	/** Runs the main looper until done holds, for at most 10 s. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds of 50 ms, about 10 s, each running the main looper. The final assert
		// makes a timeout fail here, rather than letting later asserts read stale values.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void openHttpPostsAndTheCallbackGetsTheParsedJson() throws Exception {
		ActivityCreator activity = open("jb_net");
		activity.invokeEvent("httpJob", null);
		await(() -> PluginManager.dataStore.get("httpResult") != null);
		assertEquals("200 ok", PluginManager.dataStore.getString("httpResult"));
	}

	@Test
	public void aClosedRequestEndsWithoutCallingBack() throws Exception {
		ActivityCreator activity = open("jb_net");
		activity.invokeEvent("httpCloseJob", null);
		// Each request thread is joined for up to 10 s. idle then runs anything those threads
		// posted before the store is checked.
		for (Object request : activity.httpTasks.values())
			((Thread) request).join(10000);
		idle();
		assertNull(PluginManager.dataStore.get("httpResult"));
		// A closed request must also be dropped from the shared activeRequests.
		assertTrue(PluginManager.activeRequests.isEmpty());
	}

	@Test
	public void remoteImageLoadsAndIsCached() throws Exception {
		ActivityCreator activity = open("jb_net");
		ImageView pic = (ImageView) view(activity.formBinding, "pic");
		await(() -> pic.getDrawable() instanceof BitmapDrawable);
		String src = "GetModule.aspx?app=jobs&path=images/jb.png";
		// The cache key is "AMO01" plus the MD5 of the resolved URL. A non-null load shows the
		// image was written to the cache.
		assertNotNull(PluginManager.loadCacheImage("AMO01" + AmoUtils.md5String(PluginManager.resolveUrl(src))));
		// the next view with that src gets it from the cache at once, not the loading picture
		assertTrue(activity.loadImage(new ImageView(app), src) instanceof BitmapDrawable);
	}

	@Test
	public void socketSendsJsonAndTheEchoReachesTheCallback() throws Exception {
		// The socket server's port reaches the script through the store, as a double.
		PluginManager.dataStore.put("socketPort", (double) socketPort);
		open("jb_net").invokeEvent("socketJob", null);
		await(() -> PluginManager.dataStore.get("echo") != null);
		assertEquals("hi3", PluginManager.dataStore.getString("echo"));
	}

	@Test
	public void socketReadsAFrameHeaderThatArrivesInTwoSegments() throws Exception {
		// Port 0 lets the system pick a free port.
		try (ServerSocket peer = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket s = peer.accept()) {
					// echoes the app's frame with the header split 3 + 5 bytes
					byte[] header = s.getInputStream().readNBytes(8);
					byte[] body = s.getInputStream().readNBytes(ByteBuffer.wrap(header, 4, 4).getInt());
					// With Nagle's algorithm off and a 200 ms pause, the first 3 header bytes go
					// out as their own segment. The app has to keep reading until all 8 bytes have
					// arrived.
					s.setTcpNoDelay(true);
					s.getOutputStream().write(header, 0, 3);
					Thread.sleep(200);
					s.getOutputStream().write(header, 3, 5);
					s.getOutputStream().write(body);
					// Waits for another byte or for the app to close, so the peer does not close
					// its end first.
					s.getInputStream().read();
				} catch (Exception e) {
				}
			}).start();
			PluginManager.dataStore.put("socketPort", (double) peer.getLocalPort());
			open("jb_net").invokeEvent("socketJob", null);
			await(() -> PluginManager.dataStore.get("echo") != null);
			assertEquals("hi3", PluginManager.dataStore.getString("echo"));
		}
	}

	@Test
	public void serviceScriptGetsItsHttpAndSocketCallbacks() throws Exception {
		startService("jb_net", "port", (double) socketPort);
		await(() -> PluginManager.dataStore.get("svcHttp") != null && PluginManager.dataStore.get("svcEcho") != null);
		assertEquals("ok", PluginManager.dataStore.getString("svcHttp"));
		// The service's socket callback stores the echoed number 7 under "svcEcho".
		assertEquals(7.0, PluginManager.dataStore.getNumber("svcEcho"), 0);
	}

	@Test
	public void aPostKeepsTheCallersContentTypeAndCloseEndsARequestTheServerLeavesUnanswered() throws Exception {
		List<Integer> actions = new Vector<Integer>();
		try (RawPeer peer = new RawPeer()) {
			ScriptObject params = object("url", peer.url() + "api", "method", "post", "postData", "{}",
					"requestProperty", object("Content-Type", "application/json"));
			// The listener records every action code it receives. After cancel, the last recorded
			// code must be -100.
			HttpRequestThread request = new HttpRequestThread((action, message, p, url) -> actions.add(action), params, null, app);
			request.execute();
			assertTrue(peer.accept().contains("Content-Type: application/json\r\n"));
			// close (the script's request.close()) ends it at once, not after the read timeout
			request.cancel();
			// The peer never answers, so the thread can end within the 2 s join only through
			// cancel.
			request.join(2000);
			assertFalse(request.isAlive());
			assertEquals(-100, (int) actions.get(actions.size() - 1));
		}
	}
}
