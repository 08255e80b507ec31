/*
 * Click handler for a tester dialog button that does nothing, so the dialog simply closes.
 */
package com.pelvitix;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
	final tester activity;
	
	NoOpClickListener(tester that){
		this.activity = that;
	}
		
	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
	
}
