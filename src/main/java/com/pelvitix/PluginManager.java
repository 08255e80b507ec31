package com.pelvitix;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;

import com.pelvitix.bridge.BaiduMapBridge;
import com.pelvitix.bridge.CanvasModule;
import com.pelvitix.bridge.CompoundButtonModule;
import com.pelvitix.bridge.GalleryViewBridge;
import com.pelvitix.bridge.GridViewBridge;
import com.pelvitix.bridge.IconPanelBridge;
import com.pelvitix.bridge.ImageViewBridge;
import com.pelvitix.bridge.ListViewBridge;
import com.pelvitix.bridge.MapBridge;
import com.pelvitix.bridge.PageBridge;
import com.pelvitix.bridge.ProgressApi;
import com.pelvitix.bridge.SlidingMenuModule;
import com.pelvitix.bridge.SpinnerElement;
import com.pelvitix.bridge.SubFormBridge;
import com.pelvitix.bridge.TextElement;
import com.pelvitix.bridge.VideoBridge;
import com.pelvitix.bridge.ViewElement;
import com.pelvitix.bridge.WebViewBridge;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AmoLog;
import com.pelvitix.util.AmoUtils;
import com.pelvitix.util.ApnConfig;
import com.pelvitix.util.NetworkUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 插件管理: the installed plugin (rootPath + "plugin/": plugin.config, modules/, components/, services/,
 * images/), its settings and the state that forms and services share.
 */
public final class PluginManager {
	// 插件状态
	public static boolean pluginReady = false, pluginFlag = false, remoteLoadEnabled = false, debugFlag = false;
	public static String rootPath, localRootPath, packageName, moduleUrl = "", appId = "", builderVersion = "";
	/** Open forms (ActivityCreator), oldest first. */
	public static ArrayList openForms = new ArrayList();
	/** Ids of the HTTP requests under way. */
	public static List<String> activeRequests = new ArrayList<String>();
	public static ScriptObject dataStore = new ScriptObject(ScriptObject.PROTOTYPE), requestParams;
	/** Compiled scripts and their line tables ("frm:" form, "Svc:" service); push data by key. */
	public static Hashtable<String, Object> byteCache = new Hashtable<String, Object>(),
			elementCache = new Hashtable<String, Object>(), pushDataCache = new Hashtable<String, Object>();
	/** XOR key of files named AMO01...: their first bytes are XORed with it. */
	public static byte[] xorKey = { 0x5A, 0x13, 0x7E, 0x21, 0x6C, 0x0F, 0x48, 0x33, 0x19, 0x62, 0x2D, 0x74, 0x05, 0x5E, 0x36, 0x4B };
	public static Element styleXml;
	public static int sdkVersion = Build.VERSION.SDK_INT, screenMinSize, screenMaxSize;
	public static float screenScale = 1.0F;
	public static boolean highDensity = false;
	public static Drawable loadingDrawable, errorDrawable;
	/** HTTP bytes sent and received. */
	public static long httpBytesSent = 0, httpBytesReceived = 0;

	// plugin.config
	public static String serviceUrl = "", testServiceUrl = "", buildingTime = "", appDirName = "aMo", defaultApn = "";
	public static long buildingTicks = 0;
	public static int pushInterval = 0, vpnPort = 443;
	public static boolean autoUpdate = false, packagedPlugin = false, ophoneEnabled = false;
	public static String apnName = "", apnTitle = "", apnIp = "", vpnIp = "", vpnUserName = "", vpnUserPwd = "", vpnApn = "";

	static SmsReceiver smsReceiver;

	/** Fills the bridges' static method tables, which nothing else initialises. */
	public static void initModules() {
		ViewElement.initTemplate();
		TextElement.initTextProperties();
		SpinnerElement.initSpinnerTemplate();
		ListViewBridge.registerMethods();
		GridViewBridge.registerMethods();
		ImageViewBridge.registerMethods();
		IconPanelBridge.registerMethods();
		GalleryViewBridge.registerMethods();
		SubFormBridge.declareMethods();
		PageBridge.declareMethods();
		WebViewBridge.registerMethods();
		BaiduMapBridge.registerMethods();
		VideoBridge.registerMethods();
		MapBridge.registerMethods();
		CanvasModule.registerMethods();
		CompoundButtonModule.registerMethods();
		SlidingMenuModule.registerMethods();
		ProgressApi.registerMethods();
	}

	public static void initResources(Context ctx) {
		rootPath = ctx.getFilesDir().getPath() + "/";
		localRootPath = rootPath;
		packageName = ctx.getPackageName();
		screenScale = AmoUtils.getScreenScale(ctx);
		loadingDrawable = new ColorDrawable(0xFFE0E0E0);
		errorDrawable = new ColorDrawable(0xFFA0A0A0);
	}

