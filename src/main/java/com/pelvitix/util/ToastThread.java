/*
 * Shows the crash message as a long toast from its own thread, using the context CrashHandler
 * stored in init.
 */
package com.pelvitix.util;

import android.os.Looper;
import android.widget.Toast;

final class ToastThread extends Thread {
	
	final CrashHandler handler;

	private final String message;

	ToastThread(CrashHandler crashHandler, String message) {
		handler = crashHandler;
		this.message = message;
	}

	public final void run() {
		// A Looper must be prepared on this non-main thread before a Toast can be shown, and loop
		// keeps the thread running.
		Looper.prepare();
		Toast.makeText(handler.context, "程序出错啦:" + message, Toast.LENGTH_LONG)
				.show();
		Looper.loop();
	}
}
