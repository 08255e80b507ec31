package com.garsadex.vpn;

/**
 * vpn授权结果监听器
 * */
public interface VpnResultListener {

	/**
	 * 授权结果回调
	 * 
	 * @param result
	 *            授权结果
	 * @param authType
	 *            授权类型
	 * */
	public void onResult(int result, int authType);
}
