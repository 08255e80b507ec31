/*
 * Loads the default plugin for the push service on this handler's thread, whatever message
 * arrives. It logs an error when PluginManager.loadDefaultPlugin returns false.
 */
package com.pelvitix;

import android.os.Handler;
import android.os.Message;

import com.pelvitix.util.AmoLog;

final class PluginLoadHandler extends Handler {
	
	PluginLoadHandler(PushNoticeService service) {
		
		this.service = service;
	}

	@Override
    public final void handleMessage(Message msg) {
    	super.handleMessage(msg);
		
		if (!PluginManager.loadDefaultPlugin(service)) {
			AmoLog.error("aMo", "PushNoticeService loadDefaultPulgin失败!!!");	
		}
    	
    }
	
	final PushNoticeService service;
}
