/*
 * Click handler that parses the welcome activity's serverHost as a URI and opens it with
 * ACTION_VIEW. It then clears savedNetState and finishes the activity.
 */
package com.pelvitix;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class OpenDownloadUrlClickListener implements DialogInterface.OnClickListener {
	final welcome activity;
	
	OpenDownloadUrlClickListener(welcome that){
		this.activity = that;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) 
	{
		Uri uri = Uri.parse(this.activity.serverHost);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		this.activity.startActivity(it);
		this.activity.savedNetState = null;
		this.activity.finish();		
	}
	
}
