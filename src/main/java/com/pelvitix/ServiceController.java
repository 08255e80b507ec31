/*
 * Runs one service script: callFunction calls a script function with the script object as this,
 * and svcHandle data, broadcasts, timers and HTTP results all end there. HTTP results come from
 * other threads through onResult and are posted to handler. Script errors are mapped back to
 * source positions via chunkTable.
 */
package com.pelvitix;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptException;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AmoLog;

import java.util.Hashtable;

/**
 * 一个服务脚本的运行实例(DaemonService中每个connectId一个)，相当于页面的ActivityCreator
 */
public final class ServiceController implements ResultCallback {
	DaemonService service;
	String action;// 服务名称
	ServiceCommandHandler script;// 脚本的全局对象
	ValueHolder[] chunkTable;// 脚本行号对应表
	EventTarget callback;// 加载的脚本
	Object svcHandle;// 脚本的svcHandle函数
	boolean paused;// autoStop="true"
	Handler timerHandler = new ServiceTimerHandler(this);// setTimeout回调
	Hashtable timerCallbacks = new Hashtable();// 定时器id -> Message
	Handler handler = new ServiceHttpHandler(this);// HTTP请求回调处理
	Hashtable httpTasks = new Hashtable();// 请求参数 -> HttpRequestThread
	Hashtable actionCallbacks = new Hashtable();// registerBroadcast登记的回调函数
	BroadcastReceiver actionReceiver = new ServiceBroadcastReceiver(this);

	ServiceController(DaemonService service) {
		this.service = service;
	}

	/**
	 * 向服务发数据: 调用脚本的svcHandle(data)
	 */
	final void sendToService(ScriptObject data) {
		callFunction((EventTarget) svcHandle, new Object[] { data }, "svcHandle");
	}

	/**
	 * 以脚本全局对象为this调用回调函数, tag用于错误信息
	 */
	public final void callFunction(EventTarget fn, Object[] arg, String tag) {
		if (fn == null) {
			AmoLog.error("aMo", action + "回调函数不能为null:" + tag);
			return;
		}
		try {
			EventTarget f = new EventTarget(fn, script);
			JsonArray argvs = new JsonArray();
			// Argument layout: slots 0 and 1 hold the script object, slot 2 the bound function,
			// and real arguments start at slot 3.
			argvs.set(0, script);
			argvs.set(1, script);
			argvs.set(2, f);
			int argc = arg == null ? 0 : arg.length;
			for (int i = 0; i < argc; i++)
				argvs.set(i + 3, arg[i]);
			f.execute(argvs, 1, argc);
		} catch (ScriptException se) {
			reportError(tag + "执行出错:", se);
		} catch (Exception e) {
			AmoLog.error("aMo", action + " " + tag + "执行出错:" + AmoLog.formatException(e));
		}
	}

	/**
	 * 以脚本行号对应表定位脚本的错误位置
	 */
	final void reportError(String errInfo, ScriptException ex) {
		if (chunkTable != null) {
			int line = ex.getLine();
			for (int i = 0; i < chunkTable.length; i++) {
				if (line <= chunkTable[i].length) {
					AmoLog.error("aMo", chunkTable[i].text + "第" + (line + chunkTable[i].start - 1) + "行"
							+ ex.getSourceText());
					return;
				}
				line -= chunkTable[i].length;
			}
		}
		// Without a table, or when the line lies past all chunks, only the message is logged.
		AmoLog.error("aMo", errInfo + ex.getMessage());
	}

	/**
	 * 登记广播回调: "@sys:"开头的为系统广播，其余为"<包名>.cmd.<name>"
	 */
	final void registerAction(String name, EventTarget cb) {
		boolean sys = name.startsWith("@sys:");
		// Both kinds are keyed by the bare command, matching commandName: "@sys:X" is stored as X,
		// plain "n" as n with the filter "<package>.cmd.n".
		String command = sys ? name.substring(5) : name;
		actionCallbacks.put(command, cb);
		service.registerReceiver(actionReceiver, new IntentFilter(sys ? command : service.getPackageName() + ".cmd." + name));
	}

	@Override
	public final void onResult(int result, String msg, ScriptObject userobj, String url) {
		// Called from the request thread; posting the result makes ServiceHttpHandler run the
		// callback on the handler's thread.
		Message h = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("result", result);
		b.putString("message", msg);
		b.putSerializable("httpInfo", userobj);
		h.setData(b);
		handler.sendMessage(h);
	}
}
