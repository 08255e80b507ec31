/*
 * Network and APN helpers built on Android system services and the telephony carriers content
 * provider. Each public method catches its own exceptions, logs them through AmoLog.error with the
 * formatted stack, shows a short toast through AmoUtils.showToast and returns a fallback value
 * instead of throwing. APN rows are read, inserted, deleted and switched through the two URIs
 * below. Mobile data is toggled and read through reflective calls on ConnectivityManager, and the
 * toggling goes through invokeMethod. Wi-Fi details come from WifiManager. setMobileDataEnabled
 * also calls queryApns when it turns data off.
 */
package com.pelvitix.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.pelvitix.PluginManager;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * 
 * 网络
 */
public final class NetworkUtils {

	/**
	 * Table of all APN rows, used by queryApns, insertApn, deleteApn and the update in
	 * setMobileDataEnabled.
	 */
	public static final Uri CARRIERS_URI = Uri
			.parse("content://telephony/carriers");

	/**
	 * Row for the preferred APN, read by getDefaultApnId and written by switchApn.
	 */
	public static final Uri PREFERRED_APN_URI = Uri
			.parse("content://telephony/carriers/preferapn");

	/**
	 * 获取网络接口信息
	 * 
	 * @param context
	 * @return
	 */
	public static List getNetworkInterfaces(Context context) {
		// Holds one InterfaceInfo per interface, each address stored as its host-address string;
		// returns null, not an empty list, if enumeration throws.
		List netInterfaces = new ArrayList<InterfaceInfo>();
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
					.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				InterfaceInfo interfaceInfo = new InterfaceInfo();
				interfaceInfo.displayName = intf.getDisplayName();
				interfaceInfo.name = intf.getName();
				interfaceInfo.addresses = new ArrayList<String>();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					interfaceInfo.addresses.add(inetAddress.getHostAddress()
							.toString());
				}
				netInterfaces.add(interfaceInfo);
			}
			return netInterfaces;
		} catch (Exception ex) {
			AmoLog.error("aMo", AmoLog.formatException(ex));
			AmoUtils.showToast(context, "getNetworkInterfaceInfo出错", false);
		}
		return null;
	}

	/**
	 * 获取APN设置列表 
	 * @param context
	 * @param where,如：type like '%mms%'
	 * @return
	 */
	public static List queryApns(Context context, String where) {
		List list = new ArrayList<ApnConfig>();
		try {
			Uri uri = CARRIERS_URI;
			String[] projection = {"_id,name,apn,type,numeric,mcc,mnc, proxy,port,mmsproxy,mmsport,mmsc,server,user,password,authtype"};
			// Only rows with current=1 are selected. An extra filter is wrapped in parentheses:
			// where "type like '%mms%'" gives "current=1 and (type like '%mms%')", so an OR inside
			// it cannot escape the current=1 test.
			String selection = "current=1"+(where==null||where.isEmpty()? "" :" and (" + where +")");
			Cursor cr = context.getContentResolver().query(uri, projection, selection, null, null);  
			
			// A null cursor yields an empty list; after an exception, the rows already read stay
			// in the returned list.
			while(cr != null && cr.moveToNext()){
				 ApnConfig apn = new ApnConfig();
				 apn.id = cr.getInt(cr.getColumnIndex("_id"));
				 apn.apn = cr.getString(cr.getColumnIndex("apn"));
				 apn.type =  cr.getString(cr.getColumnIndex("type"));
				 apn.name = cr.getString(cr.getColumnIndex("name"));
				 apn.numeric = cr.getString(cr.getColumnIndex("numeric"));
				 apn.mcc = cr.getString(cr.getColumnIndex("mcc"));
				 apn.mnc = cr.getString(cr.getColumnIndex("mnc"));
				 apn.proxy = cr.getString(cr.getColumnIndex("proxy"));
				 apn.port = cr.getString(cr.getColumnIndex("port"));
				 apn.mmsproxy = cr.getString(cr.getColumnIndex("mmsproxy"));
				 apn.mmsport = cr.getString(cr.getColumnIndex("mmsport"));
				 apn.server = cr.getString(cr.getColumnIndex("server"));
				 apn.user = cr.getString(cr.getColumnIndex("user"));
				 apn.password = cr.getString(cr.getColumnIndex("password"));
				 apn.mmsc = cr.getString(cr.getColumnIndex("mmsc"));
				 apn.authtype=cr.getString(cr.getColumnIndex("authtype"));
				// 根据需要对返回的结果集中取出需要的内容
				list.add(apn);
			}
			if (cr != null) {
				cr.close();
			}

		} catch (Exception e) {
			AmoLog.error("aMo", AmoLog.formatException(e));
			AmoUtils.showToast(context, "获取APN设置出错", false);
		}
		return list;
	}
	/**
	 * 新增APN配置 
	 * @param context
	 * @param apn
	 * @return
	 */
	public static int insertApn(Context context, ApnConfig apn) {
		// -1 is returned when the insert gives no row URI or any step throws.
		int id = -1;	
		Cursor c = null;
		ContentResolver resolver = context.getContentResolver();
		try {

			Uri uri = CARRIERS_URI;
			ContentValues cv = new ContentValues();
			
			String imsi = (String)AmoUtils.getPhoneInfo(context, "IMSI");
			// An empty IMSI is replaced by six zeros so the substrings below still work. For
			// example, IMSI 123456789012345 gives mcc 123, numeric 12345 and mnc 45.
			if(imsi.equals(""))imsi="000000";
			if(apn.mcc==null) apn.mcc = imsi.substring(0,3);
			if(apn.numeric==null) apn.numeric = imsi.substring(0,5);
			if(apn.mnc==null) apn.mnc = imsi.substring(3,5);
			
			if(apn.type==null) apn.type = "default";
			// Other null fields take defaults: type "default", and a name equal to the APN string
			// itself.
			if(apn.name==null) apn.name = apn.apn;
			 
			cv.put("apn", apn.apn);
			cv.put("type",apn.type);
			cv.put("name", apn.name);
			// Marked current so that queryApns will list the new row.
			cv.put("current",1);
			
			cv.put("numeric", apn.numeric);
			
			cv.put("mcc", apn.mcc);
			cv.put("mnc",apn.mnc);
			
			// Optional settings are written only when set; otherwise those columns are left out of
			// the insert.
			if(apn.user!=null) cv.put("user", apn.user);
			if(apn.server!=null) cv.put("server", apn.server);
			if(apn.password!=null) cv.put("password", apn.password);
			
			if(apn.proxy!=null) cv.put("proxy", apn.proxy);
			if(apn.port!=null) cv.put("port", apn.port);
			
			if(apn.mmsproxy!=null) cv.put("mmsproxy", apn.mmsproxy);
			if(apn.mmsport!=null) cv.put("mmsport", apn.mmsport);
			if(apn.mmsc!=null) cv.put("mmsc", apn.mmsc);

			Uri newRow = resolver.insert(uri, cv);
			if (newRow != null) {

				// The new row is read back through its returned URI to get its _id.
				c = resolver.query(newRow, null, null, null, null);
				c.moveToFirst();
				id = Integer.parseInt(c.getString(c.getColumnIndex("_id")));
			}

		} catch (Exception e) {
			AmoLog.error("aMo", AmoLog.formatException(e));
			AmoUtils.showToast(context, "添加Apn出错", false);

		}
		
		// Closed after the try, so the cursor is released whether or not parsing failed.
		if (c != null)  c.close();
		
		return id;
	}
	/**
	 * 删除APN配置 
	 * @param context
	 * @param id
	 * @return
	 */
	public static Boolean deleteApn(Context context, int id) {
		// True unless delete throws; deleting an id with no matching row still returns true.
		Boolean result = true;
		try {
			context.getContentResolver()
					.delete(CARRIERS_URI, "_id=?", new String[] { id + "" });
		} catch (Exception e) {
			AmoLog.error("aMo", AmoLog.formatException(e));
			AmoUtils.showToast(context, "删除Apn设置出错", false);
			result = false;
		}
		return result;
	}
	/**
	 * 设置移动网络可用 / 不可用
	 * @param context
	 * @param enable
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Boolean setMobileDataEnabled(Context context, boolean enable) {
		
		ConnectivityManager m_ConnMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		try {
			// Above API 8, one setMobileDataEnabled call is made. Older versions toggle the
			// default APN type and data connectivity separately. invokeMethod logs and rethrows
			// its failures, so they reach the catch below and give false.
			if(PluginManager.sdkVersion>8){
				try {
					invokeMethod(m_ConnMgr, "setMobileDataEnabled", boolean.class, enable);
				} catch (Exception e3) {
					throw e3;
				} 
				
			}
			else
			{
				if (enable) {
					invokeMethod(m_ConnMgr, "enableApnType", String.class,
							"default");
					invokeMethod(m_ConnMgr, "enableDataConnectivity", null, null);
				} else {
					invokeMethod(m_ConnMgr, "disableApnType", String.class,
							"default");
					invokeMethod(m_ConnMgr, "disableDataConnectivity", null, null);
				}
			}
		
			// Turning data off also rewrites the first current MMS-type APN with its own apn and
			// type values, matched by _id. When there is no such APN, the method returns true at
			// once.
			if(!enable)
			{
				//获取彩信apn,写入无线网络
				List list = queryApns(context, "type like '%mms%'");
				if(list==null || list.size()==0)
					return true;
				ApnConfig apn = (ApnConfig)list.get(0);
				ContentValues values = new ContentValues();
				values.put("apn", apn.apn);
				values.put("type", apn.type);
				ContentResolver resolver = context.getContentResolver();

				resolver.update(CARRIERS_URI,values,"_id=?", new String[] { apn.id + "" });
			}
		} catch (Exception e) {
			AmoLog.error("aMo", AmoLog.formatException(e));
			AmoUtils.showToast(context, "setMobileDataEnabled出错", false);
			return false;
		}
		return true;
	}
	/**
	 * 获取移动网络是否可用
	 * @param context
	 * @return
	 */
	public static Boolean getMobileDataEnabled(Context context) {
		ConnectivityManager m_ConnMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// False is returned both when data is off and when the reflective call fails.
		Boolean result = false;
		try {
			Method method = m_ConnMgr.getClass().getMethod("getMobileDataEnabled");
			method.setAccessible(true);
			result = (Boolean) method.invoke(m_ConnMgr);
			
		} catch (Exception e) {
			AmoLog.error("aMo", AmoLog.formatException(e));
			AmoUtils.showToast(context, "getMobileDataEnabled出错", false);
		}
		return result;
	}

	/**
	 * 获取当前默认APN设置
	 * @param context
	 * @return
	 */
	public static int getDefaultApnId(Context context) {
		// 0 means the preferred-APN query had no row and -100 means it failed; a null cursor also
		// lands in the catch.
		int result = 0;
		try {

			Cursor mApnCursor = context.getContentResolver().query(
					PREFERRED_APN_URI, null, null, null, null);

			if (mApnCursor.moveToFirst()) {
				result = Integer.parseInt(mApnCursor.getString(mApnCursor
						.getColumnIndex("_id")));
			}
			mApnCursor.close();
		} catch (Exception e) {
			AmoLog.error("aMo", AmoLog.formatException(e));
			AmoUtils.showToast(context, "获取默认APN设置出错", false);
			result = -100;
		}

		return result;
	}


	/**
	 * 获取WiFi连接信息，出错时返回null
	 * @param context
	 * @return
	 */
	public static WifiDetails getWifiInfo(Context context) {

		// Set back to null in the catch, so callers never get a partly filled object.
		WifiDetails wifiDetails = null;
		try {
			wifiDetails = new WifiDetails();
			WifiManager mWifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);

			WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
			wifiDetails.bssid = mWifiInfo.getBSSID();
			wifiDetails.ssid = mWifiInfo.getSSID();
			wifiDetails.macAddress = mWifiInfo.getMacAddress();
			wifiDetails.linkSpeed = mWifiInfo.getLinkSpeed();
			wifiDetails.rssi = mWifiInfo.getRssi();
			wifiDetails.networkId = mWifiInfo.getNetworkId();

			int ipAddress = mWifiInfo.getIpAddress();
			// The int holds the address low byte first, and each >>>= 8 moves the next byte down;
			// for example, 0x0100A8C0 gives 192.168.0.1.
			wifiDetails.ipAddress = ((ipAddress & 0xff) + "."
					+ ((ipAddress >>>= 8) & 0xff) + "."
					+ ((ipAddress >>>= 8) & 0xff) + "." + ((ipAddress >>>= 8) & 0xff));

		} catch (Exception e) {
			AmoLog.error("aMo", AmoLog.formatException(e));
			AmoUtils.showToast(context, "获取Wifi设置信息出错", false);
			wifiDetails = null;
		}

		return wifiDetails;
	}


	/**
	 * Turns Wi-Fi on or off without reporting a result; failures are only logged and toasted.
	 */
	public static void setWifiEnabled(Context context, boolean enable) {
		try {
			final WifiManager mWifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			mWifiManager.setWifiEnabled(enable);
		} catch (Exception e) {
			AmoLog.error("aMo", AmoLog.formatException(e));
			AmoUtils.showToast(context, "setWifiEnabled出错", false);
		}
	}
	/**
	 * 获取WiFi开启状态
	 * @param context
	 * @return
	 */
	public static int getWifiState(Context context) {
		final WifiManager mWifiManager; 
		// Returned unchanged if the service lookup or the state read throws.
		int wifiState = WifiManager.WIFI_STATE_DISABLED;;
		try {
			mWifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			wifiState = mWifiManager.getWifiState();
		} catch (Exception e) {
			AmoLog.error("aMo", AmoLog.formatException(e));
			AmoUtils.showToast(context, "getWifiEnabled出错", false);
		}
		return wifiState;
	}
	/**
	 * 切换APN
	 * @param context
	 * @param id
	 * @return
	 */
	public static boolean switchApn(Context context, int id) {
		boolean result = false;
		
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		// The preferred-APN row is written with apn_id set to the chosen row id.
		values.put("apn_id", id);
		try{
			resolver.update(PREFERRED_APN_URI, values, null, null);
	        
			Cursor c = resolver.query(PREFERRED_APN_URI, new String[] {
					"name", "apn" }, "_id=" + id, null, null);
	
			// Success only means the follow-up query returned a cursor, even an empty one.
			if (c != null) {
				result = true;
				c.close();
			}
		} catch (Exception e) {
			AmoLog.error("aMo", AmoLog.formatException(e));
			AmoUtils.showToast(context, "APN切换出错", false);
			result = false;
		}
		return result;
	}
	// invokeMethod：通过反射调用无参或单参方法
	private static void invokeMethod(Object conn, String methodName, Class arg_class, Object arg_object) throws Exception {
		try {
			// A null arg_object selects the no-argument method, so null cannot be passed as an
			// argument. Any failure is logged and rethrown.
			if(arg_object==null)
			{
				// getMethod finds only public methods, including inherited ones.
				Method method = conn.getClass().getMethod(methodName);
				method.setAccessible(true);
				method.invoke(conn);
			}
			else
			{
				Method method = conn.getClass().getMethod(methodName,arg_class);
				method.setAccessible(true);
				method.invoke(conn,arg_object);
			}

		} catch (Exception e) {
			// String.valueOf turns a null message into the text "null" before logging.
			Log.e("aa",String.valueOf(e.getMessage()));
			throw e;
		}
	}
}
