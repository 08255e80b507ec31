/*
 * Maps two script commands to Android work for an activity. The shared commands prototype binds
 * "alert" to op 201 and "AppExit" to op 202, and dispatch runs the matching branch; any other op
 * goes to ScriptObject. alert shows a toast. AppExit stops the app's services, broadcasts the
 * package exit action, finishes the activity and resets PluginManager's shared state.
 */
package com.pelvitix;

import android.content.Intent;

import com.pelvitix.script.BridgeValues;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AmoUtils;

/**视图页面事件命令回调处理*/
public final class AppCommandHandler extends ScriptObject {
	
	ActivityCreator activity;
	
	/**
	 * Built once in the static block and shared as the prototype of every handler instance.
	 */
	static final ScriptObject commands;
	
	static {
		
		commands = new ScriptObject(PROTOTYPE)
				.defineMethod("alert", new EventTarget(201, 2))
				.defineMethod("AppExit", new EventTarget(202, 0));
 	}
	
	public AppCommandHandler(ActivityCreator activity) {
		
		super(commands);
		
		this.activity = activity;
		// The scope is whatever BridgeValues reports as current when this constructor runs.
		this.scope = BridgeValues.currentScope();
	}
	
	@Override
	public final void dispatch(int op, JsonArray s, int p, int count) {
		switch (op) {
		case 201:
			{			
				// Script arguments start at p + 2: the message is at p + 2 and the long-duration
				// flag at p + 3.
				String msg = s.getString(p + 2);
				boolean longDuration = s.getBoolean(p + 3);
				
				AmoUtils.showToast(activity, msg, longDuration);
				
				break;
			}
			
		case 202: { 
			    
				Intent intent = new Intent(activity, DownloadService.class);
				activity.stopService(intent);
				
				// Failures while stopping the daemon and push services are ignored, so the exit
				// sequence still reaches the broadcast and finish.
				try {	 													        	
		        	Intent dIntent = new Intent(activity, DaemonService.class);
		        	activity.stopService(dIntent);				    		
		    	
		        } catch (Exception e) {}
				
				try {		    		
		        	Intent pIntent = new Intent(activity, PushNoticeService.class);	    		
		        	activity.stopService(pIntent);
		        	
		        } catch (Exception e) {}
				
				// The action is the package name plus ".exit", e.g. a package a.b gives a.b.exit.
				String exitAction = activity.getPackageName() + ".exit";
				
				Intent exitIntent = new Intent(exitAction);				    		
			  	activity.sendBroadcast(exitIntent);				        
			  	activity.finish();
				
				PluginManager.dataStore.clear();
				PluginManager.pluginReady = false;
				PluginManager.httpBytesReceived = 0;
				PluginManager.httpBytesSent = 0;
				PluginManager.requestParams = null;
				
				// PushNoticeService was stopped above and is started again only when pushInterval
				// is above zero, so polling continues after the activity exits.
				if (PluginManager.pushInterval > 0) {
					Intent pIntent = new Intent(activity, PushNoticeService.class);		    													        	
					activity.startService(pIntent);
				}
				 
			  	break;
			}
				
		default:
			super.dispatch(op, s, p, count);
			break;
		}
	}

}