	/** Hands each incoming SMS on to the scripts (see SmsReceiver); registered once per process. */
	public static void registerSmsReceiver(Context ctx) {
		if (smsReceiver == null) {
			smsReceiver = new SmsReceiver();
			ctx.getApplicationContext().registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
		}
	}

	/** The launch intent's extras, for UTILS.getStartParams. */
	public static void loadIntentParams(Intent intent) {
		requestParams = new ScriptObject(ScriptObject.PROTOTYPE);
		Bundle extras = intent == null ? null : intent.getExtras();
		if (extras != null)
			for (String key : extras.keySet())
				requestParams.put(key, extras.get(key));
	}

	/** A fresh id each time a form loads (ActivityCreator keeps it as sessionId). */
	public static String newSessionId() {
		return UUID.randomUUID().toString();
	}

	/** Download and image cache folder, on the SD card when there is one (as DownloadThread saves). */
	static String cachePath() {
		return (AmoUtils.isExternalStorageMounted() ? AmoUtils.getSdcardPath() + appDirName + "/" : localRootPath) + "cache/";
	}

	/** UTILS.clearCache: empties the cache folder. */
	public static void clearCache() {
		AmoUtils.deleteRecursively(cachePath());
		AmoUtils.ensureDirectory(cachePath());
	}

	/** Reads the bundled plugin.config (assets) or the installed plugin's; false when it can't be read. */
	public static boolean loadPluginConfig(Context ctx, boolean fromApp) {
		try {
			InputStream in = fromApp ? ctx.getAssets().open("plugin.config") : new FileInputStream(rootPath + "plugin/plugin.config");
			Element config = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			in.close();
			serviceUrl = setting(config, "serviceUrl", "");
			testServiceUrl = setting(config, "svcUrl_test", "");
			autoUpdate = Boolean.parseBoolean(setting(config, "autoUpdate", "false"));
			pushInterval = Integer.parseInt(setting(config, "pushInterval", "0"));
			buildingTicks = Long.parseLong(setting(config, "buildingTicks", "0"));
			buildingTime = setting(config, "buildingTime", "");
			packagedPlugin = Boolean.parseBoolean(setting(config, "packagedPlugin", "false"));
			appDirName = setting(config, "appDirName", "aMo");
			debugFlag = Boolean.parseBoolean(setting(config, "debug", "false"));
			ophoneEnabled = Boolean.parseBoolean(setting(config, "ophoneEnabled", "false"));
			defaultApn = setting(config, "defaultApn", "cmnet");
			apnName = setting(config, "apnName", "");
			apnTitle = setting(config, "apnTitle", "");
			apnIp = setting(config, "apnIp", "");
			vpnIp = setting(config, "vpnIp", "");
			vpnPort = Integer.parseInt(setting(config, "vpnPort", "443"));
			vpnUserName = setting(config, "vpnUserName", "");
			vpnUserPwd = setting(config, "vpnUserPwd", "");
			vpnApn = setting(config, "vpnApn", "");
			NodeList style = config.getElementsByTagName("style");
			styleXml = style.getLength() > 0 ? (Element) style.item(0) : null;
			return true;
		} catch (Exception e) {
			AmoLog.error("aMo", "读取plugin.config出错:" + e);
			return false;
		}
	}

	private static String setting(Element config, String key, String defaultValue) {
		NodeList list = config.getElementsByTagName(key);
		return list.getLength() == 0 ? defaultValue : list.item(0).getTextContent().trim();
	}

