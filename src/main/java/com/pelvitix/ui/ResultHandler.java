/*
 * Clears the owner's refreshPending flag when a message's "result" equals the owner's resultCode,
 * so onLayout lays out again.
 */
package com.pelvitix.ui;

import android.os.Handler;
import android.os.Message;

final class ResultHandler extends Handler{
	final PagedGridLayout owner;

	ResultHandler(PagedGridLayout view){
		owner=view;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		if(msg.getData().getInt("result") == owner.resultCode){
			owner.refreshPending = false;
		}
	}
}
