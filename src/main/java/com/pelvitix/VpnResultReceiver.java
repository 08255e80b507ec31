/*
 * Receiver for broadcasts carrying a vpnResult extra. On 2 (authenticated) it unregisters the
 * activity's vpnEventReceiver, then reports ok or schedules the network wait. -1 reopens the login
 * dialog and -2 reports failure; 1, 3 and unknown values only toast. Any exception is swallowed.
 */
package com.pelvitix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvitix.util.AmoUtils;

final class VpnResultReceiver extends BroadcastReceiver {
	final welcome activity;
	
	VpnResultReceiver(welcome that){
		this.activity = that;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		try {
			int state = intent.getIntExtra("vpnResult", 0);
			switch(state) {
			case 2:
				AmoUtils.showToast(context, "VPN认证成功", false);
				activity.unregisterReceiver(activity.vpnEventReceiver);
				
				if(!activity.autoUpdate){
					activity.sendResult(1, "ok");
				} else {
					// With autoUpdate set, code 202 after 200 ms makes the activity's result
					// handler call waitForNetwork.
					activity.sendResultDelayed(202, "", 200);
				}
				break;
			case 1:
				AmoUtils.showToast(context, "VPN初始化成功", false);
				break;
			case 3:
				AmoUtils.showToast(context, "VPN成功注销", false);
				break;
			case -1:
				activity.showLoginDialog();
				break;
			case -2:
				activity.sendResult(-1, "VPN连接失败");
				break;
			default:
				AmoUtils.showToast(context, "VPN未知错误:" + state, false);
			}
		} catch (Exception e) {
		}
	}
}
