/*
 * Broadcast receiver that keeps a tester reference but does nothing when a broadcast arrives,
 * since onReceive has an empty body.
 */
package com.pelvitix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class EmptyBroadcastReceiver extends BroadcastReceiver{
    final tester activity;

    EmptyBroadcastReceiver(tester activity){
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
