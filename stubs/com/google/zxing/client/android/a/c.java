// Stand-in for the zxing capture client's CameraManager (obfuscated `a.c`). The camera is a device:
// this one films the picture file that the system property camera.picture names, and each preview
// frame is that picture. The picture is read with the JVM's ImageIO, since the app runs under
// Robolectric, whose bitmaps hold no pixels by default. There is a torch, which lights nothing.
package com.google.zxing.client.android.a;

import android.content.Context;
import android.view.SurfaceHolder;

import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class c {
	public static final String PICTURE = "camera.picture";
	private LuminanceSource frame;

	public c(Context context) {
	}

	/** openDriver and startPreview: without a readable picture there is no camera. */
	public void a(SurfaceHolder holder) throws IOException {
		String path = System.getProperty(PICTURE);
		if (path == null)
			throw new IOException("no camera: system property " + PICTURE + " names no picture");
		BufferedImage picture = ImageIO.read(new File(path));
		if (picture == null)
			throw new IOException("no camera: not a picture: " + path);
		int w = picture.getWidth(), h = picture.getHeight();
		frame = new RGBLuminanceSource(w, h, picture.getRGB(0, 0, w, h, null, 0, w));
	}

	/** The next preview frame; null once the camera is closed. */
	public LuminanceSource frame() {
		return frame;
	}

	/** The camera has a torch. */
	public boolean a() {
		return true;
	}

	/** Switches the torch. */
	public void a(boolean on) {
	}

	/** closeDriver. */
	public void b() {
		frame = null;
	}
}
