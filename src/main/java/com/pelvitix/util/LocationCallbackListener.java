package com.pelvitix.util;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.pelvitix.bridge.LocationBridge;

/**
 * LBS监听类，获取LBS信息。
 * 
 *
 */
public final class LocationCallbackListener implements LocationListener {
    /**
     * Null until the first onLocationChanged call; after that it holds the most recent fix.
     */
    public Location lastLocation = null;
    public LocationBridge  callback;
    
   
    public final void onLocationChanged(Location location) {
      
        StringBuffer strbuf = new StringBuffer();
        strbuf.append(Location.convert(location.getLongitude(),Location.FORMAT_DEGREES))
              .append(" ")
              .append(Location.convert(location.getLatitude(),Location.FORMAT_DEGREES));
      
        
      
        // Stored before notifying, so the callback can read the new fix from lastLocation.
        lastLocation = location;
        
       notifyStatus("locationChanged");
    }

    public final void onProviderDisabled(String provider) {
        notifyStatus("providerDisnabled");
    }

    public final void onProviderEnabled(String provider) {
        notifyStatus("providerEnabled");
    }

    public final void onStatusChanged(String provider, int status, Bundle extras) {
        notifyStatus("statusChanged");
    }

    /**
     * Events are dropped when no callback is set; every event is passed on by name only.
     */
    private void notifyStatus(String status) {
        
        if(callback != null)
        callback.fireEvent(status);
    }
    
}
