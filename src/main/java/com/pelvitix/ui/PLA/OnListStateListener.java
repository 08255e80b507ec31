package com.pelvitix.ui.PLA;

public interface OnListStateListener {
	/**
	 * Called with the new pull-to-refresh header state (the states of ui.PullListView).
	 */
	public void onStateChange(int state);
}
