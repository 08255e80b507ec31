/*
 * Installs itself as the process-wide uncaught-exception handler. A crash is logged, shown as a
 * toast and written with its stack trace to a daily report file, and then the process is killed.
 * getInstance returns one lazily created instance. init must run first because it stores the
 * Context that the toast and device-info collection read. Package and Build details are gathered
 * into the deviceInfo properties together with the trace.
 */
package com.pelvitix.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Properties;

/**
 * 全局未捕获异常处理：提示、收集设备信息并把堆栈写入日志文件
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance;

	private Thread.UncaughtExceptionHandler defaultHandler;

	private Properties deviceInfo = new Properties();

	Context context;

	public static CrashHandler getInstance() {
		if (instance == null)
			instance = new CrashHandler();
		return instance;
	}

	private CrashHandler() {
	}

	public final void init(Context appContext) {
		context = appContext;
		// Read before this instance replaces it, so the handler that was installed earlier is
		// kept.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable ex) {
		// A null throwable skips reporting but still reaches the delay and the kill below.
		if (ex != null) {
			String msg = ex.getLocalizedMessage();
			Log.e("aMo", "程序出错啦:" + msg);
			new ToastThread(this, msg).start();
			collectDeviceInfo(context);
			saveReport(ex);
		}
		try {
			// The five-second pause gives the toast thread time to show its message before the
			// process ends.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			Log.e("CrashHandler", "Error : ", e);
		}
		Process.killProcess(Process.myPid());
		System.exit(10);
	}

	private String saveReport(Throwable ex) {
		String reportFileName = null;
		StringWriter stackTrace = new StringWriter();
		PrintWriter bw = new PrintWriter(stackTrace);
		Throwable cause = ex;
		// Walks the cause chain, printing each throwable's trace in turn into one buffer.
		do {
			cause.printStackTrace(bw);
			cause = cause.getCause();
		} while (cause != null);
		String errorMsg = stackTrace.toString();
		bw.close();
		deviceInfo.put("STACK_TRACE", errorMsg);
		try {
			Date d = new Date();
			d.setTime(System.currentTimeMillis());
			String _prefix = String.format("%02d:%02d:%02d_%03d", d.getHours(),
					d.getMinutes(), d.getSeconds(), d.getTime() % 1000);

			StringBuilder sb = new StringBuilder(_prefix);
			sb.append("\r\n").append(errorMsg).append("\r\n");

			String _path = Environment.getExternalStorageDirectory().getPath()
					+ "/aMo/";
			File path = new File(_path);
			if (!path.exists())
				path.mkdir();
			_path = _path.concat("Log/");
			path = new File(_path);
			if (!path.exists())
				path.mkdir();

			// Same err_ plus year-month-day name as AmoLog, so both append to one file per day.
			reportFileName = "err_"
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
			Log.e("CrashHandler", "an error occured while writing report file...", e);
			// Returns the file name on success and null when creating the folders or writing
			// fails.
			reportFileName = null;
		}
		return reportFileName;
	}

	/**
	 * 收集程序崩溃的设备信息
	 * 
	 * @param ctx
	 */
	private void collectDeviceInfo(Context ctx) {
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				// A missing versionName is recorded as "not set".
				deviceInfo.put("versionName",pi.versionName == null ? "not set" : pi.versionName);
				deviceInfo.put("versionCode", pi.versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("CrashHandler", "Error while collect package info", e);
		}

		// 使用反射来收集设备信息.在Build类中包含各种设备信息,
		// 例如: 系统版本号,设备生产商 等帮助调试程序的有用信息
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				// Build fields are static, so get(null) reads them; each field has its own catch,
				// so one failure does not stop the rest.
				deviceInfo.put(field.getName(), field.get(null));
				Log.d("CrashHandler", field.getName() + " : " + field.get(null));
			} catch (Exception e) {
				Log.e("CrashHandler", "Error while collect crash info", e);
			}
		}
	}
}
