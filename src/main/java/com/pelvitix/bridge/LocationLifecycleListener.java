/*
 * Ties a Baidu LocationClient to a form's window: onStop records whether it was started and stops
 * it, onStart restarts it only in that case, and onFinish stops it.
 */
package com.pelvitix.bridge;

import com.baidu.location.LocationClient;
import com.pelvitix.Lifecycle;

/**
 * 窗口暂停时停止百度定位，恢复时重新开始暂停前在运行的定位，关闭时停止
 */
final class LocationLifecycleListener implements Lifecycle {
	final LocationTracker owner;
	final LocationClient client;
	boolean paused = false;// 暂停前定位在运行

	LocationLifecycleListener(LocationTracker owner, LocationClient client) {
		this.owner = owner;
		this.client = client;
	}

	@Override
	public final void onStart() {
		if (paused)
			client.start();
		paused = false;
	}

	@Override
	public final void onStop() {
		paused = client.isStarted();
		client.stop();
	}

	@Override
	public final void onFinish() {
		client.stop();
	}
}
