/*
 * Dialog cancel handler that finishes the welcome activity and then ends the whole process with
 * System.exit(0).
 */
package com.pelvitix;

import android.content.DialogInterface;

final class ExitCancelListener implements DialogInterface.OnCancelListener {
	final welcome activity;
	
	ExitCancelListener(welcome that){
		this.activity = that;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		this.activity.finish();
		System.exit(0); 
	}
	
}
