/*
 * Button click handler that finishes the welcome activity, then terminates the process outright
 * through System.exit(0).
 */
package com.pelvitix;

import android.content.DialogInterface;

final class ExitClickListener implements DialogInterface.OnClickListener {
	final welcome activity;
	
	ExitClickListener(welcome that){
		this.activity = that;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.finish();
		System.exit(0); 
	}
	
}
