/*
 * Plain holder for one Wi-Fi connection snapshot, filled by NetworkUtils.getWifiInfo.
 */
package com.pelvitix.util;

/**
 * 
 * WIFI设置信息
 */
public final class WifiDetails {

    public String bssid;
    public String ssid;
    public String macAddress;
    public int linkSpeed;
    public int rssi;
    public int networkId;
    public String ipAddress;
}
