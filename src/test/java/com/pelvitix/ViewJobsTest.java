package com.pelvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.ui.PageLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

/** Jobs 21 and 23 to 27: view wrappers, animations, views added from XML and the widgets the form builder makes. */
@RunWith(RobolectricTestRunner.class)
public class ViewJobsTest extends RemotePluginTest {

	@Override
	protected String app() {
		return "jobs";
	}

	@Test
	public void scriptSetsViewPropertiesAnimatesAndAddsViewsFromXml() {
		ActivityCreator form = open("ja_views");
		// A sliding menu placed 20 px into its parent starts closed
		assertEquals(false, call((ScriptObject) form.formBinding.get("side"), "leftVisible"));
		TextView caption = (TextView) view(form.formBinding, "caption");
		form.invokeEvent("change", null);
		assertEquals("changed", caption.getText().toString());
		assertEquals(120, caption.getLayoutParams().width);
		assertEquals(View.GONE, caption.getVisibility());
		assertEquals(0.5f, ((LinearLayout.LayoutParams) caption.getLayoutParams()).weight, 0);
		assertEquals(0xFF00FF00, ((ColorDrawable) view(form.formBinding, "box").getBackground()).getColor());
		// a progress bar's max is a property
		assertEquals(50, ((ProgressBar) view(form.formBinding, "bar")).getMax());
		assertEquals(50, PluginManager.dataStore.getNumber("barMax"), 0);
		form.invokeEvent("animate", null);
		assertEquals(100, caption.getAnimation().getDuration());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("end caption", PluginManager.dataStore.getString("anim"));
		form.invokeEvent("add", null);
		ViewGroup more = (ViewGroup) view(form.formBinding, "more");
		assertEquals(1, more.getChildCount());
		assertEquals("extra!", ((TextView) more.getChildAt(0)).getText().toString());
		// a lined textbox shows 20 lines; typed textboxes keep their keyboard class
		call((ScriptObject) form.formBinding.get("more"), "addViewsWithXml", "<views><textbox name=\"notes\" singleLine=\"false\"/>"
				+ "<textbox name=\"mail\" inputType=\"email\"/><textbox name=\"day\" inputType=\"date\"/></views>");
		assertEquals(20, ((TextView) view(form.formBinding, "notes")).getMaxLines());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, ((TextView) view(form.formBinding, "mail")).getInputType());
		assertEquals(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE, ((TextView) view(form.formBinding, "day")).getInputType());
	}

	static String data(String key) {
		return PluginManager.dataStore.getString(key);
	}

	/** The first view under root (depth first) whose sibling label shows text, e.g. an icon button of an icon panel. */
	static View besideLabel(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return ((ViewGroup) root.getParent()).getChildAt(0);
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = besideLabel(((ViewGroup) root).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void iconPanelItemsChangeFromTheScriptAndReportClicks() {
		ActivityCreator form = open("ja_widgets");
		View icons = view(form.formBinding, "icons");
		form.invokeEvent("addIcon", null);
		assertEquals("3:Post", data("icons"));
		assertEquals("5", ((TextView) ((ViewGroup) besideLabel(icons, "Post").getParent()).getChildAt(2)).getText().toString());
		besideLabel(icons, "Maps").performClick();
		assertEquals("click:maps:2", data("iconEvent"));
	}

	/** Touch events given as { action, x, y, time }. */
	static void touch(View view, int[][] events) {
		for (int[] e : events)
			view.dispatchTouchEvent(MotionEvent.obtain(0, e[3], e[0], e[1], e[2], 0));
	}

	/** Frames as the framework draws them: the scroll is computed, then the view drawn. */
	static void frameAfter(View view, int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		view.computeScroll();
		view.draw(new Canvas(Bitmap.createBitmap(240, 130, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void pagesDrawTurnSettleAndLeaveTapsToTheirChildren() {
		ActivityCreator form = open("ja_pages");
		// empty page layouts draw, and take a swipe, without a page to show
		int[][] swipe = { { MotionEvent.ACTION_DOWN, 150, 10, 0 }, { MotionEvent.ACTION_MOVE, 100, 10, 50 }, { MotionEvent.ACTION_UP, 100, 10, 100 } };
		for (String name : new String[] { "emptyPage", "emptyPageEx" }) {
			frameAfter(view(form.formBinding, name), 0);
			touch(view(form.formBinding, name), swipe);
		}
		// fold: the page that PageBridge's pageIndex sets turns in over 400 ms, both pages showing meanwhile
		PageLayout fold = (PageLayout) view(form.formBinding, "fold");
		fold.setCurrentPage(1);
		frameAfter(fold, 200);
		assertEquals(View.VISIBLE, view(form.formBinding, "fold0").getVisibility());
		frameAfter(fold, 300);
		assertEquals(View.GONE, view(form.formBinding, "fold0").getVisibility());
		// cube: a drag just past the slop and released settles back on its page
		View cube = view(form.formBinding, "cube");
		int x = 150 - ViewConfiguration.get(form).getScaledTouchSlop() - 4;
		touch(cube, new int[][] { { MotionEvent.ACTION_DOWN, 150, 30, 0 }, { MotionEvent.ACTION_MOVE, x, 30, 50 }, { MotionEvent.ACTION_UP, x, 30, 100 } });
		frameAfter(cube, 100);
		assertEquals(0, cube.getScrollX());
		// pageex: a tap whose finger shifts a pixel still clicks the button under it
		int[] clicks = { 0 };
		view(form.formBinding, "tap").setOnClickListener(v -> clicks[0]++);
		touch(view(form.formBinding, "tabs"), new int[][] { { MotionEvent.ACTION_DOWN, 20, 20, 0 }, { MotionEvent.ACTION_MOVE, 21, 20, 20 }, { MotionEvent.ACTION_UP, 21, 20, 40 } });
		idle();
		assertEquals(1, clicks[0]);
	}

	@Test
	public void iconPanelPagesFillTheSpaceBelowTheirDots() {
		ActivityCreator form = open("ja_pages");
		ViewGroup dock = (ViewGroup) view(form.formBinding, "dock");
		View pages = dock.getChildAt(0);
		// 6 px dots with 8 px above and below: the two pages of 3 icons take the rest, side by side
		assertEquals(22, pages.getTop());
		assertEquals(130, pages.getBottom());
		touch(dock, new int[][] { { MotionEvent.ACTION_DOWN, 200, 60, 0 }, { MotionEvent.ACTION_MOVE, 100, 60, 50 }, { MotionEvent.ACTION_UP, 100, 60, 100 } });
		assertEquals(-240, pages.getLeft());
		assertEquals(480, pages.getWidth());
	}

	@Test
	public void galleryShowsTheScriptsImagesAndReportsSelectionAndClicks() throws Exception {
		PluginManager.dataStore.put("jaImage", "@file:" + new File("stubs/devserver/plugins/demo/images/logo.png").getAbsolutePath());
		ActivityCreator form = open("ja_widgets");
		Gallery gallery = (Gallery) view(form.formBinding, "photos");
		form.invokeEvent("showPhotos", null);
		idle();
		assertEquals("3:2", data("photos"));
		assertNotNull(((BitmapDrawable) ((ImageView) gallery.getAdapter().getView(1, null, gallery)).getDrawable()).getBitmap());
		assertEquals(2, PluginManager.dataStore.getInt("photoSelected"));
		gallery.performItemClick(gallery.getSelectedView(), 2, 2);
		assertEquals(2, PluginManager.dataStore.getInt("photoClicked"));
		// an image file whose name has capitals
		File logo = new File(app.getFilesDir(), "Logo.png");
		Files.copy(new File("stubs/devserver/plugins/demo/images/logo.png").toPath(), logo.toPath());
		assertNotNull(form.loadImage(null, "@file:" + logo.getPath()));
	}

	@Test
	public void canvasTakesAStrokeAndSavesItToAFile() {
		File file = new File(app.getFilesDir(), "sign.jpg");
		PluginManager.dataStore.put("jaSign", file.getPath());
		ActivityCreator form = open("ja_widgets");
		View pad = view(form.formBinding, "pad");
		touch(pad, new int[][] { { MotionEvent.ACTION_DOWN, 10, 10, 0 }, { MotionEvent.ACTION_MOVE, 60, 40, 0 }, { MotionEvent.ACTION_MOVE, 100, 90, 0 }, { MotionEvent.ACTION_UP, 100, 90, 0 } });
		form.invokeEvent("sign", null);
		assertTrue(PluginManager.dataStore.getBoolean("signed"));
		assertTrue(PluginManager.dataStore.getBoolean("saved"));
		assertTrue(file.length() > 0);
	}

	@Test
	public void canvasImageLoadsFromAFileWithCapitalsInItsName() throws Exception {
		File file = new File(app.getFilesDir(), "Photo.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ActivityCreator form = open("ja_widgets");
		ScriptObject pad = (ScriptObject) form.formBinding.get("pad");
		JsonArray stack = new JsonArray();
		// pad.img = "@file:..." as the VM writes a property (id 1001, the value at stack[sp]), then pad.img read back
		stack.set(0, "@file:" + file.getPath());
		pad.dispatch(1001, stack, 0, 0);
		view(form.formBinding, "pad").draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		pad.dispatch(1000, stack, 0, 0);
		assertEquals(30, ((Drawable) stack.getAt(0)).getIntrinsicWidth());
	}

	@Test
	public void webViewLoadsWhatTheScriptAsksAndReportsThePage() {
		String url = "http://127.0.0.1:" + port + "/GetModule.aspx?app=jobs&path=modules/ja_child.xml";
		PluginManager.dataStore.put("jaUrl", url);
		ActivityCreator form = open("ja_widgets");
		WebView web = (WebView) view(form.formBinding, "web");
		form.invokeEvent("browse", null);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// Robolectric's WebView renders nothing: its client is told of the page as the engine would tell it
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertEquals("pageFinish " + url, data("web"));
		form.invokeEvent("showHtml", null);
		assertEquals("<b>hi</b>", shadowOf(web).getLastLoadDataWithBaseURL().data);
		assertEquals("text/html", shadowOf(web).getLastLoadDataWithBaseURL().mimeType);
	}

	@Test
	public void videoPlaysTheScriptsFileAndReportsThePlayersEvents() {
		ActivityCreator form = open("ja_widgets");
		ShadowVideoView video = shadowOf((VideoView) view(form.formBinding, "video"));
		form.invokeEvent("play", null);
		assertEquals("/sdcard/clip.mp4", video.getVideoPath());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// the player's events, as the media framework sends them
		video.getOnPreparedListener().onPrepared(null);
		form.invokeEvent("pauseVideo", null);
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
		video.getOnCompletionListener().onCompletion(null);
		assertEquals("stateChange,end,", data("video"));
	}
}
