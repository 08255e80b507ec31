/*
 * Exposes device and app services to scripts: each script-visible method name in a shared table
 * maps to a numeric id, and dispatch switches on that id, reads the arguments from the caller
 * array and writes the result back into it. Most cases are thin wrappers over Android system
 * services, while a few build bridge objects that scripts keep and call later. Whether the object
 * lives in an activity or in a DaemonService decides how HTTP requests run, and the host
 * controller is handed to the location, socket and search bridges. Several cases read or reset
 * static state held in PluginManager.
 */
package com.pelvitix;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.aMoClient2.aMoCore.R;
import com.pelvitix.bridge.AnalyticsBridge;
import com.pelvitix.bridge.DatabaseWrapper;
import com.pelvitix.bridge.DownloadTaskBridge;
import com.pelvitix.bridge.CloseBridge;
import com.pelvitix.bridge.LocationBridge;
import com.pelvitix.bridge.MapSearchModule;
import com.pelvitix.bridge.NetworkBridge;
import com.pelvitix.bridge.SensorModule;
import com.pelvitix.bridge.SocketModule;
import com.pelvitix.bridge.StatisticsModule;
import com.pelvitix.bridge.VpnModule;
import com.pelvitix.script.BridgeValues;
import com.pelvitix.script.ByteContent;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AesCipher;
import com.pelvitix.util.AmoLog;
import com.pelvitix.util.AmoUtils;
import com.pelvitix.util.Base64Util;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.w3c.dom.Element;

/**
 * Script-facing utility object; all behaviour is reached through dispatch, and ids it does not
 * handle fall through to the superclass.
 */
public final class ActivityUtils extends ScriptObject {
	/**
	 * Each entry binds a script name to an EventTarget whose first number is the id dispatch
	 * switches on; the second number matches the number of arguments the case reads in most
	 * entries, e.g. sendMsg has 3 and case 105 reads base+2 to base+4. Because the table is
	 * static, every instance shares it.
	 */
	static final ScriptObject methodTable = new ScriptObject(PROTOTYPE)
			.defineMethod("getPhoneInfo", new EventTarget(100, 1))
			.defineMethod("getPreferences", new EventTarget(101, 1))
			.defineMethod("setPreferences", new EventTarget(102, 2))
			.defineMethod("clearPreferences", new EventTarget(103, 0))
			.defineMethod("getAppMetaData", new EventTarget(310, 1))
			.defineMethod("openFile", new EventTarget(104, 2))
			.defineMethod("sendMsg", new EventTarget(105, 3))
			.defineMethod("debug", new EventTarget(201, 1))
			.defineMethod("openHttp", new EventTarget(220, 2))
			.defineMethod("startService", new EventTarget(221, 2))
			.defineMethod("stringToBytes", new EventTarget(222, 2))
			.defineMethod("base64ToBytes", new EventTarget(240, 1))
			.defineMethod("navigate", new EventTarget(223, 1))
			.defineMethod("getPackageInfo", new EventTarget(224, 1))
			.defineMethod("MD5", new EventTarget(225, 1))
			.defineMethod("AESEncrypt", new EventTarget(238, 2))
			.defineMethod("AESDecrypt", new EventTarget(239, 2))
			.defineMethod("htmlEncode", new EventTarget(236, 1))
			.defineMethod("htmlDecode", new EventTarget(237, 1))
			.defineMethod("urlEncode", new EventTarget(243, 2))
			.defineMethod("urlDecode", new EventTarget(244, 2))
			.defineMethod("clearCache", new EventTarget(226, 0))
			.defineMethod("clearAppData", new EventTarget(241, 0))
			.defineMethod("getClipboardText", new EventTarget(228, 0))
			.defineMethod("setClipboardText", new EventTarget(227, 1))
			.defineMethod("getStartParams", new EventTarget(229, 1))
			.defineMethod("setStartParams", new EventTarget(234, 1))
			.defineMethod("getRunningTask", new EventTarget(230, 0))
			.defineMethod("getRunningService", new EventTarget(231, 0))
			.defineMethod("getInstalledApps", new EventTarget(242, 0))
			.defineMethod("getInstalledPackages", new EventTarget(316, 0))
			.defineMethod("isRunTest", new EventTarget(232, 0))
			.defineMethod("hideIM", new EventTarget(233, 0))
			.defineMethod("showNotification", new EventTarget(260, 2))
			.defineMethod("hideNotification", new EventTarget(261, 1))
			.defineMethod("regTest", new EventTarget(270, 2))
			.defineMethod("regReplace", new EventTarget(271, 3))
			.defineMethod("getTextSize", new EventTarget(272, 2))
			.defineMethod("isUsingNetwork", new EventTarget(235, 0))
			.defineMethod("appIconBadgeNum", new EventTarget(293, -1))
			.defineMethod("keepScreenOn", new EventTarget(295, 1))
			.defineMethod("openDatabase", new EventTarget(300, 1))
			.defineMethod("deleteDatabase", new EventTarget(301, 1))
			.defineMethod("getDownloadTasker", new EventTarget(302, 0))
			.defineMethod("getNetConnectivityManager", new EventTarget(303, 0))
			.defineMethod("getLocationManager", new EventTarget(304, 0))
			.defineMethod("getGoogleAnalyticsTracker", new EventTarget(305, 0))
			.defineMethod("getCnzzAnalytics", new EventTarget(309, 0))
			.defineMethod("getSensor", new EventTarget(306, 1))
			.defineMethod("getGarsadexVpn", new EventTarget(307, 0))
			.defineMethod("getSocket", new EventTarget(308, 1))
			.defineMethod("playAudio",new EventTarget(311, 1))
			.defineMethod("setSvcUrl",new EventTarget(313,1))
			.defineMethod("addSysDownload", new EventTarget(314, 1))
			.defineMethod("getBaiduSearchUtils", new EventTarget(315, 1))
			.defineMethod("setSystemProperty", new EventTarget(317, 2));
	/**
	 * Drives most cases; its runtime type (ActivityCreator, DaemonService, Activity) selects
	 * branches in openHttp and hideSoftKeyboard.
	 */
	Context context;
	
