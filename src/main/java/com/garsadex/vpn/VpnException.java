/*
 * Checked exception that GarsadexAuth.init throws when called off the main thread or given a null
 * listener.
 */
package com.garsadex.vpn;

/**
 * 自定义异常
 */
public final class VpnException extends Exception {

	public VpnException() {
	}

	public VpnException(String detailMessage) {
		super(detailMessage);
	}
}
