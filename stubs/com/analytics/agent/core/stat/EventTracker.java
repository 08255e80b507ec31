// Stand-in for the analytics SDK's EventTracker: StatisticsModule reports pages, events, the exit and
// errors to it. The stand-in logs them.
package com.analytics.agent.core.stat;

import android.content.Context;
import android.util.Log;

public final class EventTracker {
	private static final String TAG = "EventTracker";

	public static void trackEventBegin(Context context, String page) {
		Log.i(TAG, "begin " + page);
	}

	public static void trackEventEnd(Context context, String page) {
		Log.i(TAG, "end " + page);
	}

	public static void trackEvent(Context context, String eventId, int duration) {
		Log.i(TAG, "event " + eventId + " " + duration);
	}

	public static void trackExit(Context context) {
		Log.i(TAG, "exit");
	}

	public static void trackError(Context context, String error) {
		Log.i(TAG, "error " + error);
	}
}
