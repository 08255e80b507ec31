/*
 * Service-side twin of ActivityBroadcastReceiver: finds the callback in the controller's
 * actionCallbacks by command name, decodes the data extra with the same helpers, and runs it via
 * callFunction with the raw action as error tag.
 */
package com.pelvitix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvitix.script.EventTarget;

/**
 * 服务脚本registerBroadcast登记的广播接收器: 按action找到回调函数，传入广播的data
 */
final class ServiceBroadcastReceiver extends BroadcastReceiver {
	final ServiceController controller;

	ServiceBroadcastReceiver(ServiceController controller) {
		this.controller = controller;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		EventTarget callback = (EventTarget) controller.actionCallbacks.get(
				ActivityBroadcastReceiver.commandName(context, intent));
		if (callback != null)
			controller.callFunction(callback, new Object[] { ActivityBroadcastReceiver.data(intent) },
					intent.getAction());
	}
}
