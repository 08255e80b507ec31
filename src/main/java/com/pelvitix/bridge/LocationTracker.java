/*
 * Sets up a Baidu LocationClient with GPS on, bd09ll coordinates and a 5000 ms scan span, and
 * feeds each fix to a LocationReceiver that holds the bridge, context, event target and service.
 * When the context is an ActivityCreator, a LocationLifecycleListener holding this tracker and the
 * client is added to its lifecycle listeners.
 */
package com.pelvitix.bridge;

import android.content.Context;

import com.pelvitix.ActivityCreator;
import com.pelvitix.ServiceController;
import com.pelvitix.script.EventTarget;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public final class LocationTracker {
    Context context = null;
    LocationClient locationClient = null;
    
    public LocationTracker(LocationBridge bridge, Context context, EventTarget eventTarget, ServiceController service){
        this.context = context;
        locationClient = new LocationClient(this.context);
        
        LocationReceiver receiver = new LocationReceiver(bridge, this.context, eventTarget);
        receiver.service = service;
        locationClient.registerLocationListener(receiver);

        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setScanSpan(5000);
        locationClient.setLocOption(option);
        
        // 注册生命周期监听器
        if(this.context instanceof ActivityCreator){
            ((ActivityCreator)context).lifecycleListeners.add(new LocationLifecycleListener(this, locationClient));
        }
    }
}
