package com.pelvitix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvitix.script.EventTarget;
import com.pelvitix.util.AmoUtils;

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
		String action = intent.getAction();
		String prefix = context.getPackageName() + ".cmd.";
		EventTarget callback = (EventTarget) controller.actionCallbacks.get(action
				.startsWith(prefix) ? action.substring(prefix.length()) : action);
		Object data = intent.getSerializableExtra("data");// 服务脚本的broadcastMsg传来JSON串
		if (callback != null)
			controller.callFunction(callback, new Object[] {
					data instanceof String ? AmoUtils.parseJson((String) data) : data }, action);
	}
}
