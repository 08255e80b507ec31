/*
 * Relays a launch request to ActivityCreator and then closes itself. It reads the form name,
 * target and data source from the incoming extras, normalizes the form name into a lower-case
 * path, and copies the three values into a fresh intent.
 */
package com.pelvitix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AmoLog;

/**
 * Forwards the form name, target and data source of the incoming intent
 * to {@link ActivityCreator} and closes itself.
 */
public class ActivityNotify extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    AmoLog.error("aMo", "ActivityNotify Create");
	    String strFrmName = "main";
	    String strTarget = null;
	    ScriptObject objDataSource = null;
	    
	    Bundle extras = getIntent().getExtras();
    	if (extras != null) {
    		strFrmName = extras.getString("frmName"); 
    		// A missing form name and missing extras both fall back to "main".
    		if (strFrmName == null) strFrmName = "main";
    		// Dots become slashes and case is dropped, so "Forms.OrderList" becomes
    		// "forms/orderlist".
    		strFrmName = strFrmName.replace(".", "/").toLowerCase();
    		strTarget = extras.getString("target");
    		objDataSource = (ScriptObject) extras.getSerializable("dataSource");
    	}
		
	    Intent it = new Intent();
        it.setClass(this, ActivityCreator.class);
        Bundle b = new Bundle();
        b.putCharSequence("frmName", strFrmName);
        // The target and data source are only put when present, so the receiver sees the key as
        // absent rather than null.
        if (strTarget != null) b.putCharSequence("target",strTarget);
        if (objDataSource != null) b.putSerializable("dataSource", objDataSource);
        it.putExtras(b);
        startActivity(it);
        finish();	  
	}
}
