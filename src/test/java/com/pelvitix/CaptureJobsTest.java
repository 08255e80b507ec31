/*
 * Tests the capture jobs of the jb_capture form. The scan test writes a QR picture to a file and
 * names it in a system property. It then builds the BarcodeScanner activity the form starts for a
 * result, fires the preview surface's callbacks and passes the scanner's result back to the
 * opener. The picture test answers the camera intent with an 8x6 thumbnail and checks the stored
 * bytes.
 */
package com.pelvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.a.c;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelvitix.script.ByteContent;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 35: barcode scan (the camera films a QR code picture) and take picture, back to the opener's callback. */
@RunWith(RobolectricTestRunner.class)
public class CaptureJobsTest extends RemotePluginTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Override
	protected String app() {
		return "jobs";
	}

	/**
	 * Clears the property after each test so that a later test does not see the picture path.
	 */
	@After
	public void noCamera() {
		System.clearProperty(c.PICTURE);
	}

	/**
	 * Depth-first search for the first SurfaceView in a view tree, returning null when there is
	 * none. A child that holds one is searched twice: once to test it and once to return the
	 * result.
	 */
	static SurfaceView surface(View view) {
		if (view instanceof SurfaceView)
			return (SurfaceView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (surface(((ViewGroup) view).getChildAt(i)) != null)
				return surface(((ViewGroup) view).getChildAt(i));
		return null;
	}

	@Test
	public void scannedQrCodeReachesTheOpenersCallback() throws Exception {
		BitMatrix code = new QRCodeWriter().encode("jb-42", BarcodeFormat.QR_CODE, 200, 200);
		BufferedImage picture = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		// Paints the 200x200 bit matrix pixel by pixel, with set bits black (0) and clear bits
		// white (0xFFFFFF), so ImageIO can write it as a PNG.
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 200; y++)
				picture.setRGB(x, y, code.get(x, y) ? 0 : 0xFFFFFF);
		File file = folder.newFile("qr.png");
		ImageIO.write(picture, "png", file);
		System.setProperty(c.PICTURE, file.getPath());

		ActivityCreator opener = open("jb_capture");
		opener.invokeEvent("scanJob", null);
		ShadowActivity.IntentForResult started = shadowOf(opener).getNextStartedActivityForResult();
		assertEquals(BarcodeScanner.class.getName(), started.intent.getComponent().getClassName());
		BarcodeScanner scanner = Robolectric.buildActivity(BarcodeScanner.class, started.intent).setup().get();
		// the device creates the preview surface; the scanner opens the camera then and decodes its frames
		SurfaceView preview = surface(scanner.getWindow().getDecorView());
		// The test calls surfaceCreated on each registered callback, the step the device takes
		// when the preview surface appears. The scanner only decodes once this has happened.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(preview.getHolder());
		idle();
		assertTrue(scanner.isFinishing());
		// Hands the finished scanner's result code and intent to the opener, whose callback then
		// stores the outcome under scan.
		shadowOf(opener).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		assertEquals("ok QR_CODE jb-42 ScanOk", PluginManager.dataStore.getString("scan"));
	}

	@Test
	public void takePictureStartsTheCameraAppAndItsPictureReachesTheCallback() {
		ActivityCreator opener = open("jb_capture");
		opener.invokeEvent("pictureJob", null);
		Intent started = shadowOf(opener).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
		Bitmap thumbnail = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		// The image-capture result carries the bitmap under the data extra, and the callback must
		// turn it into a non-empty ByteContent.
		shadowOf(opener).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
		assertEquals("ok", PluginManager.dataStore.getString("pictureResult"));
		assertTrue(((ByteContent) PluginManager.dataStore.get("picture")).getBytes().length > 0);
	}
}
