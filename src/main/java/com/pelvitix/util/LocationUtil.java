package com.pelvitix.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.util.List;

/**
 * 提供基站定位信息
 */
public final class LocationUtil {
  
    /**
     * Last signal value reported by SignalListener, shared by all callers; it stays 20 until the
     * first callback arrives.
     */
    public static int signalStrength = 20;//信号强度
    
    /**
     * 返回基站信息
     * 
     * @param cxt
     * @return 返回基站信息
     */
    public static CellInfo getCellInfo(Context cxt){
        
        // Returns null on a short operator code, on a cell location that is neither GSM nor CDMA,
        // or on any exception, so callers must check for null.
        CellInfo cellInfo = null;
        try {
            cellInfo = new CellInfo();
            
            //获取TelephonyManager
            TelephonyManager mTelNet   = (TelephonyManager)cxt.getSystemService(Context.TELEPHONY_SERVICE);
            
            //获取手机网络供应商
            String strProvidersName     = mTelNet.getNetworkOperatorName();
            cellInfo.operatorName = strProvidersName;
            
            //获取手机网络供应商代码
            String strNetworkCode    = mTelNet.getNetworkOperator();
            
            // The operator code is the 3-digit MCC followed by a 2- or 3-digit MNC, so fewer than
            // 5 characters cannot hold both. For example "12345" gives mcc "123" and mnc "45".
            if(strNetworkCode.length()<5){
            	AmoUtils.showToast(cxt, "可能未插SIM卡", false);
            	AmoLog.error("aMo", "可能未插SIM卡");
            	cellInfo = null;
                
            }else{
                
                cellInfo.mcc = strNetworkCode.substring(0,3);
                
                // The MNC takes everything after the MCC, so both 2- and 3-digit network codes
                // work.
                cellInfo.mnc = strNetworkCode.substring(3);
                
                // This is a copy of the static value at call time; later signal changes do not
                // update this object.
                cellInfo.signalStrength = signalStrength;
                
                //网络类型
                cellInfo.networkType = mTelNet.getNetworkType();
             
                //查看是否是GSM网络       
                if(mTelNet.getCellLocation() instanceof GsmCellLocation) {
                    
                    GsmCellLocation location = (GsmCellLocation) mTelNet.getCellLocation();
                    
                    cellInfo.radioType = "gsm";
                    
                    //基站号
                    cellInfo.cellId = location.getCid();
                    
                    //区域号
                    cellInfo.lac = location.getLac();
                    
                    //基站间的信号强度
                    List<NeighboringCellInfo> infos = mTelNet.getNeighboringCellInfo();
                    // null when the phone can't tell its neighbours
                    if (infos != null)
                    for (NeighboringCellInfo niCell : infos) {
                        int cid = niCell.getCid();
                        // Only neighbours with a positive cell id other than 65535 are kept, so
                        // neighborCells may be empty.
                        if (cid > 0 && cid != 65535) { // 65535: no valid cell id
                            NeighborCell nCell = new NeighborCell();
                            nCell.cid = cid;
                            nCell.lac = niCell.getLac();
                            nCell.rssi = niCell.getRssi();
                            cellInfo.neighborCells.add(nCell);
                        }
                    }
                    
                   
                    
                } else if (mTelNet.getCellLocation() instanceof CdmaCellLocation) {
                    
                    // For CDMA the fields are reused: base station id goes to cellId, network id
                    // to lac, and system id replaces the mnc parsed above.
                    CdmaCellLocation location = (CdmaCellLocation) mTelNet.getCellLocation();
                    
                    cellInfo.radioType = "cdma";
                    
                    //基站号
                    cellInfo.cellId = location.getBaseStationId();
                    
                    //区域号
                    cellInfo.lac = location.getNetworkId();
                    
                    //系统ID
                    cellInfo.mnc = "" + location.getSystemId();
                } else {
                	AmoLog.error("aMo", "基站定位暂不支持的网络类型");
                	// Any other radio type gives null, the same as a failure.
                	cellInfo = null;
                   
                }
                
                
            }
        } catch (Exception e) {
            AmoLog.error("aMo", AmoLog.formatException(e));
            // Every exception is logged and becomes null; nothing is rethrown.
            cellInfo = null;
        }
        
        return cellInfo;
    }
    
