/*
 * Runs delayed form callbacks that are still listed in pendingMessages and belong to the current
 * script scope.
 */
package com.pelvitix;

import android.os.Handler;
import android.os.Message;

import com.pelvitix.script.EventTarget;

/**
 * 定时回调处理: 执行postCallback登记且未被cancelMessage取消的回调函数
 */
final class ActivityTimerHandler extends Handler {
	final ActivityCreator creator;

	ActivityTimerHandler(ActivityCreator creator) {
		this.creator = creator;
	}

	@Override
	public final void handleMessage(Message msg) {
		// Removal doubles as the cancel check and consumes the entry, so a message runs at most
		// once.
		if (creator.pendingMessages == null
				|| creator.pendingMessages.remove(msg.hashCode()) == null)
			return;
		EventTarget callback = (EventTarget) msg.getData().getSerializable("callback");
		if (callback != null && creator.scriptScope != null
				&& callback.getInt("__parent_js_activity") == creator.scriptScope.hashCode())
			creator.invokeCallback(callback, null);
	}
}
