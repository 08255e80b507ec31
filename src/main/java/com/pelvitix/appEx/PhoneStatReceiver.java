/*
 * Reacts to phone-state broadcasts other than outgoing-call ones by reading the current call
 * state. Ringing shows the memo for the incoming number, going off-hook hides it, and returning to
 * idle hides it and broadcasts an action named after this package.
 */
package com.pelvitix.appEx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class PhoneStatReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		if (!action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
		    TelephonyManager tmManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		    // The state comes from TelephonyManager at receive time, not from the intent's extras.
		    switch (tmManager.getCallState()){
			case TelephonyManager.CALL_STATE_RINGING:      //响铃
				CallMemoPopup.showCallMemo(context,
					intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
		        break;
			case TelephonyManager.CALL_STATE_OFFHOOK:      //摘机状态
				CallMemoPopup.dismissPopup(context);
		        break;
			case TelephonyManager.CALL_STATE_IDLE:         //空闲，电话结束
				CallMemoPopup.dismissPopup(context);
				Intent pcsIntent = new Intent();
				// The action is prefixed with this app's package name, keeping it distinct from
				// other apps' actions.
				pcsIntent.setAction(context.getPackageName() + ".cmd.phoneStateChange");
				context.sendBroadcast(pcsIntent);
		        break;
		    }
		}

	}

}
