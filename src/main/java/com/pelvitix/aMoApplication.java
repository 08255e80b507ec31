/*
 * When the application process is created, logs the event and initializes the CrashHandler
 * singleton with the application context, before any activity or service starts.
 */
package com.pelvitix;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.pelvitix.util.CrashHandler;

public class aMoApplication extends Application {
	
	@Override	 
	public void onCreate() {	 
	    super.onCreate();
	    Log.d("aMo","aMoApplication onCreate");
	    
        CrashHandler crashHandler = CrashHandler.getInstance();
        Context ctx = getApplicationContext();
        crashHandler.init(ctx);
	   
	}
	
}
