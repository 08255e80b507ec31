// Stand-in for the zxing capture client's BaseCaptureActivity: the Activity the capture handler (b)
// calls back into.
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Handler;

import com.google.zxing.Result;
import com.google.zxing.client.android.a.c;

public abstract class BaseCaptureActivity extends Activity {
	/** The viewfinder over the preview. */
	public abstract ViewfinderView a();

	/** Handles a decoded barcode. */
	public abstract void a(Result result);

	/** The capture handler. */
	public abstract Handler b();

	/** The camera manager. */
	public abstract c c();

	/** Redraws the viewfinder. */
	public abstract void d();
}
