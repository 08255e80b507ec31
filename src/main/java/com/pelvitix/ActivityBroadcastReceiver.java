/*
 * Delivers broadcasts to the script callbacks in the creator's commandReceivers, keyed by command
 * name, and passes the decoded data extra through invokeCallback. Its two static helpers are
 * shared with ServiceBroadcastReceiver.
 */
package com.pelvitix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvitix.script.EventTarget;
import com.pelvitix.util.AmoUtils;

/**
 * registerCommand登记的广播命令接收器: 按action找到回调函数，传入广播的data
 */
final class ActivityBroadcastReceiver extends BroadcastReceiver {
	final ActivityCreator creator;

	ActivityBroadcastReceiver(ActivityCreator creator) {
		this.creator = creator;
	}

	/** 登记时的名称: "<包名>.cmd.<name>"取name，系统广播为action本身 */
	static String commandName(Context context, Intent intent) {
		String action = intent.getAction();
		String prefix = context.getPackageName() + ".cmd.";
		// With package "a.b", action "a.b.cmd.refresh" yields "refresh"; a system action lacks the
		// prefix and is returned whole.
		return action.startsWith(prefix) ? action.substring(prefix.length()) : action;
	}

	/** 广播的data: 服务脚本的broadcastMsg传来JSON串，转回对象 */
	static Object data(Intent intent) {
		Object data = intent.getSerializableExtra("data");
		return data instanceof String ? AmoUtils.parseJson((String) data) : data;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// No command table means nothing is registered, so the broadcast is ignored.
		if (creator.commandReceivers == null)
			return;
		EventTarget callback = (EventTarget) creator.commandReceivers.get(commandName(creator, intent));
		if (callback != null)
			creator.invokeCallback(callback, new Object[] { data(intent) });
	}
}
