package com.pelvitix.util;

/**
 * 位置信息
 */
public final class LocationInfo {
    
    
    /**
     * Values are copied from android.location.Location: degrees, metres, and metres per second.
     */
    public double    latitude;//纬度
    public double  longitude;//经度
    public double  altitude;//海拔
    public double   bearing;//方位
    public double   accuracy;//精度
    public double    speed;//速度
       
}
