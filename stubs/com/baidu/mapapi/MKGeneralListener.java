// Stand-in for the Baidu map SDK's MKGeneralListener: BMapManager reports the key check through it.
package com.baidu.mapapi;

public interface MKGeneralListener {
	/** 0: the key is accepted; 300: the key is refused. */
	void onGetPermissionState(int error);

	void onGetNetworkState(int error);
}
