/*
 * Click handler that has the welcome activity restore its APN state and then finish, in that
 * order.
 */
package com.pelvitix;

import android.content.DialogInterface;

final class CloseClickListener implements DialogInterface.OnClickListener {
	final welcome activity;
	
	CloseClickListener(welcome that){
		this.activity = that;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) 
	{
		this.activity.restoreApnState();
		this.activity.finish(); 
	}
	
}
