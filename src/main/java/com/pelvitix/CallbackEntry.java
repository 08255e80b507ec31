/*
 * Bundles the result callback with the opened form's name and input data.
 */
package com.pelvitix;

import com.pelvitix.script.EventTarget;
import com.pelvitix.script.ScriptObject;

/**
 * 等待返回结果的调用信息, hashCode作为startActivityForResult的请求码
 */
final class CallbackEntry {
	EventTarget callback;// 结果回调函数
	String formName;// 打开的窗口名
	ScriptObject dataSource;// 打开窗口时传入的数据
}
