/*
 * Handler that acts only on message 1: if the connector reports CONNECTED, it reports ok, or
 * starts the network wait when autoUpdate is set, then stops the connector and shows a toast.
 * Other states and codes do nothing.
 */
package com.pelvitix;

import android.os.Handler;
import android.os.Message;

import com.pelvitix.util.AmoUtils;

import network.ConnectivityState;

final class NetworkConnectHandler extends Handler {
	final welcome activity;
	
	NetworkConnectHandler(welcome that){
		this.activity = that;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) 
		{
		case 1:
			if (this.activity.connector.getState() == ConnectivityState.CONNECTED) {
				if(!this.activity.autoUpdate){
					this.activity.sendResult(1, "ok");
				}else{
					this.activity.waitForNetwork();
				}
				this.activity.connector.stop();
				AmoUtils.showToast(activity, "网络连接... ", false);
			}
			break;
		}
	}
}
