/*
 * Checks every 30 seconds whether the app is in front and records the time if so. The check runs
 * only while the screen is on, and the app counts as in front when its package owns the front
 * task. When it is, the handler stamps the service's lastActiveTime. It then calls
 * scheduleActiveCheck, which queues the next run, so each run keeps the loop going.
 */
package com.pelvitix;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Date;
import java.util.List;

import com.pelvitix.util.AmoLog;

final class ActiveCheckHandler extends Handler {
	
	ActiveCheckHandler(PushNoticeService service) {
		
		this.service = service;
	}

	@Override
    public final void handleMessage(Message msg) {
    	super.handleMessage(msg);
    	
    	try {
    		boolean isActive = false;
    		
    		if (service.isScreenOn()) {
    			//手机亮着时，才考虑是否为主窗口
    			ActivityManager am = (ActivityManager)service.getSystemService(Context.ACTIVITY_SERVICE);
    			// Only the single most recent task is requested, and the app is active only when
    			// that task's top activity has this package's name.
    			List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
    			
    			if (taskList.size() > 0 &&
    				service.getPackageName().equals(taskList.get(0).topActivity.getPackageName())) {
    				isActive = true;
    			}  				
    		}
    		
    		if (isActive) {
    			
    			Log.d("aMo", "App Actived Pid:" + android.os.Process.myPid() + " Tid:" + android.os.Process.myTid());
    			
    			service.lastActiveTime = (new Date()).getTime();
    		}    		
    		
    		// Rescheduling happens only when the steps above finish without throwing; an exception
    		// skips it and no further check is queued.
    		service.scheduleActiveCheck();
    		
    	} catch (Exception e) {
    		AmoLog.error("aMo", "PushNotice msgHander异常:" + e.getMessage());
    	}
    }
	
	final PushNoticeService service;
}
