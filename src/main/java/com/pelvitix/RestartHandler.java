/*
 * Handler that, on any message and whatever it holds, asks the activity manager to restart this
 * app's package and then ends the process with System.exit.
 */
package com.pelvitix;

import android.app.ActivityManager;
import android.os.Handler;
import android.os.Message;

final class RestartHandler extends Handler {
    final tester activity;

    RestartHandler(tester activity){
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        ActivityManager am = (ActivityManager) activity.getSystemService("activity");
        am.restartPackage(activity.getPackageName());
        System.exit(0);
        System.gc();
    }
}
