/*
 * Turns each Baidu location fix into a script object carrying action, latitude, longitude,
 * accuracy and direction, and hands it to a script callback. A location bridge builds the receiver
 * with a context and a callback. In a daemon-service context, service must be set before fixes
 * arrive, or those fixes are dropped.
 */
package com.pelvitix.bridge;

import android.content.Context;

import com.pelvitix.ActivityCreator;
import com.pelvitix.DaemonService;
import com.pelvitix.ServiceController;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.ScriptObject;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

public final class LocationReceiver implements BDLocationListener
{
	final LocationBridge owner;
	Context context = null;
	EventTarget callback = null;
	public ServiceController service = null;
	
	public LocationReceiver(LocationBridge bridge, Context context, EventTarget callback)
	{
		owner = bridge;
		this.context = context;
		this.callback = callback;
	}
	
	@Override
	public final void onReceiveLocation(BDLocation location)
	{
		// With no fix or no callback, nothing is built or delivered.
		if(location == null || this.callback == null)
			return;
		ScriptObject o = new ScriptObject(ScriptObject.PROTOTYPE);
		o.put("action", "locationChanged");
		o.put("latitude", location.getLatitude());
		o.put("longitude", location.getLongitude());
		// Accuracy is taken from the fix's radius.
		o.put("accuracy", location.getRadius());
		o.put("direction", location.getDerect());
		
		// Delivery depends on the context. An activity invokes the callback directly. The daemon
		// service goes through service, the bridge's controller. Any other context receives nothing.
		if(this.context instanceof ActivityCreator)
		{
			((ActivityCreator)this.context).invokeCallback(this.callback, new Object[]{ o });
		}
		else if(this.context instanceof DaemonService)
		{
			if(service != null)
				service.callFunction(this.callback, new Object[]{ o }, "locationChanged");
		}
	}

	@Override
	public final void onReceivePoi(BDLocation poiLocation){}
}
