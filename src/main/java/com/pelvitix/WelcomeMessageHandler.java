/*
 * Dispatches the welcome activity's result codes from the message's "result" and "message"
 * entries. Negative codes show dialog 2; 10, 100 and 101 update status text and progress. 200
 * loads config and picks a VPN, a special APN, an immediate ok or a network wait; 202 waits and
 * 203 checks the special APN. Codes 1 and 201 set dataReady and initialized, and whichever arrives
 * second starts the main activity.
 */
package com.pelvitix;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

final class WelcomeMessageHandler extends Handler {
	final welcome activity;
	
	WelcomeMessageHandler(welcome that){
		this.activity = that;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		Bundle b = msg.getData();
		int rs = b.getInt("result");
		String message = b.getString("message");
		if (rs < 0) {
			this.activity.errorMessage = message;
			this.activity.showDialog(2);
		} else  if (rs == 1) {
			this.activity.dataReady = true;
			if (this.activity.initialized) {
				this.activity.startMainActivity();
			}
		} else  if (rs == 2) {
			this.activity.showDialog(1);
		} else if (rs == 101){
			int rate = Integer.parseInt(message);
			this.activity.statusText.setText("最新版本下载 " + rate + "%");
			this.activity.updateProgress(rate);
		} else if (rs == 100){
			int rate = Integer.parseInt(message);
			this.activity.statusText.setText("数据更新 " + rate + "%");
			this.activity.updateProgress(rate);
		} else if(rs == 200) {
			if(this.activity.loadConfig()){
				if(!this.activity.vpnServer.equals("")) {
					this.activity.connectVpn(this.activity);
				} else if (!this.activity.apnName.equals("") && !this.activity.apnType.equals("")) {
					this.activity.switchToSpecialApn();
				} else if (!this.activity.autoUpdate) {
					this.activity.sendResult(1, "ok");
				} else {
					this.activity.waitForNetwork();
				}
			}
		} else if(rs == 202){
			this.activity.waitForNetwork();
		} else if(rs == 201){
			if (this.activity.dataReady) {
				this.activity.startMainActivity();
			} else {
				this.activity.initialized = true;
			}
		} else if(rs == 10){
			this.activity.statusText.setText(message);
			if(message == null || message.equals("")){
				this.activity.statusText.setVisibility(View.GONE);	
			}
			else {
				this.activity.statusText.setVisibility(View.VISIBLE);
			}
		} else if (rs == 203) { 
			this.activity.checkSpecialApnConnection();
		}
	}
	
}
