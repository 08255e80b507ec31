/*
 * Update check run for the welcome activity. It POSTs device and plugin details to
 * CheckUpdateNew.aspx over a direct, APN or WAP-proxy route and parses the JSON reply. It then
 * reports ok, installs a new APK and exits, or downloads and unzips a plugin and reloads its
 * config and data. Progress goes through activity.sendResult codes: 10 status text, 100/101
 * percent, 1 ok, -1 error, 202 delayed network retry.
 */
package com.pelvitix;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;

import network.NetworkSwitcher;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AmoLog;
import com.pelvitix.util.AmoUtils;
import com.pelvitix.util.CellInfo;
import com.pelvitix.util.LocationUtil;
import org.apache.http.util.ByteArrayBuffer;

final class UpdateCheckThread extends Thread {
	final welcome activity;
	
	UpdateCheckThread(welcome that){
		this.activity = that;
	}
	
	/**
	 * Buffers the whole plugin archive in memory, reporting percent as code 100, then unzips it
	 * via PluginManager. Returns false on a non-200 status or a missing or zero Content-Length,
	 * because progress needs the total.
	 */
	private boolean downloadPlugin(String strPlugin) throws Exception {
		AmoLog.error("aMo", "下载插件" + strPlugin + "...");
		URL url = new URL(strPlugin);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(180000);
		int response = conn.getResponseCode();
		if (response != 200) {
			activity.sendResult(-1, "更新数据，网络访问出错:" + response);
			return false;
		}

		int total = conn.getContentLength();
		if (total > 0) {
			ByteArrayBuffer buff = new ByteArrayBuffer(0);
			byte[] buffer = new byte[20480];
			int length = 0;
			int totalLen = 0;

			while ((length = conn.getInputStream()
					.read(buffer, 0, buffer.length)) != -1) {
				buff.append(buffer, 0, length);

				totalLen += length;
				// The long multiply avoids int overflow; 5,000 of 20,000 bytes gives 25. The value
				// is clamped in case the body exceeds the declared length.
				int rate = (int) (totalLen * 100L / total);
				if (rate > 100) {
					rate = 100;
				}
				activity.sendResult(100, "" + rate);
			}

			ByteArrayInputStream ios = new ByteArrayInputStream(buff.toByteArray());
			ios.mark(0);
			return PluginManager.unzipPlugin(ios);
		} else {
			activity.sendResult(-1, "更新数据：数据长度有误");
		}
		return false;
	}

