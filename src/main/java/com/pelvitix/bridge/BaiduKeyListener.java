/*
 * Receives status callbacks from the Baidu map manager and acts only on permission error 300,
 * showing a toast and logging an error with the context given at construction.
 */
package com.pelvitix.bridge;

import android.content.Context;

import com.pelvitix.util.AmoLog;
import com.pelvitix.util.AmoUtils;
import com.baidu.mapapi.MKGeneralListener;

final class BaiduKeyListener implements MKGeneralListener {
	Context context = null;
	
	public BaiduKeyListener(Context c)
	{
		this.context = c;
	}
    @Override
    public void onGetPermissionState(int iError) {
    	// 300: the map key was rejected
    	if(iError == 300)
        {            	
    		AmoUtils.showToast(this.context, "百度地图Key不正确，请重新核实", false);
            AmoLog.error("aMo", "百度地图Key不正确，请重新核实");
        }
    }

	/**
	 * Network state changes are ignored.
	 */
	@Override
	public void onGetNetworkState(int state) {}
}
