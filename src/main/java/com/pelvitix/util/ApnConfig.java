package com.pelvitix.util;

/**
 * One row of the APN table (content://telephony/carriers), named as its columns.
 */
public final class ApnConfig {
	public int id;
	public String apn, type, name, numeric, mcc, mnc, proxy, port, mmsproxy, mmsport, mmsc, server, user, password, authtype;
}