	/**
	 * Same loop as downloadPlugin with progress code 101. On success it writes the APK under
	 * external storage /aMo/, opens the package installer, logs out the VPN and exits, so the
	 * caller never sees true.
	 */
	private boolean downloadApp(String strUrl) throws Exception {
		AmoLog.error("aMo", "下载最新程序" + strUrl + "...");
		URL url = new URL(strUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(180000);
		int response = conn.getResponseCode();
		if (response != 200) {
			activity.sendResult(-1, "下载最新程序，网络访问出错:" + response);
			return false;
		}

		int total = conn.getContentLength();
		if (total > 0) {
			ByteArrayBuffer buff = new ByteArrayBuffer(0);
			byte[] buffer = new byte[20480];
			int length = 0;
			int totalLen = 0;

			while ((length = conn.getInputStream()
					.read(buffer, 0, buffer.length)) != -1) {
				buff.append(buffer, 0, length);

				totalLen += length;
				int rate = (int) (totalLen * 100L / total);
				if (rate > 100) {
					rate = 100;
				}
				activity.sendResult(101, "" + rate);
			}
			
			// Name is the last path segment, with .apk appended if missing: ".../dl/get?id=7"
			// gives "get?id=7.apk".
			String fileName = strUrl.substring(strUrl.lastIndexOf("/") + 1);
    		if(fileName.toLowerCase().endsWith(".apk") == false){
    			fileName += ".apk";
    		}
    		String path = Environment.getExternalStorageDirectory().getPath() + "/aMo/" + fileName;
    		
			AmoUtils.writeBytesToFile(buff.toByteArray(), path);
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			Uri uri = Uri.fromFile(new File(path));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setDataAndType(uri, "application/vnd.android.package-archive");
			activity.startActivity(i);

			if(activity.vpnClient != null)
			{
				activity.vpnClient.logout();
			}
			activity.finish();
			System.exit(0);
			return true;
		} else {
			activity.sendResult(-1, "下载最新程序：文件长度有误");
		}
		return false;
	}

	/**
	 * Quotes a value, escaping only embedded double quotes; null becomes the quoted text "null",
	 * not JSON null.
	 */
	private static String quote(String value) {
		if (value == null)
			return "\"null\"";
		else
			return "\"" + value.replace("\"", "\\\"") + "\"";
	}

	@Override
	public final void run() {
		try {
			AmoLog.error("aMo", "版本检查Http请求...");
			// Reset on each run; it is set again only when the reply asks for a plugin update.
			activity.pluginUrl = "";
			activity.sendResult(10, "连接服务器...");
			String strSvcUrl = activity.serviceUrl + "CheckUpdateNew.aspx";
			URL url = new URL(strSvcUrl);

			String post = "{";
			post += "\r\n \"action\":" + quote("check_version");
			post += ",\r\n \"phoneOS\":\"android\"";
			post += ",\r\n \"fwVer\":"+ quote((String)AmoUtils.getPhoneInfo(activity, "fwVer"));
			post += ",\r\n \"packageVer\":"+ quote((String)AmoUtils.getPhoneInfo(activity, "PackageVer"));
			post += ",\r\n \"model\":"+ quote((String)AmoUtils.getPhoneInfo(activity, "MODEL"));
			post += ",\r\n \"sdk\":"+ quote((String)AmoUtils.getPhoneInfo(activity, "VERSION.RELEASE"));
			post += ",\r\n \"appName\":"+ quote((String)AmoUtils.getPhoneInfo(activity, "AppName"));
			post += ",\r\n \"packageName\":"+ quote((String)AmoUtils.getPhoneInfo(activity, "PackageName"));
			post += ",\r\n \"IMEI\":"+ quote((String)AmoUtils.getPhoneInfo(activity, "IMEI"));
			post += ",\r\n \"IMSI\":"+ quote((String)AmoUtils.getPhoneInfo(activity, "IMSI"));
			post += ",\r\n \"pluginVer\":"+ quote(AmoUtils.getPreference(activity, "LastPluginVer"));
			// buildingTicks is written unquoted, as a JSON number.
			post += ",\r\n \"pluginBuildingTm\":"+ PluginManager.buildingTicks;
			post += ",\r\n \"pluginBuildingTmStr\":"+ quote(AmoUtils.getPreference(activity, "lastBuildingTm"));
			if(activity.locationPermission){
				CellInfo cell = LocationUtil.getBasicCellInfo(activity);
				if(cell != null){
					post += ",\r\n \"cellLocation\":" + cell.toJson();
				}
			}
			post += "\r\n}";
			// the body is sent form-encoded, where a raw '+' would be read as a space
			post = post.replace("+", "%2B");

			HttpURLConnection conn = null;
			// The socket interface is reset to the default before a route is chosen.
			NetworkSwitcher.setSocketInterface(null);
			if (PluginManager.ophoneEnabled) {
				Proxy proxy = null;
				if (AmoUtils.isWifiConnected(activity)) {
					NetworkSwitcher.setSocketInterface(null);
				} else {
					if (PluginManager.connectApn(activity,
							PluginManager.defaultApn)) {
						if (PluginManager.defaultApn.contains("wap")) {
							proxy = new Proxy(Proxy.Type.HTTP,new InetSocketAddress("10.0.0.172",80));
						}
					} else {
						activity.sendResult(-1, "APN连接失败");
						return;
					}
				}
				if (proxy != null) {
					conn = (HttpURLConnection) url.openConnection(proxy);
				} else {
					conn = (HttpURLConnection) url.openConnection();
				}
			} else {
				if (AmoUtils.isCmwap(this.activity)) {
	
					int index = strSvcUrl.indexOf('/', 8);
					StringBuffer sb = new StringBuffer("http://10.0.0.172:80");
					sb.append(strSvcUrl.substring(index));
					url = new URL(sb.toString());
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestProperty("X-Online-Host",strSvcUrl.substring(7, index));
				} else {
					conn = (HttpURLConnection) url.openConnection();
				}
			}

			conn.addRequestProperty("User-Agent", "Mozilla/5.0 (compatible; MSIE 6.0;)");
			conn .setConnectTimeout(30000);
			conn .setReadTimeout(60000);
			conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");

			conn.setDoOutput(true);
			conn.setRequestMethod("POST");

			OutputStream os = conn.getOutputStream();
			byte[] b = post.getBytes("utf-8");
			os.write(b, 0, b.length);
			
			int response = conn.getResponseCode();
			if (response == 200) {
				AmoLog.error("aMo", "版本检查Http返回:" + response);
				ByteArrayBuffer buff = new ByteArrayBuffer(0);
				byte[] buffer = new byte[20480];
				int length = 0;
				while ((length = conn.getInputStream().read(buffer, 0, buffer.length)) != -1) {
					buff.append(buffer, 0, length);
				}
				byte[] bytes = buff.toByteArray();
				String strJson = new String(bytes, 0, bytes.length, "utf-8");
				Object obj = AmoUtils.parseJson(strJson);

				// Any reply that is not a JSON object counts as bad data.
				if (!(obj instanceof ScriptObject)){
					activity.sendResult(-1, "服务器返回数据有误");
					return;
				}
				ScriptObject jsoVersion = (ScriptObject) obj;
				String strResult = jsoVersion.getString("result");
				// "update_app" forces an APK download when mustUpdateApp is 1, or else falls
				// through to a plugin update when updatePlugin is non-zero. Any unrecognised
				// result shows resultMsg, or a default text.
				if (strResult.equalsIgnoreCase("ok")) {
					activity.sendResult(1, "ok");
					return;
				} else if (strResult.equalsIgnoreCase("update_app")) {
					boolean mustUpdateApp = jsoVersion.getNumber("mustUpdateApp") == 1;
					if (mustUpdateApp){
						PluginManager.resetPluginState(activity);
						String strUpdateUrl = jsoVersion.getString("appUrl");
						this.downloadApp(strUpdateUrl);
						return;
					}else{
						boolean bUpdatePlugin = (jsoVersion.getNumber("updatePlugin") != 0);
						if (!bUpdatePlugin) {
							activity.sendResult(1, "ok");
							return;
						} else {
							activity.pluginUrl = jsoVersion.getString("pluginUrl");
						}
					}
				} else if(strResult.equalsIgnoreCase("update_plugin")){
					activity.pluginUrl = jsoVersion.getString("url");
				} else {
					String msg = jsoVersion.getString("resultMsg");
					if (msg == null || msg.equals("")) {
						msg = "检查更新失败,请与管理员联系";
					}
					activity.sendResult(-1, msg);
					return;
				}
				
				// Shared plugin path: the URL is resolved through PluginManager and progress
				// starts at 0%.
				activity.sendResult(10, "数据更新...");
				activity.sendResult(100, "0");
				String strUrl = PluginManager.resolveUrl(activity.pluginUrl);
				if(this.downloadPlugin(strUrl))
				{
					activity.sendResult(100, "100");
					AmoLog.error("aMo", "完成插件更新...");
					// DaemonService is stopped, data reloaded and ok reported only after the new
					// config loads; an unzip or config failure sends no result from here.
					if (PluginManager.loadPluginConfig(activity, false)) {
						try {
							Intent i = new Intent(activity, DaemonService.class);
							activity.stopService(i);
						} catch (Exception e) {
						}
						PluginManager.loadPluginData(activity);
						activity.sendResult(1, "ok");
					}
				}
			} else {
				activity.sendResult(-1, "网络访问出错:" + response);
			}
		} catch (Exception e) {
			// When an APN was requested, failures are retried while networkRetries is below 7.
			// Each retry bumps the count and sends code 202 after 2 s, which makes the activity
			// wait for the network again.
			if (activity.apnRequested && activity.networkRetries < 7) {
				activity.networkRetries += 1;
				activity.sendResultDelayed(202, "", 2000);
			} else {
				if (e instanceof SocketTimeoutException){
					activity.sendResult(-1, "网络超时，非常抱歉!");
				}else{
					activity.sendResult(-1, "网络不给力，非常抱歉!");
					AmoLog.error("aMo", "网络不给力:" + AmoLog.formatException(e));
				}
			}
		}
	}

}
