// Stand-in for the zxing capture client's InactivityTimer (obfuscated `h`): it finishes the activity
// after five minutes without a scan.
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class h {
	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable finish;

	public h(Activity activity) {
		finish = activity::finish;
		a();
	}

	/** onActivity: starts the wait again. */
	public void a() {
		handler.removeCallbacks(finish);
		handler.postDelayed(finish, INACTIVITY_DELAY_MS);
	}

	/** onPause. */
	public void b() {
		handler.removeCallbacks(finish);
	}

	/** onResume. */
	public void c() {
		a();
	}

	/** shutdown. */
	public void d() {
		b();
	}
}
