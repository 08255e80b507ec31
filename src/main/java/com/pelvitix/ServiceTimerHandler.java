/*
 * Runs a setTimeout callback only if its message's hashCode is still in timerCallbacks; removal
 * makes each timer fire once, and a prior clear stops it.
 */
package com.pelvitix;

import android.os.Handler;
import android.os.Message;

import com.pelvitix.script.EventTarget;

/**
 * 服务脚本setTimeout的定时处理: 执行未被clearTimeout取消的回调函数
 */
final class ServiceTimerHandler extends Handler {
	final ServiceController controller;

	ServiceTimerHandler(ServiceController controller) {
		this.controller = controller;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (controller.timerCallbacks.remove(msg.hashCode()) != null)
			controller.callFunction((EventTarget) msg.getData().getSerializable("callback"), null, "setTimeout");
	}
}
