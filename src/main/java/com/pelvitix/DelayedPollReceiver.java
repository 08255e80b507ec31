/*
 * Broadcast receiver that ignores the intent's content and, on every broadcast, posts an empty
 * message to the welcome activity's retryHandler after a 50 ms delay.
 */
package com.pelvitix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

final class DelayedPollReceiver extends BroadcastReceiver {
	final welcome activity;
	
	DelayedPollReceiver(welcome that){
		this.activity = that;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		Message msg = this.activity.retryHandler.obtainMessage();
		this.activity.retryHandler.sendMessageDelayed(msg, 50);
	}
	
}
