/*
 * Starts DaemonService with the service name, the data object and, when given, the pushDataCache
 * key as intent extras.
 */
package com.pelvitix;

import android.content.Context;
import android.content.Intent;

import com.pelvitix.script.ScriptObject;

/**
 * 把数据交给DaemonService的服务脚本(svcHandle): data直接传递，svcDataKey为PluginManager.pushDataCache中数据的键
 */
final class myBroadcastReceiver {

	static void callService(String svcName, Context context, ScriptObject data, String svcDataKey) {
		Intent intent = new Intent(context, DaemonService.class);
		intent.putExtra("svcName", svcName);
		intent.putExtra("dataSource", data);
		// A null key adds no extra.
		if (svcDataKey != null)
			intent.putExtra("svcDataKey", svcDataKey);
		context.startService(intent);
	}
}
