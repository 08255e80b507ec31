/*
 * Runs socket work on a Handler. Message code 1 is a heartbeat tick that either closes an idle
 * connection or sends a ping and schedules the next tick. Every other code carries a Bundle with
 * an action and data, which becomes a script event passed to the connection's callback.
 */
package com.pelvitix.bridge;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelvitix.ActivityCreator;
import com.pelvitix.DaemonService;
import com.pelvitix.script.ScriptObject;

import java.io.Serializable;
import java.util.Calendar;

final class SocketMessageHandler extends Handler {
	
	final SocketModule conn;
	
	SocketMessageHandler(SocketModule conn) {
		this.conn = conn;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		
		if (msg.what == 1) { // at Socket heartbeat event
			if (conn.socket == null || conn.socket.isConnected() == false
					|| conn.socket.isOutputShutdown()) {
				return;
			}

			long curtime = Calendar.getInstance().getTime().getTime();

			// Idle means no activity for longer than readTimeout. The running flag is checked and
			// cleared under the connection's lock, so "closed" is posted at most once per running
			// period.
			if (curtime - conn.lastActivityTime > conn.readTimeout) {
				// if no read,send, automatic close socket.
				conn.closeSocket();
				synchronized (conn) {
					if (conn.running) {
						conn.postEvent("closed", null);
					}
					conn.running = false;
				}
			} else {
				// The heartbeat chain goes on only while sendPing returns true; a false result
				// ends the ticks.
				if (conn.sendPing()) {
					conn.scheduleHeartbeat();
				}

			}

		}
		else {
			if(conn.callbackCommand != null){
				Bundle b = msg.getData();
				String action = b.getString("action");
				Serializable obj = b.getSerializable("data"); 
				ScriptObject evt = new ScriptObject(ScriptObject.PROTOTYPE);
				evt.put("sender", conn);
				evt.put("action", action);
				evt.put("data", obj);
				
				if(conn.context instanceof ActivityCreator){
					ActivityCreator ac = (ActivityCreator)conn.context;
					ac.invokeCallback(conn.callbackCommand, new Object[] { evt });
				}
				else if(conn.context instanceof DaemonService){
					if(conn.listener != null){
						conn.listener.callFunction(conn.callbackCommand, new Object[] { evt }, "socket callback");
					}
				}
			}
		}
		
	}
}