    /**
     * 返回基站的基本信息
     * 
     * @param cxt
     * @return
     */
    public static CellInfo getBasicCellInfo(Context cxt){
        
        // Same lookup without operator name, signal, network type or neighbours. radioType is set
        // only on the CDMA branch here.
        CellInfo cellInfo = null;
        try {
            cellInfo = new CellInfo();
            
            // 获取TelephonyManager
            TelephonyManager mTelNet   = (TelephonyManager)cxt.getSystemService(Context.TELEPHONY_SERVICE);
           
            // 获取手机网络供应商代码
            String strNetworkCode    = mTelNet.getNetworkOperator();
            // Only a toast here, no log entry; the result is null as in getCellInfo.
            if (strNetworkCode.length() < 5) {
                    AmoUtils.showToast(cxt, "可能未插SIM卡", false);
                    cellInfo = null;
            } else {
                cellInfo.mcc = strNetworkCode.substring(0,3);
                
                cellInfo.mnc = strNetworkCode.substring(3);
                
                // 查看是否是GSM网络 
                if(mTelNet.getCellLocation() instanceof GsmCellLocation) {
                    
                    GsmCellLocation location = (GsmCellLocation) mTelNet.getCellLocation();
                    
                    // 基站号
                    cellInfo.cellId = location.getCid();
                    
                    // 区域号
                    cellInfo.lac = location.getLac();
                    
                    
                } else if (mTelNet.getCellLocation() instanceof CdmaCellLocation) {
                    
                    CdmaCellLocation location = (CdmaCellLocation) mTelNet.getCellLocation();
                    
                    cellInfo.radioType = "cdma";
                    
                    // 基站号
                    cellInfo.cellId = location.getBaseStationId();
                    
                    // 区域号
                    cellInfo.lac = location.getNetworkId();
                    
                    // 系统ID
                    cellInfo.mnc = "" + location.getSystemId();
                    
                } else {
                    cellInfo = null;
                }
            }
        } catch (Exception e) {
            cellInfo = null;
        }
        
        return cellInfo;
    }
    
    /**
     * Returns true without doing anything when GPS already matches turnGpsOn. Otherwise true only
     * means the broadcast was sent, not that the state changed.
     */
    public static boolean toggleGps(Context context, boolean turnGpsOn){
    	
        boolean result = true;
        
        boolean isGps = isGpsEnabled(context);
        
        if (isGps != turnGpsOn) {
        
            Intent gpsIntent = new Intent();
            
            gpsIntent.setClassName("com.android.settings",
                "com.android.settings.widget.SettingsAppWidgetProvider");
            
            gpsIntent.addCategory(Intent.CATEGORY_ALTERNATIVE);
            
            gpsIntent.setData(Uri.parse("custom:3"));
            
            try {
                PendingIntent.getBroadcast(context, 0, gpsIntent, 0).send();
                
            } catch (Exception e) {
                AmoLog.error("aMo", AmoLog.formatException(e));
                result = false;
            }
            
        }
        
        return result;
    }
   
    public static boolean isGpsEnabled(Context pContext){
    	LocationManager lm = (LocationManager)pContext.getSystemService(Context.LOCATION_SERVICE);
    	// "gps" is the value of LocationManager.GPS_PROVIDER.
    	return lm.isProviderEnabled("gps");
    }
    
    /**
     * 获取设备最后的位置
     * 
     * @param pContext
     * @return
     */
    public static LocationInfo getLastKnownLocation(Context pContext) {
    	
        try {
        	
			LocationManager locMgr = (LocationManager)pContext.getSystemService(Context.LOCATION_SERVICE);
	    	// getBestProvider looks only at enabled providers. If none match, the null provider
	    	// makes getLastKnownLocation throw, and the catch below turns that into a null result.
	    	Criteria cri = new Criteria();
	    	//设置查询条件
	    	cri.setAccuracy(Criteria.ACCURACY_FINE);
	    	//设置是否需要返回海拔信息
	    	cri.setAltitudeRequired(true);
	    	//设置是否需要返回方位信息
	    	cri.setBearingRequired(true);
	    	//设置是否需要返回速度信息
	    	cri.setSpeedRequired(true);
	    	//设置是否允许付费服务
	    	cri.setCostAllowed(true);
	    	//设置电量要求
	    	cri.setPowerRequirement(Criteria.POWER_LOW);
	    	//获取最佳位置提供器
	    	String provider = locMgr.getBestProvider(cri, true);
	    	//获取最后一次的位置
	    	Location loc = locMgr.getLastKnownLocation(provider);
	    	
	    	if(loc!=null) {
	    		
	    		LocationInfo info = new LocationInfo();
	    		
	    		info.latitude = loc.getLatitude();
	    		info.longitude = loc.getLongitude();
	    		info.altitude = loc.getAltitude();
	    		// Bearing, accuracy and speed are floats on Location and are widened to double
	    		// here.
	    		info.bearing = loc.getBearing();
	    		info.accuracy = loc.getAccuracy();
	    		info.speed = loc.getSpeed();
	    		
	    		return info;
	    	}
        } catch (Exception e) {
           
        	AmoLog.error("aMo", AmoLog.formatException(e));
        }
    	
    	// Null means there is no cached fix or the lookup failed.
    	return null;
    }
    
}
