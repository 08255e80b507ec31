/*
 * Runs on each push-service timer tick. If the screen is on and this package owns the front task,
 * it stamps the service's lastActiveTime. Until PluginManager.pluginReady is set, it asks the
 * service to load the plugin; after that, it tries a push request.
 */
package com.pelvitix;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Date;
import java.util.List;
import java.util.TimerTask;

import com.pelvitix.util.AmoLog;

final class PushNoticeTimerTask extends TimerTask {
	
	PushNoticeTimerTask(PushNoticeService service) {
		
		this.service = service;
	}

	@Override
	public final void run() {
		
		try {
			
				boolean isActive = false;
    		
    			if (service.isScreenOn()) {
    				//手机亮着时，才考虑是否为主窗口
    				ActivityManager am = (ActivityManager)service.getSystemService(Context.ACTIVITY_SERVICE);
    				List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
    			
    				if (taskList.size() > 0 &&
    					service.getPackageName().equals(taskList.get(0).topActivity.getPackageName())) {
    					isActive = true;
    				}  				
    			}
    		
    			if (isActive) {
    				service.lastActiveTime = (new Date()).getTime();
    			}    		
    			
    			// Plugin loading is posted to a handler, while the push request runs directly on
    			// this timer thread; any exception only logs, and the timer keeps ticking.
    			if (!PluginManager.pluginReady) {
    				service.requestPlugin();
    			}    			
    			else {
    				service.tryPushRequest();
    			}
    			
		
		} catch (Exception e) {
			
			AmoLog.error("aMo", "PushNotice timerRun异常:" + e.getMessage());
		}    			
	}

	final PushNoticeService service;

}
