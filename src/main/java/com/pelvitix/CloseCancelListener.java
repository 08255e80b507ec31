/*
 * Dialog button handler that calls restoreApnState on the welcome activity before finishing it, so
 * the restore runs first.
 */
package com.pelvitix;

import android.content.DialogInterface;

final class CloseCancelListener implements DialogInterface.OnClickListener {
	final welcome activity;
	
	CloseCancelListener(welcome that){
		this.activity = that;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int id) 
	{
		this.activity.restoreApnState();
		this.activity.finish(); 
	}
	
}
