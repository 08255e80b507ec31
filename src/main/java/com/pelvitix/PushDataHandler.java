package com.pelvitix;

import android.os.Handler;
import android.os.Message;

final class PushDataHandler extends Handler {
	
	PushDataHandler(PushNoticeService service) {
		
		this.service = service;
	}

	@Override
    public final void handleMessage(Message msg) {
    	super.handleMessage(msg);
    	    	
    	// The key names the JSON object that sendPnsRequest put in PluginManager.pushDataCache.
    	String key = msg.getData().getString("svcDataKey");
       
        myBroadcastReceiver.callService("PushNotice", service, null, key);    	
    }
	
	final PushNoticeService service;
}
