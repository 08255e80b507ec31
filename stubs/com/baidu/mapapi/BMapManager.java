// Stand-in for the Baidu map SDK's BMapManager. There is no key server here: init accepts the key it
// is given and reports that through the listener. MKSearch takes its Context from here.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	private final Context context;

	public BMapManager(Context context) {
		this.context = context;
	}

	public boolean init(String key, MKGeneralListener listener) {
		listener.onGetPermissionState(0);
		return true;
	}

	public Context getContext() {
		return context;
	}
}
