// Stand-in for an obfuscated analytics SDK class (`com.a.a.a.a.b`): tester counts an event with
// b.a(context, appCode, 1). The stand-in logs it.
package com.a.a.a.a;

import android.content.Context;
import android.util.Log;

public final class b {
	public static void a(Context context, String event, long count) {
		Log.i("analytics", event + " x" + count);
	}
}
