package com.garsadex.vpn.auth;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.garsadex.vpn.VpnException;
import com.garsadex.vpn.VpnResultListener;

/**
 * sangfor认证
 */
public class GarsadexAuth {
    
	/**
	 * Shared with subclasses. GarsadexNbAuth.getInstance creates the single object and stores it
	 * here.
	 */
	protected static GarsadexAuth instance = null;

	/**
	 * Static so the static vpnCallback can reach it. It is set by init and cleared by quit.
	 */
	protected static VpnResultListener listener = null;
	
	protected static Context context = null;

	static {
		// The native methods below resolve against this library, so it must load before any of
		// them runs.
		System.loadLibrary("auth_forward");
	}

	/** 退出登录 */
	public boolean logout() {
		// These base methods pass false as the last native argument, while GarsadexNbAuth passes
		// true.
		return (this.nVpnLogout(false) == 0);
	}
	
    private static final String logTag = GarsadexAuth.class.getName();
    
	private native int garsadexHook();

	/**
	 * 初始化，必须在主线程调用
	 * 
	 * @param context
	 *            上下文环境
	 * @param resultListener
	 *            授权结果回调，不能为null
	 */
	public void init(Context context, VpnResultListener resultListener)
			throws VpnException {
		// Off the main thread nothing is stored and the hook is not installed.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new VpnException("current thread is not main thread.");
		}
		if (resultListener == null) {
			throw new VpnException("param error, delegate is null.");
		}
		GarsadexAuth.context = context;
		listener = resultListener;
		// Called last, so the context and listener are already in place when the hook runs.
		garsadexHook();
	}
	
	/** 登录 */
	public boolean login(int loginMode) {
		// A native return of 0 means success, and any other code becomes false.
		return (this.nVpnLogin(loginMode, false) == 0);
	}

	/** 初始化vpn */
	public boolean initVpn(long address, int port) {
		boolean issuc=true;
		if (this.nVpnInit(address, port,false) != 0) {
			issuc = false;
		}
		return issuc;
	}

	/** 设置登录参数 */
	public boolean setLoginParam(String key, String value) {
		return (this.nSetLoginParam(key, value, false) == 0);
	}

	/** 退出vpn */
	public boolean quit() {

        // The listener is cleared before the native quit, so results that arrive afterwards are
        // only logged.
        context = null;

        listener = null;
        
        return (this.nVpnQuit(false) == 0);
	}
	
	/** 获取vpn的状态 */
	public int queryStatus() {
		return this.nVpnQueryStatus(false);
	}

	/** 获取错误信息 */
	public String getError() {
		return this.nVpnGeterr(false);
	}

	protected GarsadexAuth() {
		
	}

	/**
	 * 将授权结果转发给监听器
	 * 
	 * @param result
	 *            授权结果
	 * @param authType
	 *            授权方式
	 * */
	public static void vpnCallback(int result, int authType) {
		Log.d(logTag, "vpn result is " + result 
		        + ", authType is " + authType);
		
		// Null before init and after quit, and in that case the result is only logged.
		if (listener != null) {
		    listener.onResult(result, authType);
		}	
	}
	
	/**
	 * 获取版本信息
	 */
	protected native String nVpnGetVersion(boolean isNoSdk);

	/** 
	 * 初始化vpn
	 * @return 0表示成功，其它失败
	 */
	protected native int nVpnInit(long address, int port, boolean isNoSdk);

	/** 设置登录参数 */
	protected native int nSetLoginParam(String key, String value,
			boolean isNoSdk);

	/**
	 * 取消当前的授权过程
	 * 
	 * @return 参见错误码，0-成功，其余为失败
	 */
	protected native int nVpnCancelLogin(boolean isNoSdk);

	/**
	 * 获取客户端硬件特征码
	 * 
	 * @return 返回硬件特征码字符串
	 */
	protected native String nVpnQueryHardID(boolean isNoSdk);

	/**
	 * 用户登录微隧道
	 * 
	 * @return 参见错误码，0-成功，其余为失败
	 */
	protected native int nVpnLogin(int loginMode, boolean isNoSdk);

	/**
	 * 用户登出微隧道
	 * 
	 * @return 参见错误码，0-成功，其余为失败
	 */
	protected native int nVpnLogout(boolean isNoSdk);

	/**
	 * 退出微隧道
	 * 
	 * @return 参见错误码，0-成功，其余为失败
	 */
	protected native int nVpnQuit(boolean isNoSdk);

	/**
	 * 查询微隧道当前的状态
	 * 
	 * @return 微隧道当前状态
	 */
	protected native int nVpnQueryStatus(boolean isNoSdk);

	/**
	 * 获取当前微隧道的错误信息
	 * 
	 * @return 返回微隧道错误信息字符串
	 */
	protected native String nVpnGeterr(boolean isNoSdk);
}
