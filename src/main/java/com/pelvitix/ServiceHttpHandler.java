/*
 * Handles HTTP results posted by ServiceController.onResult: the request's parameter object
 * locates its thread in httpTasks, and the script callback receives {sender, action, message}.
 */
package com.pelvitix;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelvitix.script.ByteContent;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AmoLog;
import com.pelvitix.util.AmoUtils;

/**
 * 服务脚本HTTP请求的结果处理(同HttpResultHandler): 在服务线程上调用请求的callback
 */
final class ServiceHttpHandler extends Handler {
	final ServiceController controller;

	ServiceHttpHandler(ServiceController controller) {
		this.controller = controller;
	}

	@Override
	public final void handleMessage(Message msg) {
		Bundle b = msg.getData();
		int action = b.getInt("result");
		ScriptObject data = (ScriptObject) b.getSerializable("httpInfo");
		HttpRequestThread th = data == null ? null : (HttpRequestThread) controller.httpTasks.get(data);
		// Results for requests no longer tracked or no longer running are dropped.
		if (th == null || !th.running)
			return;
		// Codes 2, -1 and -100 end the request, so its entry is removed; -100 additionally reaches
		// no callback.
		if (action == 2 || action == -1 || action == -100) {
			controller.httpTasks.remove(data);
			if (action == -100)
				return;
		}
		// A non-empty body whose content type contains application/json, in any case, is parsed
		// into responseObj; a parse failure leaves responseObj null.
		if (action == 2 && data.getInt("downloadLength") > 0
				&& data.getString("contentType").toLowerCase().indexOf("application/json") >= 0) {
			byte[] bytes = ((ByteContent) data.get("responseBytes")).getBytes();
			try {
				data.put("responseObj", AmoUtils.parseJson(new String(bytes, 0, bytes.length, "utf-8")));
			} catch (Exception e) {
				AmoLog.error("aMo", "application/json 内容解析出错:" + e.getMessage());
				data.put("responseObj", null);
			}
		}
		ScriptObject result = new ScriptObject(ScriptObject.PROTOTYPE);
		result.put("sender", data);
		result.put("action", action);
		result.put("message", b.getString("message"));
		controller.callFunction((EventTarget) data.get("callback"), new Object[] { result }, "http callback");
	}
}
