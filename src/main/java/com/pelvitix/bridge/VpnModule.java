/*
 * Lets script drive a VPN SDK singleton: log in, log out, query status and quit. VpnModule itself
 * is a single shared instance, created only when the SDK's native library file is found. Login
 * initialises the SDK once, stores the server and credentials, and then connectVpn acts on the SDK
 * status. Status 0 resolves the host and opens the tunnel, status 2 requests authentication, and
 * other values only show a toast. The SDK reports back through onResult, which can start
 * authentication and then broadcasts the status. lastStatus keeps the last reported value for
 * vpnResult.
 */
package com.pelvitix.bridge;

import android.content.Context;
import android.content.Intent;

import com.pelvitix.script.BridgeValues;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AmoLog;
import com.pelvitix.util.AmoUtils;
import com.garsadex.vpn.VpnException;
import com.garsadex.vpn.VpnResultListener;
import com.garsadex.vpn.auth.GarsadexNbAuth;
import com.garsadex.vpn.network.IpAddressParser;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * VPN插件
 * 
 */
public final class VpnModule extends ScriptObject implements VpnResultListener {
	/**
	 * Command table shared by every instance. dispatch switches on these ids, and any id
	 * without a case goes to the base class.
	 */
	static final ScriptObject commands = new ScriptObject(PROTOTYPE)
			.defineMethod("login",new EventTarget(301, 0))
			.defineMethod("logout",new EventTarget(302, 0))
			.defineMethod("status",new EventTarget(303, -1))
			.defineMethod("quit",new EventTarget(305, 0))
			.defineMethod("vpnResult",new EventTarget(306, -1));
	/**
	 * Created lazily under lock by getInstance and reused for the life of the process.
	 */
	static VpnModule instance = null;
	static String lock = "VPN_LOCK";

	public static int getStatus() {
		return GarsadexNbAuth.getInstance().queryStatus();
	}

	/**
	 * Looks for libauth_forward.so in the lib directory beside the app's files directory. When it
	 * is missing, getInstance returns null with a toast and keeps instance null, so a later call
	 * checks again.
	 */
	public static VpnModule getInstance(Context activity) {
		synchronized (lock) {
			if (instance != null)
				return instance;
			String nativeLib = activity.getFilesDir().getPath() + "/";
			nativeLib += "../lib/libauth_forward.so";
			File soLibFile = new File(nativeLib);
			if (!soLibFile.exists()) {
				AmoUtils.showToast(activity, "未安装VPN SDK", false);
				return null;
			}
			instance = new VpnModule(activity);
			return instance;
		}
	}

	private VpnModule(Context activity) {
		super(commands);
		this.activity = activity;
	}

	@Override
	public final void dispatch(int uniqueId, JsonArray params,
			int paramBeg, int paramLen) {
		switch (uniqueId) {
		case 301: {
			// The login argument at paramBeg + 2 must be an object holding the server and
			// credentials.
			Object obj = params.getObject(paramBeg + 2);
			if (!(obj instanceof ScriptObject)) {
				AmoUtils.showToast(activity, "login参数必须是Object对象", false);
				params.set(paramBeg, false);
				break;
			}
			boolean result = connectWithParams((ScriptObject) obj);
			params.set(paramBeg, result);
			break;
		}
		case 302: {
			params.set(paramBeg, logout());
			break;
		}
		case 303: {
			// 查询连接状态
			params.set(paramBeg, GarsadexNbAuth.getInstance().queryStatus());
			break;
		}
		case 304:
		case 307:
			break;
		// Clears sdkReady, so the next login initialises the SDK again.
		case 305: {
			boolean result = quit();
			params.set(paramBeg, result);
			break;
		}
		case 306: {
			// 获取最后一次连接请求的结果
			params.set(paramBeg, lastStatus);
			break;
		}
		default:
			super.dispatch(uniqueId, params, paramBeg, paramLen);
		}
	}

	Context activity;
	/**
	 * 服务器地址
	 */
	String vpnHost = "";
	/**
	 * 服务器端口
	 */
	int vpnPort = 443;
	/**
	 * 账户名
	 */
	String userName = "";
	/**
	 * 账户密码
	 */
	String userPassword = "";
	/**
	 * 客户端证书
	 */
	String certFile = "";
	/**
	 * 客户端证书密码
	 */
	String certPassword = "";
	/**
	 * SDK是否已经成功初始化
	 */
	boolean sdkReady = false;
	
