/*
 * Worker thread that fetches a plugin for the tester activity from the typed service URL and app
 * code. On HTTP 200 it hands the open response stream and base URL to the activity and sets
 * PluginManager.appId. Every outcome is posted to dialogHandler as a result code (1 ok, -1
 * failure) plus a message.
 */
package com.pelvitix;

import android.os.Bundle;
import android.os.Message;

import com.pelvitix.util.AmoLog;
import com.pelvitix.util.AmoUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

final class PluginFetchThread extends Thread {
	final tester activity;
	
	PluginFetchThread(tester that){
		this.activity = that;
	}
	
	/**
	 * Packs the code and text under the "result" and "message" keys; sending through the handler
	 * moves them off this worker thread onto the handler's thread.
	 */
	private void postResult(int ret, String data) {
		Message msg = this.activity.dialogHandler.obtainMessage();
    	Bundle b = new Bundle();
    	b.putInt("result", ret);
    	b.putString("message", data);
    	msg.setData(b);
    	this.activity.dialogHandler.sendMessage(msg);
	}
	
	@Override
	public final void run() {
		try {
			String strAppID = this.activity.appCodeInput.getText().toString().trim();
			String strSvcURL = this.activity.serviceUrlInput.getText().toString().trim();
			
			// Both preferences are saved exactly as typed, before the scheme or trailing slash is
			// added.
			AmoUtils.putPreference(this.activity, "svcUrl", strSvcURL);
			AmoUtils.putPreference(this.activity, "debugApp", strAppID);
			
			if (!strSvcURL.startsWith("http://") && !strSvcURL.startsWith("https://")) {
				strSvcURL = "http://" + strSvcURL;
			}
			if (!strSvcURL.endsWith("/")) {
				strSvcURL += "/";
			}
			URL url = new URL(strSvcURL + "GetPlugin.aspx?app=" + strAppID); 
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(10000);
			
			int response = ((HttpURLConnection) connection).getResponseCode();
			// 590 signals a server-side compile error; the URL-decoded aMoErrMsg header is only
			// logged, while the user gets a fixed message.
			if (response == 590) {
				String compileMsg = connection.getHeaderField("aMoErrMsg");
				if(compileMsg != null){
					compileMsg = URLDecoder.decode(compileMsg);
		    	}
				
				int rs = -1;
				String msg = "编译出错，请检查源代码！";
				postResult(rs, msg);
				if(compileMsg != null){
					AmoLog.error("aMo", "编译出错:" + compileMsg);
				}
			}else if (response != 200) {
				int rs = -1;
				String msg = "网络访问出错:" + response;
				postResult(rs, msg);
			}else{
				this.activity.pluginStream = connection.getInputStream();
				this.activity.pluginPath = strSvcURL;
				PluginManager.appId = strAppID;
				
				int rs = 1;
				String msg = "ok";
				postResult(rs, msg);
			}
		} catch (Exception e) {
			int rs = -1;
			String msg = "网络不给力，非常抱歉!";
			postResult(rs, msg);
			
			AmoLog.error("aMo", "网络不给力:" + e.getMessage());
		}
	}
}
