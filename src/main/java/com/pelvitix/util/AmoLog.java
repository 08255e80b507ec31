/*
 * Logging helpers over android.util.Log: info always logs, debug logs only while
 * PluginManager.debugFlag is set, and error logs and then forwards the message. An error goes to
 * the registered StringCallback when one is set. Otherwise it is appended to a daily file in the
 * aMo/Log folder on external storage, the same folder and naming CrashHandler uses. The lock
 * object keeps the listener from being swapped while a message is being delivered.
 */
package com.pelvitix.util;

import android.os.Environment;
import android.util.Log;

import com.pelvitix.PluginManager;
import com.pelvitix.StringCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

/**
 * 日志
 */
public final class AmoLog {

	static StringCallback listener = null;

	static String lock = "123";

	public static StringBuilder logBuffer = new StringBuilder();

	/**
	 * Builds toString, then the message if there is one, then one tab-indented "at" line per stack
	 * frame, then a single "Caused by:" line with only the cause's toString, which reads "null"
	 * when there is no cause.
	 */
	public static String formatException(Exception exception) {
		String msg = "";
		msg += exception.toString();

		if (exception.getMessage() != null) {
			msg += " msg:" + exception.getMessage();
		}
		msg = msg + "\r\n";

		StackTraceElement[] datas = exception.getStackTrace();
		if (datas != null) {
			for (StackTraceElement ste : datas) {
				msg += "\tat " + ste + "\r\n";
			}
		}

		Throwable causes = exception.getCause();
		msg += "Caused by: " + causes + "\r\n";

		return msg;
	}
	
	/**
	 * 设置回调接口
	 * @param pListener
	 */
	public static void setListener(StringCallback pListener) {
		synchronized (lock) {
			listener = pListener;
		}
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	/**
	 * 调试输出
	 * @param tag
	 * @param msg
	 */
	public static void debug(String tag, String msg) {
		if(PluginManager.debugFlag)
		{
			Log.d(tag, msg);
		}
	}

	/**
	 * 错误输出
	 * @param tag
	 * @param msg
	 */
	public static void error(String tag, String msg) {
		Log.e(tag, msg);
		
		synchronized (lock) {
			try {
				// With a listener set, the message goes only to it and no file is written;
				// anything the listener throws is caught below and printed.
				if (listener != null) {
					listener.onResult(msg);
				} else {
					try {
						Date d = new Date();
						d.setTime(System.currentTimeMillis());
						// Prefix is the wall-clock time to the millisecond, e.g. 09:05:07_042.
						String _prefix = String.format("%02d:%02d:%02d_%03d",
								d.getHours(), d.getMinutes(), d.getSeconds(),
								d.getTime() % 1000);

						StringBuilder sb = new StringBuilder(_prefix);
						sb.append(" ").append(PluginManager.packageName).append("\r\n").append(msg)
								.append("\r\n");

						String _path = Environment.getExternalStorageDirectory()
								.getPath() + "/aMo/";
						File path = new File(_path);
						if (!path.exists())
							path.mkdir();
						_path = _path.concat("Log/");
						path = new File(_path);
						if (!path.exists())
							path.mkdir();

						// Date counts years from 1900 and months from zero, hence the offsets;
						// there is one file per day, opened in append mode.
						String reportFileName = "err_"
								+ String.format("%04d%02d%02d", d.getYear() + 1900, 
										d.getMonth() + 1, d.getDate()) + ".txt";
						File f = new File(path, reportFileName);

						FileOutputStream trace = new FileOutputStream(f, true);
						try {
							trace.write(sb.toString().getBytes());
							trace.flush();
						} finally {
							trace.close();
						}
					} catch (Exception e) {
						Log.e(tag, "an error occured while writing report file...",
								e);
					}
				}
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}

	}
}
