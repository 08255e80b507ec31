/*
 * Click handler that parses the tester activity's pendingMessage as a URI, opens it with
 * ACTION_VIEW and finishes the tester activity.
 */
package com.pelvitix;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class OpenUrlClickListener implements DialogInterface.OnClickListener {
	final tester activity;
	
	OpenUrlClickListener(tester that){
		this.activity = that;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Uri uri = Uri.parse(this.activity.pendingMessage);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		this.activity.startActivity(it);
		this.activity.finish();		
	}
}
