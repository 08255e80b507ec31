/*
 * Finishes the owning activity when the exit broadcast arrives and unregisters the activity's
 * exitReceiver. It ends the whole process with System.exit only when the activity's authorized
 * flag is set.
 */
package com.pelvitix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadCast退出事件监听器
 *
 */
final class ExitReceiver extends BroadcastReceiver {
	
	ExitReceiver(ActivityCreator activity) {
		
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
        
		activity.finish();
		
		// Unregistering a receiver that is not registered throws IllegalArgumentException, which
		// is ignored here.
		try {
			 													        	
        	//取消退出广播事件
        	activity.unregisterReceiver(activity.exitReceiver);				    		
	    	
        } catch (Exception e) {}
	      
	    if (activity.authorized) {
	    	System.exit(0);
	    }
		
	}

	final ActivityCreator activity;
	
}