	/**
	 * Stays null unless assigned; openHttp only takes its service branch when this is set, and it
	 * is passed on to location, socket and search bridges.
	 */
	public ServiceController host = null;
	
	/**
	 * The shared method table is passed as the prototype, so every instance resolves the same
	 * script methods.
	 */
	public ActivityUtils(Context context) {
		super(methodTable);
		this.context = context;
	}

	/**
	 * Guards startService against service names that escape the services directory, which is
	 * resolved against the process working directory.
	 */
	private static boolean isInServicesDir(String svcName) {
		try {
			// Both paths are canonicalised so that "..", "." and symbolic links are resolved
			// before the prefix comparison.
			File base = new File("services").getCanonicalFile();
			File target = new File(base, svcName + ".xml").getCanonicalFile();
			// Appending the separator stops a sibling such as "services2" from matching the
			// "services" prefix; "sync" gives services/sync.xml and passes, while "../conf"
			// resolves beside services and returns false.
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

    /**
     * Lists every installed package, not only launchable ones, as objects with name, version and
     * install/update times; any exception is logged and null is returned rather than a partial
     * list.
     */
    private JsonArray getInstalledPackages() {
        try {
            JsonArray installedApps = new JsonArray();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<PackageInfo> resolveInfos = context.getPackageManager().getInstalledPackages(0);
            for (int i = 0; i < resolveInfos.size(); i++) {
                PackageInfo packageInfo = resolveInfos.get(i);

                ScriptObject pkg = new ScriptObject(ScriptObject.PROTOTYPE);

                pkg.put("packageName", packageInfo.packageName);
                pkg.put("versionName", packageInfo.versionName);
                // versionCode is boxed as Integer, while the two time fields are stored as the
                // long millisecond values PackageInfo holds.
                pkg.put("versionCode", Integer.valueOf(packageInfo.versionCode));
                pkg.put("firstInstallTime", packageInfo.firstInstallTime);
                pkg.put("lastUpdateTime", packageInfo.lastUpdateTime);
                // Writing at index size() appends, so the array grows by one per package in
                // PackageManager order.
                installedApps.set(installedApps.size(), pkg);

            }
            return installedApps;
        } catch (Exception e) {
            AmoLog.error("aMo", "读取InstalledApps出错" + e.getMessage());
        }
        return null;
    }

	/**
	 * Only acts when the context is an Activity, since a focused view's window token is needed;
	 * with no focus or any exception it silently does nothing.
	 */
	public static void hideSoftKeyboard (Context context){
	      try{
	          if(context instanceof Activity){
	              Activity activity = (Activity) context;

	              View v = activity.getCurrentFocus();
	              if(v != null){
	                  ((InputMethodManager)activity.getSystemService("input_method")).hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	              }

	          }
	      }
	      catch(Exception ee){}
		}	
	/**
	 * Returns version data for one package plus an "apps" array of its launcher activities; an
	 * unknown package yields null without logging, other failures are logged and also yield null.
	 */
	private ScriptObject getPackageInfo(String packageName){
		try {
			ScriptObject pkg = new ScriptObject(ScriptObject.PROTOTYPE);
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
			if (packageInfo == null)
				return null;
			pkg.put("versionName",packageInfo.versionName);
			pkg.put("versionCode", Integer.valueOf(packageInfo.versionCode));
			pkg.put("packageName", packageInfo.packageName);
			// Launcher activities are queried for every app and then filtered by package name,
			// because the query cannot be narrowed to one package here.
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
			// With no query result the package object is still returned, just without the "apps"
			// field.
			if(list==null)
				return pkg;
			JsonArray apps = new JsonArray();
			for(int j=0;j<list.size();j++){
				ResolveInfo info = list.get(j);
				if (info.activityInfo.packageName.equals(packageName)){
					ScriptObject app = new ScriptObject(ScriptObject.PROTOTYPE);
					app.put("name", info.activityInfo.name);
					app.put("packageName", info.activityInfo.packageName);
					app.put("label", info.loadLabel(packageManager).toString());
					apps.set(apps.size(), app);
				}
			}
			pkg.put("apps", apps);
			return pkg;

		} catch (PackageManager.NameNotFoundException e) {
		} catch (Exception e) {
			AmoLog.error("aMo", "读取PackageInfo出错" + e.getMessage());
		}
		
		return null;
	}
	/**
	 * Lists launcher activities of apps whose uid is not the system uid; a package with several
	 * launcher activities appears once per activity with the same application fields.
	 */
	private JsonArray getInstalledApps(){
		try {
			JsonArray installedApps = new JsonArray();
			PackageManager pm = context.getPackageManager();
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			
			List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(mainIntent, 0);
			for (int i = 0; i < resolveInfos.size(); i++) {
				ScriptObject app = new ScriptObject(ScriptObject.PROTOTYPE);
				ResolveInfo resolveInfo = resolveInfos.get(i);

				// Skips entries running under the system uid, so core system apps are left out of
				// the result.
				if (resolveInfo.activityInfo.applicationInfo.uid == android.os.Process.SYSTEM_UID)
					continue;
				ApplicationInfo applicationInfo = resolveInfo.activityInfo.applicationInfo;
				
				app.put("uid", Integer.valueOf(applicationInfo.uid));
				app.put("name", applicationInfo.name);
				app.put("packageName", applicationInfo.packageName);
				app.put("className", applicationInfo.className);
				app.put("label", applicationInfo.loadLabel(pm).toString());
				installedApps.set(installedApps.size(), app);

			}
			return installedApps;
		} catch (Exception e) {
			AmoLog.error("aMo", "读取InstalledApps出错" + e.getMessage());
		}
		return null;
	}
	/**
	 * Reports up to 100 running tasks with their base and top activities; any failure, including a
	 * missing component, is logged and null is returned.
	 */
	private JsonArray getRunningTasks(){
		JsonArray runningTasks = new JsonArray();
		try {
			
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(100);
			Iterator<ActivityManager.RunningTaskInfo> it = runningTaskInfos.iterator();
			for (; it.hasNext();) {
				ActivityManager.RunningTaskInfo info = it.next();
				ScriptObject task = new ScriptObject(ScriptObject.PROTOTYPE);
				task.put("packageName", info.baseActivity.getPackageName());
				task.put("className", info.baseActivity.getClassName());
				task.put("id", Integer.valueOf(info.id));
				task.put("numActivities",Integer.valueOf(info.numActivities));
				task.put("numRunning", Integer.valueOf(info.numRunning));
				task.put("topActivity", info.topActivity.getClassName());
				runningTasks.set(runningTasks.size(), task);
			}

			return runningTasks;
		} catch (Exception e) {
			AmoLog.error("aMo", "读取RunningTask出错" + e.getMessage());
		}
		return null;
	}

	/**
	 * Reports up to 100 running services with their client and process data; failures are logged
	 * and give null instead of a partial array.
	 */
	private JsonArray getRunningServices() {
		JsonArray runningService = new JsonArray();
		try {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> runningServiceInfos = activityManager.getRunningServices(100);
			Iterator<ActivityManager.RunningServiceInfo> it = runningServiceInfos.iterator();
			for (; it.hasNext();) {
				ActivityManager.RunningServiceInfo info = it.next();
				ScriptObject service = new ScriptObject(ScriptObject.PROTOTYPE);
				service.put("packageName", info.service.getPackageName());
				service.put("className", info.service.getClassName());
				service.put("clientPackage", info.clientPackage);
				service.put("clientCount", Integer.valueOf(info.clientCount));
				// clientLabel is an int resource id in RunningServiceInfo, so it is boxed as an
				// Integer rather than resolved to text.
				service.put("clientLabel",Integer.valueOf(info.clientLabel));
				service.put("pid", Integer.valueOf(info.pid));
				service.put("process", info.process);
				runningService.set(runningService.size(), service);
			}
			return runningService;
		} catch (Exception e) {
			AmoLog.error("aMo", "读取RunningService出错" + e.getMessage());
		}
		return null;
	}
	/**
	 * Runs the script method registered in methodTable under eid; its arguments
	 * start at base + 2 in caller and the result is written to base.
	 */
	@Override
	public final void dispatch(int eid,JsonArray caller,int base,int len) {
		// Each handled case returns on its own, so only unmatched ids reach the superclass call
		// after the switch.
		switch (eid) {
		case 100:
			// Arguments start at base+2; the first argument of getPhoneInfo selects which piece of
			// information is returned.
			caller.set(base,AmoUtils.getPhoneInfo(context,caller.getString(base+2)));
			return;
		case 101:
			caller.set(base,AmoUtils.getPreference(context, caller.getString(base + 2)));
			return;
		case 102:
			// setPreferences stores a string value under a string key and writes no result.
			AmoUtils.putPreference(context,caller.getString(base + 2),caller.getString(base + 3));
			return;
		case 103:
			AmoUtils.clearPreferences(context);
			return;
		case 104:
			String filename = caller.getString(base + 2);
			// A missing type argument becomes the empty string, which sends the name into the
			// extension lookup below.
			String MIMEType = caller.getAt(base + 3) != null ? caller.getString(base + 3) : "";
			if ((filename == null) || (filename.equals(""))) {
				// An empty or null file name shows a toast and returns before any intent is built.
				AmoUtils.showToast(context,"文件名不能为空",false);
				return;
			}
			if ((MIMEType == "") || ("".equals(MIMEType))) {
				String end = filename.toLowerCase();
				if ((end.endsWith(".doc")) || (end.endsWith(".docx")))
					MIMEType = "application/msword";
				else if ((end.endsWith(".xls")) || (end.endsWith(".xlsx")))
					MIMEType = "application/vnd.ms-excel";
				else if ((end.endsWith(".ppt")) || (end.endsWith(".pptx")))
					MIMEType = "application/vnd.ms-powerpoint";
				else if ((end.endsWith(".txt")))
					MIMEType = "text/plain";
				else if ((end.endsWith(".apk")))
					MIMEType = "application/vnd.android.package-archive";
				else if ((end.endsWith(".pdf")))
					MIMEType = "application/pdf";
				else if ((end.endsWith(".rar")))
					MIMEType = "application/rar";
				else if ((end.endsWith(".zip")))
					MIMEType = "application/zip";
				else if ((end.endsWith(".htm")) || (end.endsWith(".html")))
					MIMEType = "text/html";
				else if ((end.endsWith(".jpg")) || (end.endsWith(".png"))
						|| (end.endsWith(".gif")) || (end.endsWith(".bmp"))
						|| (end.endsWith(".jpeg")) || (end.endsWith(".tif"))) {
					MIMEType = "image/*";
				} else if ((end.endsWith(".mp3")) || (end.endsWith(".wav"))
						|| (end.endsWith(".midi")) || (end.endsWith(".amr"))) {
					MIMEType = "audio/*";
				} else if ((end.endsWith(".3gp")) || (end.endsWith(".mp4"))
						|| (end.endsWith(".mov")) || (end.endsWith(".mpeg"))) {
					MIMEType = "video/*";
				} else {
					MIMEType = "*/*";
				}
			}
			// The intent views the raw path as a file URI; NEW_TASK is added in both branches
			// because the context need not be an Activity.
			Intent intent = new Intent("android.intent.action.VIEW");
			intent.addCategory("android.intent.category.DEFAULT");
			Uri data = Uri.fromFile(new File(filename));
			try {
				// Audio and video also get CLEAR_TOP and two integer extras before the typed data
				// is set.
				if (MIMEType.equals("audio/*") || MIMEType.equals("video/*")) {
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("oneshot", 0);
					intent.putExtra("configchange", 0);
					intent.setDataAndType(data, MIMEType);
				} else {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(data, MIMEType);
				}
				context.startActivity(intent);
			} catch (Exception e) {
				try {
					intent.setDataAndType(data, "*/*");
					context.startActivity(intent);
				} catch (Exception ie) {
					AmoUtils.showToast(context,"文件类型不支持",false);
				}
			}
			return;
		case 105:
			try 
			{
				// Arguments are chooser title (base+2), subject (base+3) and body (base+4); a
				// result is written only on failure, where base is set to null.
				Intent sendIntent = new Intent("android.intent.action.SEND");
				sendIntent.setType("text/plain");
				sendIntent.putExtra("android.intent.extra.SUBJECT",caller.getString(base+3));
				sendIntent.putExtra("android.intent.extra.TEXT",caller.getString(base+4));
				sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(Intent.createChooser(sendIntent,caller.getString(base+2)));
			}
			 catch (Exception e) {
	
				AmoUtils.showToast(context,"发布信息出错",false);
				AmoLog.error("aMo", "发布信息出错sendMsg:" + e.getMessage());
				caller.set(base, null);
			}
			return;
		case 201:		
			// Script debug messages are logged at error level under the same tag as the
			// framework's own errors.
			AmoLog.error("aMo",caller.getString(base+2));
			return;
		case 220:
			// Inside an activity the request is delegated to ActivityCreator.startHttp, whose
			// return value becomes the script result.
			if (context instanceof ActivityCreator) {
				caller.set(base,((ActivityCreator)context).startHttp(caller.getObject(base+2),caller.getObject(base+3)));
				return;
			}
			// Inside a daemon service the request is built here; options must carry a non-empty
			// url and either an ImageView under _setViewImg_ or an EventTarget callback, otherwise
			// the result is null.
			if ((context instanceof DaemonService) && (host != null)) {
				ServiceController controller = host;
				ScriptObject options = caller.getObject(base+2);
				ScriptObject params = caller.getObject(base+3);
				Object url = options.get("url");
				CloseBridge request;
				if (url == null) {
					AmoLog.error("aMo", "http请求url不能为空");
					request = null;
				} else if (BridgeValues.asString(url).equals("")) {
					AmoLog.error("aMo", "http请求url不能为空");
					request = null;
				} else if (!(options.get("_setViewImg_") instanceof ImageView)
						&& !(options.get("callback") instanceof EventTarget)) {
					AmoLog.error("aMo", "http请求必须设置事件回调函数callback");
					request = null;
				} else {
					// The task is registered in the controller's httpTasks under its options
					// object before it is started, and the script receives a CloseBridge wrapping
					// the service and the task.
					HttpRequestThread task = new HttpRequestThread(controller, options, params, controller.service);
					controller.httpTasks.put(options, task);
					task.execute();
					request = new CloseBridge(controller.service, task);
				}
				caller.set(base, request);
				return;
			}
			// Reached when the context is neither an ActivityCreator nor a DaemonService with a
			// host, so openHttp then yields null.
			caller.set(base,null);
			return;
		case 221:
			// The first argument must be an object with svcName and an optional dataSource; the
			// second is passed to the service as CreateNew.
			ScriptObject callMethod = caller.getObject(base + 2);
			boolean createNew = caller.getBoolean(base + 3);
			if (callMethod == null) {
				AmoLog.error("aMo", "startService第一个参数必须时Object对象");
			}
			else {
				if (callMethod.get("svcName") == null) {
					AmoLog.error("aMo", "svcName不能为空");
					return;
				}
				String svcName = callMethod.getString("svcName");
				// The XML is loaded only when the name stays inside services, so a rejected name
				// takes the same error path as a missing file.
				Element pluginNode = isInServicesDir(svcName)
						? PluginManager.loadPluginXml("services/" + svcName + ".xml") : null;
				if (pluginNode == null) {
					AmoUtils.showToast(context,"加载服务出错",false);
					AmoLog.error("aMo", "插件内不存在服务模块:" + svcName);
				}
				else {
					// On sdkVersion 10 or lower a service element may appear anywhere in the XML;
					// on newer versions the root node itself must be named service.
					if (PluginManager.sdkVersion <= 10) {
						if (pluginNode.getElementsByTagName("service")
								.getLength() == 0) {
							AmoUtils.showToast(context,"加载服务出错",false);
							AmoLog.error("aMo", svcName + "插件模块没有配置service");
							return;
						}
					}
					else if (!"service".equals(pluginNode.getNodeName())) {
						AmoUtils.showToast(context,"加载服务出错",false);
						AmoLog.error("aMo", svcName + "插件模块没有配置service");
						return;
					}
					// The service is started with the name, the converted dataSource, the
					// CreateNew flag and a connectId taken from this Intent object's own hash
					// code.
					Intent dataSource = new Intent(context,DaemonService.class);
					dataSource.putExtra("svcName", svcName);
					dataSource.putExtra("dataSource",BridgeValues.toScriptObject(callMethod.get("dataSource")));
					dataSource.putExtra("CreateNew",createNew);
					dataSource.putExtra("connectId", dataSource.hashCode());
					context.startService(dataSource);
				}
			}
			return;
		case 222:
			// A null source returns null at once; a missing charset defaults to utf-8, and an
			// unknown charset name throws, showing a toast and returning null.
			Object source = caller.getAt(base+2);
			Object charsetName = caller.getAt(base+3);
			if (source == null) {
				caller.set(base, null);
				return;
			}
			try {
				String text = BridgeValues.asString(source);
				String charsetText = BridgeValues.asString(charsetName);
				byte[] bs = text.getBytes(charsetName == null ? "utf-8"
						: charsetText);
				caller.set(base,new ByteContent(bs));
			} catch (Exception e) {
				AmoUtils.showToast(context,"字符串转换字节流出错",false);
				AmoLog.error("aMo", "字符串转换字节流出错:" + e.getMessage());
				caller.set(base, null);
			}
			return;
		case 223:
			// Returns true only when an activity was started for the parsed URI; a missing handler
			// or any other error returns false.
			Uri uri = Uri.parse(caller.getString(base+2));
			try {
				Intent viewIntent = new Intent(Intent.ACTION_VIEW,uri);
				context.startActivity(viewIntent);
				caller.set(base, true);
				return;
			}
			catch (ActivityNotFoundException ae) {
				AmoUtils.showToast(context,"未安装对应处理程序",false);
			}
			catch (Exception e) {
				AmoUtils.showToast(context,"navigate出错",false);
				AmoLog.error("aMo", "navigate出错:"+AmoLog.formatException(e));
			}
			caller.set(base, false);
			return;
		case 224:
			// Without an argument the app's own package is looked up.
			Object packageName = caller.getAt(base+2);
			if(packageName==null)
				packageName = context.getPackageName();
			else
				packageName = BridgeValues.asString(packageName);
			caller.set(base, getPackageInfo((String)packageName));
			return;
		case 225:
			caller.set(base,AmoUtils.md5String(caller.getString(base+2)));
			return;
		case 226:
			PluginManager.clearCache();
			return;
		case 227:
			((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setText(caller.getString(base + 2));
			return;
		case 228:
			ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			// The clipboard may hold no text, in which case null is returned instead of calling
			// toString.
			caller.set(base,clip.getText() != null ? clip.getText().toString() : null);
			return;
		case 229:
			// Returns the start parameters held statically in PluginManager, which clearAppData
			// resets to null.
			caller.set(base,PluginManager.requestParams);
			return;
		case 230:
			caller.set(base,getRunningTasks());
			return;
		case 231:
			caller.set(base,getRunningServices());
			return;
		case 232:
			caller.set(base,PluginManager.remoteLoadEnabled);
			return;
		case 233:
			hideSoftKeyboard(context);
			return;
		case 234:
			return;
		case 235:
			// True while PluginManager has at least one entry in activeRequests.
			caller.set(base,PluginManager.activeRequests.size()>0);
			return;
		case 236:
			caller.set(base,AmoUtils.escapeHtml(caller.getString(base+2)));
			return;
		case 237:
			caller.set(base,AmoUtils.unescapeHtml(caller.getString(base+2)));
			return;
		case 238:
			String aesKey = caller.getString(base + 2);
			Object input = caller.getAt(base + 3);
			try {
				// Plain strings and ByteContent are both accepted; the ciphertext always comes
				// back as ByteContent, and any other input type shows a toast and returns null.
				if (input instanceof String) {
					byte[] output = AesCipher.encrypt(aesKey, (String) input);
					caller.set(base, new ByteContent(output));
					return;
				}
				if (input instanceof ByteContent) {
					byte[] output = AesCipher.encrypt(aesKey, ((ByteContent) input).getBytes());
					caller.set(base, new ByteContent(output));
					return;
				}
				AmoUtils.showToast(context,"AES加密内容必须是字符串或字节流",false);
				caller.set(base, null);
			} catch (Exception e) {
				AmoUtils.showToast(context,"AES加密出错",false);
				AmoLog.error("aMo", "AES加密出错:" + e.getMessage());
				caller.set(base, null);
			}
			return;
		case 239:
			aesKey = caller.getString(base + 2);
			input = caller.getAt(base + 3);
			try {
				// Decryption accepts only ByteContent; unlike encryption, a cipher failure returns
				// null without a toast or log.
				if (input instanceof ByteContent) {
					byte[] output = AesCipher.decrypt(aesKey, ((ByteContent) input).getBytes());
					caller.set(base, new ByteContent(output));
					return;
				}
				AmoUtils.showToast(context,"AES解密内容必须是字节流",false);
				caller.set(base, null);
			} catch (Exception e) {
				caller.set(base, null);
			}
			return;
		case 240:
			try {
				// Invalid Base64 input gives null rather than an empty byte array.
				byte[] bytes = Base64Util.decode(caller.getString(base+2));
				caller.set(base,new ByteContent(bytes));
			} catch (Exception e) {
				caller.set(base,null);
			}
			return;
		case 241:
			// Resets the shared PluginManager data store, both HTTP byte counters and the stored
			// start parameters together.
			PluginManager.dataStore.clear();
			PluginManager.httpBytesReceived=0L;
			PluginManager.httpBytesSent=0L;
			PluginManager.requestParams=null;
			return;
		case 242:
			caller.set(base,getInstalledApps());
			return;
		case 243:
			String content = caller.getString(base+2);
			Object encoding = caller.getAt(base+3);
			try {
				// A missing encoding defaults to UTF-8; "a b" encodes to "a+b", and any failure
				// such as an unknown charset yields the empty string rather than null.
				if (encoding == null)
					caller.set(base, URLEncoder.encode(content, "UTF-8"));
				else
					caller.set(base, URLEncoder.encode(content, caller.getString(base+3)));
			} catch (Exception e) {
				AmoLog.error("aMo", "urlEncode:" + e.getMessage());
				caller.set(base, "");
			}
			return;
		case 244:
			content = caller.getString(base+2);
			encoding = caller.getAt(base+3);
			try {
				// Decoding mirrors urlEncode, so "a+b" becomes "a b"; malformed input or an
				// unknown charset also yields the empty string.
				if (encoding == null)
					caller.set(base, URLDecoder.decode(content, "UTF-8"));
				else
					caller.set(base, URLDecoder.decode(content, caller.getString(base+3)));
			} catch (Exception e) {
				AmoLog.error("aMo", "urlEncode:" + e.getMessage());
				caller.set(base, "");
			}
			return;
		case 260:
			// The id is reused as the notification id and as the PendingIntent request code, so
			// posting the same id again replaces the earlier notification and its pending intent.
			int id = caller.getInt(base+2);
			ScriptObject info = caller.getObject(base+3);
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// title0 becomes the ticker text, while title1 and title2 are used below as the
			// content title and text.
			Notification n = new Notification(R.drawable.notification, info.getString("title0"),
					System.currentTimeMillis());
			// A count of zero or less leaves the notification number unset.
			if (info.getNumber("number") > 0)
				n.number = ((int)info.getNumber("number"));
			// Lights are always on; sound and vibration are added unless explicitly false, so
			// sound false with vibrate absent gives lights plus vibrate. Adding is safe because
			// each flag is added at most once to distinct bits.
			n.defaults = Notification.DEFAULT_LIGHTS;
			Object sound = info.get("sound");
			if (((sound == null) || (BridgeValues.asBoolean(sound))))
				n.defaults += Notification.DEFAULT_SOUND;
			Object vibrate = info.get("vibrate");
			if (((vibrate == null) || (BridgeValues.asBoolean(vibrate))))
				n.defaults += Notification.DEFAULT_VIBRATE;
			String frmName = info.getString("frmName");
			Intent notificationIntent ;
			// frmName "@sys:welcome" in any letter case opens the welcome screen; every other
			// value opens ActivityNotify, which receives frmName, dataSource and target as extras.
			if ("@sys:welcome".equalsIgnoreCase(frmName))
				notificationIntent = new Intent(context,welcome.class);
			else
				notificationIntent = new Intent(context,ActivityNotify.class);
			notificationIntent.setAction(Intent.ACTION_MAIN);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			Bundle notifyData = new Bundle();
			notifyData.putCharSequence("frmName", frmName);
			if((info.get("dataSource") instanceof ScriptObject))
				notifyData.putSerializable("dataSource", (ScriptObject)info.get("dataSource"));
			if((info.get("target") instanceof String))
				notifyData.putCharSequence("target", info.getString("target"));
			notificationIntent.putExtras(notifyData);
			// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request code, so a
			// re-posted id carries fresh extras.
			PendingIntent contentIntent = PendingIntent.getActivity(context, id, notificationIntent,PendingIntent.FLAG_CANCEL_CURRENT);
			n.setLatestEventInfo(context, info.getString("title1"), info.getString("title2"), contentIntent);
			Object canClear = info.get("canClear");
			// Only an explicit false for canClear makes the notification non-dismissable; a
			// missing value leaves it clearable.
			if((canClear!=null)&&(!BridgeValues.asBoolean(canClear)))
				n.flags |= Notification.FLAG_NO_CLEAR;
			Object clickedClean = info.get("clickedClear");
			// Missing or true clickedClear makes the notification cancel itself when tapped.
			if((clickedClean==null)||(BridgeValues.asBoolean(clickedClean)))
				n.flags |= Notification.FLAG_AUTO_CANCEL;
			manager.notify(id, n);
			return;
		case 261:
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Cancels by the same id that showNotification was given.
			notificationManager.cancel(caller.getInt(base+2));
			return;
		case 270:
			String str = caller.getString(base+2);
			String reg = caller.getString(base+3);
			Pattern p = null;
			try {
				// matches() requires the whole string to match, so "abc" against "b" is false; a
				// syntax error shows a toast and leaves the result slot unwritten.
				p = Pattern.compile(reg);
				caller.set(base, p.matcher(str).matches());
			} catch (PatternSyntaxException pse) {
				AmoUtils.showToast(context,"正则表单式语法不正确",false);
				AmoLog.error("aMo", "正则表单式语法不正确:" + pse.getMessage());
			}
			return;
		case 271:
			str = caller.getString(base+2);
			reg = caller.getString(base+3);
			String replaceStr = caller.getString(base+4);
			p = null;
			try {
				// Matcher.replaceAll treats $ and backslash in the replacement specially; "a1b2"
				// with pattern \d and "#" gives "a#b#".
				p = Pattern.compile(reg);
				caller.set(base, p.matcher(str)
						.replaceAll(replaceStr));
			} catch (PatternSyntaxException pse) {
				AmoUtils.showToast(context,"正则表单式语法不正确",false);
				AmoLog.error("aMo", "正则表单式语法不正确:" + pse.getMessage());
			}
			return;
		case 272:
			caller.set(base, null);
			return;
		case 294:
			return;
		case 293:
			// The badge count is always reported as 0 here.
			caller.set(base, 0);
			return;
		case 295:
			return;
		case 311:
			return;
		case 313:
			// Both the live and the test service URLs receive the same value.
			PluginManager.serviceUrl = caller.getString(base+2);
			PluginManager.testServiceUrl = caller.getString(base+2);
			return;
		case 300:
			caller.set(base, new DatabaseWrapper(context,
					caller.getString(base+2)));
			return;
		case 301:
			// Returns the boolean from Context.deleteDatabase for the named database.
			caller.set(base, context.deleteDatabase(caller.getString(base+2)));
			return;
		case 302:
			caller.set(base, new DownloadTaskBridge(context));
			return;
		case 303:
			caller.set(base, new NetworkBridge(context));
			return;
		case 304:
			// The location bridge gets the host as its daemon, which is null unless host was
			// assigned.
			LocationBridge lb = new LocationBridge(context);
			lb.daemon = host;
			caller.set(base, lb);
			return;
		case 305:
			caller.set(base, new AnalyticsBridge(context));
			return;
		case 306:
			caller.set(base, new SensorModule(context, caller.getString(base+2)));
			return;
		case 307:
			VpnModule vm = VpnModule.getInstance(context);
			caller.set(base, vm);
			return;
		case 308:
			Object arg = caller.getAt(base+2);
			// The argument must be an object; a callback is optional but, when present, must be an
			// EventTarget.
			if (!(arg instanceof ScriptObject)) {
				AmoUtils.showToast(context,"getSocket参数必须为对象",false);
				caller.set(base, null);
				return;
			}
			ScriptObject socketObj = (ScriptObject)arg;
			Object callback = socketObj.get("callback");
			if ((callback != null) && (!(callback instanceof EventTarget))) {
				AmoUtils.showToast(context,"callback参数必须为回调函数",false);
				caller.set(base, null);
				return;
			}
			SocketModule socket = new SocketModule(context);
			socket.listener = host;
			String protocol = socketObj.getString("protocol");
			EventTarget socketCallback = (EventTarget)callback;
			socketObj.getString("data");
			// activeTicks and timeout are truncated to int; the socket is returned only when
			// configure reports success, otherwise null.
			if(socket.configure(protocol,socketCallback,(int)socketObj.getNumber("activeTicks"),(int)socketObj.getNumber("timeout")))
				caller.set(base, socket);
			else
				caller.set(base, null);
			return;
		case 309:
			StatisticsModule sm = new StatisticsModule(context);
			caller.set(base, sm);
			return;
		case 310:
			String value;
			try {
				PackageManager pm = context.getPackageManager();
				ApplicationInfo appInfo = pm.getApplicationInfo(
						context.getPackageName(), PackageManager.GET_META_DATA);
				// A key missing from the manifest meta-data gives "", and an app with no meta-data
				// bundle throws inside the try and also gives "".
				value = appInfo.metaData.getString(caller.getString(base+2));
				if (value == null)
					caller.set(base, "");
				else
					caller.set(base, value);
			} catch (Exception e) {
				caller.set(base, "");
			}
			return;
		case 314:
			// DownloadManager exists from API level 9, so older devices get -1.0; every validation
			// failure returns -1.0 as well.
			if (PluginManager.sdkVersion < 9) {
				AmoUtils.showToast(context,
						"Android 2.3一下版本不支持addSysDownload", false);
				caller.set(base, -1.0);
				return;
			}
			arg = caller.getAt(base+2);
			if (!(arg instanceof ScriptObject)) {
				AmoUtils.showToast(context,"addSysDownload参数必须为对象",false);
				caller.set(base, -1.0);
				return;
			}
			ScriptObject upLoadOpt = (ScriptObject)arg;
			if (upLoadOpt.get("url") == null) {
				AmoUtils.showToast(context,"必须包含url参数",false);
				caller.set(base, -1.0);
				return;
			}
			if (upLoadOpt.get("saveName") == null) {
				AmoUtils.showToast(context,"必须包含saveName参数", false);
				caller.set(base, -1.0);
				return;
			}
			DownloadManager ad = (DownloadManager)context.getSystemService("download");
			DownloadManager.Request req = new DownloadManager.Request(Uri.parse(
					upLoadOpt.getString("url")));
			// The request is restricted to the network types in this bitmask before optional title
			// and visibility settings are applied.
			req.setAllowedNetworkTypes(3);
			if (upLoadOpt.get("title") != null) {
				req.setTitle(upLoadOpt.getString("title"));
			}
			if (upLoadOpt.get("notification") != null) {
				req.setShowRunningNotification(upLoadOpt.getBoolean("notification"));
			}
			if (upLoadOpt.get("uiVisible") != null) {
				req.setVisibleInDownloadsUi(upLoadOpt.getBoolean("uiVisible"));
			}
			// Without saveDir the file goes to /aMo/ under the public external storage directory;
			// the result is the download id from enqueue.
			value = "/aMo/";
			if (upLoadOpt.get("saveDir") != null) {
				value = upLoadOpt.getString("saveDir");
			}
			req.setDestinationInExternalPublicDir(value,upLoadOpt.getString("saveName"));
			caller.set(base, ad.enqueue(req));
			return;
		case 315:
			// The callback must be an EventTarget, otherwise -1.0 is returned; the search module
			// also receives the host.
			Object searchCallback = caller.getAt(base+2);
			if (!(searchCallback instanceof EventTarget)) {
				AmoUtils.showToast(context,"getBaiduSearchUtils参数必须为回调函数",false);
				caller.set(base, -1.0);
				return;
			}

			caller.set(base, new MapSearchModule(context, (EventTarget)searchCallback,host));
			return;
		case 316:
			// Unlike getInstalledApps, this covers all installed packages and is not filtered by
			// uid.
			caller.set(base, getInstalledPackages());
			return;
		case 317:
			// Sets a JVM system property for this process only, using the first argument as key
			// and the second as value.
			System.setProperty(caller.getString(base+2), caller.getString(base+3));
			return;			
		default:
			break;
		}
		// Ids not handled in the switch are passed to the base ScriptObject dispatch.
		super.dispatch(eid, caller, base, len);
	}
}