	/** Writes the zip's entries under rootPath + "plugin/". */
	public static boolean unzipPlugin(InputStream in) {
		try {
			ZipInputStream zip = new ZipInputStream(in);
			byte[] buffer = new byte[8192];
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				File file = new File(rootPath + "plugin/" + entry.getName());
				if (entry.isDirectory() || entry.getName().contains(".."))
					continue;
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				for (int n; (n = zip.read(buffer)) > 0;)
					out.write(buffer, 0, n);
				out.close();
			}
			zip.close();
			return true;
		} catch (Exception e) {
			AmoLog.error("aMo", "解压插件出错:" + e);
			return false;
		}
	}

	/** Removes the installed plugin (plugin/appdata, the scripts' own files, stays) and the script caches. */
	public static void resetPluginState(Context ctx) {
		pluginReady = false;
		byteCache.clear();
		elementCache.clear();
		File[] files = new File(rootPath + "plugin").listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			if (!files[i].getName().equals("appdata"))
				AmoUtils.deleteRecursively(files[i].getPath());
	}

	/** The plugin just read is ready; its build stamp is recorded for the next start and update check. */
	public static void loadPluginData(Context ctx) {
		byteCache.clear();
		elementCache.clear();
		pluginReady = true;
		AmoUtils.putPreference(ctx, "LastPackageVer", (String) AmoUtils.getPhoneInfo(ctx, "PackageVer"));
		AmoUtils.putPreference(ctx, "lastBuildingTm", buildingTime);
	}

	/** Loads the installed plugin, first unzipping the bundled one (assets/aMoPlugin.zip) when none is installed. */
	public static boolean loadDefaultPlugin(Context ctx) {
		initResources(ctx);
		try {
			if (!new File(rootPath + "plugin/plugin.config").exists() && !unzipPlugin(ctx.getAssets().open("aMoPlugin.zip")))
				return false;
		} catch (Exception e) {
			AmoLog.error("aMo", "读取插件出错:" + e);
			return false;
		}
		if (!loadPluginConfig(ctx, false))
			return false;
		loadPluginData(ctx);
		return true;
	}

	/**
	 * Root element of a plugin file ("modules/main.xml"); in remote (tester) mode the server sends it,
	 * scripts compiled. null when it can't be had.
	 */
	public static Element loadPluginXml(String relPath) {
		try {
			InputStream in;
			if (remoteLoadEnabled) {
				HttpURLConnection conn = (HttpURLConnection) new URL(moduleUrl + "GetModule.aspx?app=" + appId + "&path=" + relPath).openConnection();
				if (conn.getResponseCode() == 590)
					AmoLog.error("aMo", "编译出错:" + URLDecoder.decode(conn.getHeaderField("aMoErrMsg"), "utf-8"));
				in = conn.getInputStream();
			} else {
				in = new FileInputStream(rootPath + "plugin/" + relPath);
			}
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			in.close();
			return root;
		} catch (Exception e) {
			return null;
		}
	}

	private static BitmapDrawable loadBitmap(String path) {
		byte[] bytes = new File(path).exists() ? AmoUtils.readPluginFile(path) : null;
		Bitmap bitmap = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		return bitmap == null ? null : new BitmapDrawable(bitmap);
	}

	/** "@img:" images: plugin/images/name. */
	public static Drawable loadImage(String name) {
		return loadPluginBitmap(name);
	}

	public static Drawable loadPluginBitmap(String name) {
		return loadBitmap(rootPath + "plugin/images/" + name);
	}

	/** "@file:" images: a file path. */
	public static BitmapDrawable loadImageFile(String path) {
		return loadBitmap(path);
	}

	public static BitmapDrawable loadAssetBitmap(Context ctx, String name) {
		try {
			InputStream in = ctx.getAssets().open(name);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return new BitmapDrawable(ctx.getResources(), bitmap);
		} catch (Exception e) {
			AmoLog.error("aMo", "读取" + name + "出错:" + e);
			return null;
		}
	}

	/** A cached web image, null when not cached. */
	public static BitmapDrawable loadCacheImage(String name) {
		return loadBitmap(cachePath() + name);
	}

	public static void saveCache(String name, byte[] bytes) {
		AmoUtils.writeBytesToFile(bytes, cachePath() + name);
	}

	/** A URL relative to serviceUrl made absolute; absolute URLs stay. */
	public static String resolveUrl(String url) {
		try {
			return new URL(new URL(serviceUrl), url).toString();
		} catch (Exception e) {
			return url;
		}
	}

	/** The name after the last '/'. */
	public static String getFileName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** The file's bytes as stored (AMO01 files still XORed); null when it can't be read. */
	public static byte[] readFileBytes(String path) {
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(path));
			byte[] bytes = new byte[(int) new File(path).length()];
			in.readFully(bytes);
			in.close();
			return bytes;
		} catch (Exception e) {
			AmoLog.error("aMo", "读取文件" + path + "出错:" + e);
			return null;
		}
	}

	/** Makes the named APN the preferred one (OPhone without Wi-Fi); false when it isn't set up or can't be switched to. */
	public static boolean connectApn(Context ctx, String apn) {
		List apns = NetworkUtils.queryApns(ctx, null);
		for (int i = 0; i < apns.size(); i++) {
			ApnConfig config = (ApnConfig) apns.get(i);
			if (apn.equalsIgnoreCase(config.apn))
				return config.id == NetworkUtils.getDefaultApnId(ctx) || NetworkUtils.switchApn(ctx, config.id);
		}
		return false;
	}
}
