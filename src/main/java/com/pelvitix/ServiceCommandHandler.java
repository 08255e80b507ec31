/*
 * Gives scripts under DaemonService commands, bound in the shared commands prototype to ops
 * 201–210. dispatch turns them into toasts, stopping the service, broadcast registration and
 * sending, and one-shot timers. A timer is a Message sent through the ServiceController's
 * timerHandler. It is kept in timerCallbacks under the message's hashCode, which is also the id
 * returned to the script. Ops not handled here fall back to ScriptObject.
 */
package com.pelvitix;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.pelvitix.script.BridgeValues;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AmoLog;
import com.pelvitix.util.AmoUtils;

/**服务事件命令回调处理*/
public final class ServiceCommandHandler extends ScriptObject {
	
	DaemonService daemonService;
	
	ServiceController controller;
	
	static final ScriptObject commands;
	
	static {
		
		commands = new ScriptObject(PROTOTYPE)
				.defineMethod("alert", new EventTarget(201, 1))
				.defineMethod("serviceExit", new EventTarget(202, 0))
				.defineMethod("serviceStart", new EventTarget(203, 0))
				.defineMethod("serviceStop", new EventTarget(204, 0))
				.defineMethod("registerBroadcast", new EventTarget(207, 2))
				.defineMethod("broadcastMsg", new EventTarget(208, 2))
				.defineMethod("setTimeout", new EventTarget(209, 2))
				.defineMethod("clearTimeout", new EventTarget(210, 1));					
 	}
	
	public ServiceCommandHandler(DaemonService daemonService, ServiceController controller) {
		
		super(commands);
		
		this.daemonService = daemonService;
		this.controller = controller;
		this.scope = BridgeValues.currentScope();
		
		// Field initializers run before this constructor body, so bridge already exists when slot
		// 0 is set.
		bridge.set(0, this);
		
	}
	
	JsonArray bridge = new JsonArray();
	
	@Override
	public final void dispatch(int op, JsonArray s, int p, int count) {
		switch (op) {
		case 201:
			{			
				// Arguments start at p + 2; alert reads only the message and always shows a short
				// toast.
				String msg = s.getString(p + 2);
				
				AmoUtils.showToast(daemonService, msg, false);
				
				break;
			}
			
		case 202: {
				daemonService.stopSelf();
		    	break;
			}
		
		case 203: {
			break;
	    }
		
		case 204: {
				// Only the pending-timer map is emptied; messages already queued in timerHandler
				// are not removed here.
				controller.timerCallbacks.clear();				
				
		    	break;
			}
		
		case 207: {
			
			Object name = s.getAt(p + 2);
			Object callback = s.getAt(p + 3);
			
			// A missing name, or a callback that is not an EventTarget, only shows a toast and
			// registers nothing.
			if (name == null ||  !(callback instanceof EventTarget)) {
				AmoUtils.showToast(daemonService, "registerBroadcast函数和事件名称不能为空", false);
				
			} else {
			
				controller.registerAction(BridgeValues.asString(name), (EventTarget)callback);
			}
			break; 
		}	

		case 208: {
			
			Object name = s.getAt(p + 2);
			Object param = s.getAt(p + 3);
			
			if (name == null) { 
				AmoLog.error("aMo", "broadcastMsg事件名称不能为空");
			} else {				

				String action = BridgeValues.asString(name);
				// Names with an @sys: prefix are sent without it; others are namespaced, e.g.
				// refresh becomes <package>.cmd.refresh.
				if (action.startsWith("@sys:")) {
					action = action.substring(5);
				} else {					
					action = daemonService.getPackageName() + ".cmd." + action;					
				}
			
				Intent intent = new Intent();
				intent.setAction(action);
												
				if (param != null) {
					// The parameter travels as JSON text in the data extra; with no parameter the
					// extra is absent.
					intent.putExtra("data", BridgeValues.toJson(param));
				}
				
				daemonService.sendBroadcast(intent);
			}
			break; 
			}	
		case 209: {

			Object callback = s.getAt(p + 2);
			int delay = s.getInt(p + 3);
			int timerId = 0;
			
			if(!(callback instanceof EventTarget)){
				AmoLog.error("aMo", "setTimeout参数1必须为function");
	    	}
			else{
				
				// A negative delay is treated as zero, so the callback runs as soon as the handler
				// reaches it.
				if (delay < 0) {
					delay = 0;
				}

				//以消息的hashCode作为定时器id
				Message msg = controller.timerHandler.obtainMessage();
				// The callback rides in the message's Bundle as a Serializable, and the message is
				// recorded in timerCallbacks before sending, so its id is known before it can
				// fire.
				Bundle bundle = new Bundle();
				bundle.putSerializable("callback", (EventTarget)callback);
				msg.setData(bundle);
				controller.timerCallbacks.put(msg.hashCode(), msg);
				controller.timerHandler.sendMessageDelayed(msg, delay);
				timerId = msg.hashCode();
			}
			
			// The id is written back at s[p]; it stays 0 when the callback was not a function, and
			// clearTimeout treats 0 as no timer.
			s.set(p, timerId);
			
			break; 
		}
		case 210: {
			
			int id = s.getInt(p + 2);			
			
			// Clearing id 0 or an id not in the map does nothing.
			if(id != 0){
				if (controller.timerCallbacks.get(id) != null) {
					controller.timerCallbacks.remove(Integer.valueOf(id));
				}
			}
			
			break;
		}
			
		default:
			super.dispatch(op, s, p, count);
			break;
		}
	}

}
