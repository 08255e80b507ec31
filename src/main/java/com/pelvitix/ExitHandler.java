/*
 * Handler that shuts the app down on any message: it logs out the VPN client if one exists, clears
 * savedNetState, finishes the activity and exits the process.
 */
package com.pelvitix;

import android.os.Handler;
import android.os.Message;

final class ExitHandler extends Handler {
	final welcome activity;

	ExitHandler(welcome that) {
		this.activity = that;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		// A failed logout is swallowed so the shutdown steps below still run.
		try {
			if (this.activity.vpnClient != null) {
				this.activity.vpnClient.logout();
			}
		} catch (Exception e) {
		}
		this.activity.savedNetState = null;
		this.activity.finish();
		System.exit(0);
	}
}
