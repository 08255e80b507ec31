/*
 * Three notifications a form sends to listeners that follow its window.
 */
package com.pelvitix;

/**
 * 窗口生命周期监听: ActivityCreator在onResume、onPause、onDestroy时通知
 */
public interface Lifecycle {
	void onStart();

	void onStop();

	void onFinish();
}