	/**
	 * Sets user name and password login and clears the certificate fields; like login, it
	 * initialises the SDK on first use.
	 */
	public final synchronized boolean configure(String host,int port,String user,String pwd)
	{
		// init vpn
		if (!sdkReady) {
			try {
				GarsadexNbAuth.getInstance().init(activity, this);
			} catch (VpnException e) {
				AmoUtils.showToast(activity, "vpn初始化失败:", false);
				AmoLog.error("aMo", "vpn初始化失败:" + AmoLog.formatException(e));
				return false;
			}
			sdkReady = true;
		}
		this.vpnHost=host;
		this.vpnPort=port;
		this.userName=user;
		this.userPassword=pwd;
		this.certFile="";
		this.certPassword="";
		return connectVpn();
	}
	private synchronized boolean connectWithParams(ScriptObject params)
	{
		// init vpn
		if (!sdkReady) {
			try {
				GarsadexNbAuth.getInstance().init(activity, this);
			} catch (VpnException e) {
				AmoUtils.showToast(activity, "vpn初始化失败:", false);
				AmoLog.error("aMo", "vpn初始化失败:" + AmoLog.formatException(e));
				return false;
			}
			sdkReady = true;
		}
		// 仅在未连接时读取服务器参数
		if (GarsadexNbAuth.getInstance().queryStatus() == 0) {
			if (params.get( "vpnServer") == null) {
				AmoUtils.showToast(activity, "请填写vpnServer参数", false);
				return false;
			}
			vpnHost = params.getString("vpnServer");
			if (params.get("vpnPort") != null) {
				// The number is truncated to int, so 8443.0 becomes 8443.
				vpnPort = (int)params.getNumber("vpnPort");
			} else {
				vpnPort = 443;
			}
		}
		// clear all
		this.userName = "";
		this.userPassword = "";
		certFile = "";
		certPassword = "";
		if (params.get( "userName") != null) {
			userName = params.getString("userName");
		}
		if (params.get( "userPwd") != null) {
			userPassword = params.getString("userPwd");
		}
		if (params.get( "certFile") != null) {
			certFile = params.getString("certFile");
		}
		if (params.get( "certPwd") != null) {
			certPassword = params.getString("certPwd");
		}
		// Either a user name or a certificate file is required; passwords may be empty.
		if (userName.equals("")&&certFile.equals("")) {
			AmoUtils.showToast(activity, "userName、certFile不能为空", false);
			return false;
		} else {
			return connectVpn();
		}
	}

	/**
	 * 认证方式：0证书，1用户名密码
	 */
	int authType = 1;

	/**
	 * Type 0 sends the certificate and its password, type 1 the user name and password; authType
	 * is updated only for these. Any other type shows the unsupported toast and then the failure
	 * toast, since callResult stays false.
	 */
	private void requestAuth(int type) {
		boolean callResult = false;
		GarsadexNbAuth auth = GarsadexNbAuth.getInstance();
		switch (type) {
		case 0:
			auth.setLoginParam("CertAuth.Certs.PassWord", certPassword);
			auth.setLoginParam("CertAuth.Certs.P12File", certFile);
			callResult = auth.login(0);
			authType = type;
			break;
		case 1:
			auth.setLoginParam("NamePasswordAuth.name", userName);
			auth.setLoginParam("NamePasswordAuth.password", userPassword);
			callResult = auth.login(1);
			authType = type;
			break;
		default:
			AmoUtils.showToast(activity, "不支持的VPN请求认证方式：" + type, false);
			AmoLog.error("aMo", "不支持的VPN请求认证方式：" + type);
			break;
		}
		if (!callResult) {
			AmoUtils.showToast(activity, "VPN请求认证操作失败", false);
			AmoLog.error("aMo", "VPN请求认证操作失败");
		}
	}

	private synchronized boolean quit() {
		sdkReady=false;
		return GarsadexNbAuth.getInstance().quit();
	}

	/**
	 * Resets lastStatus for each attempt. It returns false only when the host does not resolve or
	 * initVpn fails; in every other status it returns true without connecting.
	 */
	private synchronized boolean connectVpn() {
		boolean result = true;
			GarsadexNbAuth auth = GarsadexNbAuth.getInstance();
			int status = auth.queryStatus();
			lastStatus = 0;
			if (status == 2) {
				// 等待认证
				requestAuth(authType);
			} else if (status == 5) {
				AmoUtils.showToast(activity, "已经登录vpn", false);
			} else if (status != 0) {
				AmoUtils.showToast(activity, "vpn正在连接中...", false);
			} else {
				// 初始化VPN通道
				InetAddress address = null;
				try {
					address = InetAddress.getByName(vpnHost);
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
				if (address == null || address.getHostAddress() == null) {
					AmoUtils.showToast(activity, "vpn host error", false);
					result = false;
				} else if (!auth.initVpn(
						IpAddressParser.parseIpAddress(address.getHostAddress()),
						vpnPort)) {
					AmoUtils.showToast(activity, "vpn初始化连接失败:" + auth.getError(), false);
					AmoLog.error("aMo", "vpn初始化连接失败:" + auth.getError());
					result = false;
				}
			}
		return result;
	}

	/**
	 * Exceptions from the SDK are logged and reported as false.
	 */
	public final synchronized boolean logout()
	{
		try {
			return GarsadexNbAuth.getInstance().logout();
		} catch (Exception e) {
			AmoLog.error("aMo", "vpn注销异常:" + AmoLog.formatException(e));
		}
		return false;
	}
	int lastStatus = 0;

	/**
	 * Status 1 starts user name and password login. For status 2, any error value other than 17 is
	 * passed to requestAuth as the auth type, and the method returns without broadcasting.
	 * Statuses -1 and -2 attach the SDK's error text.
	 */
	@Override
	public final void onResult(int status, int error) {
		GarsadexNbAuth auth = GarsadexNbAuth.getInstance();
		String message = "";
		lastStatus = status;
		switch (status) {
		case 1:
			requestAuth(1);
			break;
		case 2:
			// 请求认证
			if (error != 17) {
				requestAuth(error);
				return;
			}
			break;
		case -1:
		case -2:
			message = auth.getError();
			break;
		}
		// The broadcast carries the status, the error text (empty unless status is -1 or -2) and
		// the wrapped status under data.
		Intent intent = new Intent();
		intent.setAction("garsadexVpnEvent");
		intent.putExtra("vpnResult", status);
		intent.putExtra("err", message);
		intent.putExtra("data", BridgeValues.wrap(status));
		activity.sendBroadcast(intent);
	}
}
