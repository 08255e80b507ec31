// Stand-in for the SDK hook ExitHelper: tester calls beforeExit right before System.exit. The stand-in
// has nothing to flush.
package com.app.compat.os.exit;

import android.content.Context;

public final class ExitHelper {
	public static void beforeExit(Context context) {
	}
}
