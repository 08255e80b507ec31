/*
 * Login button handler for the VPN dialog. It trims the account, but not the password, from the
 * welcome activity's inputs. If either is empty it toasts and re-shows the dialog through run();
 * otherwise it saves the name and encrypted password as preferences and starts the VPN connection.
 */
package com.pelvitix;

import android.content.DialogInterface;

import com.pelvitix.util.AmoUtils;

final class VpnLoginClickListener implements DialogInterface.OnClickListener, Runnable {
	final welcome activity;
	
	VpnLoginClickListener(welcome that){
		this.activity = that;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		ActivityUtils.hideSoftKeyboard(activity);
		activity.vpnUserName = activity.accountInput.getText().toString().trim();
		activity.vpnPassword = activity.passwordInput.getText().toString();
		if(activity.vpnUserName.equals("") || activity.vpnPassword.equals(""))
		{
			AmoUtils.showToast(activity, "VPN帐户/密码不能为空", false);
			// 按钮处理完后对话框才关闭，之后再弹出登录对话框
			activity.resultHandler.post(this);
		}
		else
		{
			AmoUtils.putPreference(activity, "garsadexVpn_userName", activity.vpnUserName);
			AmoUtils.putPreference(activity, "garsadexVpn_userPwd", activity.encryptValue(activity.vpnPassword));
			activity.connectVpn(activity);
		}
	}
	
	@Override
	public final void run() {
		activity.showLoginDialog();
	}
}
