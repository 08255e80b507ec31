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

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (creator.commandReceivers == null)
			return;
		String action = intent.getAction();
		String prefix = creator.getPackageName() + ".cmd.";
		EventTarget callback = (EventTarget) creator.commandReceivers.get(action
				.startsWith(prefix) ? action.substring(prefix.length()) : action);
		Object data = intent.getSerializableExtra("data");// 服务脚本的broadcastMsg传来JSON串
		if (callback != null)
			creator.invokeCallback(callback, new Object[] {
					data instanceof String ? AmoUtils.parseJson((String) data) : data });
	}
}
