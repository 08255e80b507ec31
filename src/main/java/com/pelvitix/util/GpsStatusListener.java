package com.pelvitix.util;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;

import com.pelvitix.bridge.LocationBridge;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Keeps GPS state fields up to date and forwards started, stopped and satellite changes to
 * callback by name.
 */
public final class GpsStatusListener   implements GpsStatus.Listener{
    
    public int timeToFirstFix = 0;
    public String status = "";
    public List satellites = null;
    public Hashtable usedInFix = new Hashtable();
    public LocationBridge  callback;
    Context context;
    public LocationManager locationManager;

    public GpsStatusListener(Context cxt) {
        super();
        
        this.context = cxt;
        
        locationManager = (LocationManager)this.context.getSystemService(Context.LOCATION_SERVICE);
        
    }

    public final void onGpsStatusChanged(int event) {
        
        // Passing null makes getGpsStatus allocate a new GpsStatus on every event.
        GpsStatus gsStatus = locationManager.getGpsStatus(null);
       
        switch (event) {
        
        case GpsStatus.GPS_EVENT_FIRST_FIX :
            // The first fix only records the time; no event is sent.
            timeToFirstFix = gsStatus.getTimeToFirstFix();
            break;
        case GpsStatus.GPS_EVENT_SATELLITE_STATUS :
            
            Iterable<GpsSatellite> gpsSatellites = gsStatus.getSatellites();
            this.satellites = new ArrayList();
            // satelliteStatus is sent only when a satellite is new since the last event or its
            // usedInFix flag flipped. A satellite that merely disappears does not trigger it.
            boolean changed = false;
            Hashtable newFix = new Hashtable();
            
            for (GpsSatellite gpsSatellite : gpsSatellites) {
                this.satellites.add(gpsSatellite);
                // The PRN as a string is the map key, so each satellite appears once per event.
                String key = "" + gpsSatellite.getPrn();
                newFix.put(key, gpsSatellite.usedInFix());
                if (!changed) {
                    if (!usedInFix.containsKey(key) || ((Boolean)usedInFix.get(key)).booleanValue() != gpsSatellite.usedInFix()) {
                        changed = true;
                    }
                }
            }
            
            // Replaced after the loop so the next event compares against this event's satellites.
            usedInFix = newFix;
            if (changed) {
                notifyStatus("satelliteStatus");
            }
            break;
            
        case GpsStatus.GPS_EVENT_STARTED :
            this.status = "started";
            notifyStatus(this.status);
            break;
        case GpsStatus.GPS_EVENT_STOPPED :
            this.status = "stoped";
            // satellites is null after a stop, so readers must handle null.
            this.satellites = null;
            notifyStatus(this.status);
            break;
        }
    }
    
    private void notifyStatus(String status) {
        
        if(callback != null)
        callback.fireEvent(status);
    }

   
}
