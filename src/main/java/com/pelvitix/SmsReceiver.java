package com.pelvitix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.pelvitix.script.ScriptObject;

/**
 * Registered by PluginManager.registerSmsReceiver. Each incoming SMS is broadcast to the scripts as
 * "<package>.cmd.smsReceived" with data {from, body}, as PhoneStatReceiver does for phone states.
 */
final class SmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
			ScriptObject data = new ScriptObject(ScriptObject.PROTOTYPE);
			data.put("from", sms.getOriginatingAddress());
			data.put("body", sms.getMessageBody());
			Intent cmd = new Intent(context.getPackageName() + ".cmd.smsReceived");
			cmd.putExtra("data", data);
			context.sendBroadcast(cmd);
		}
	}
}
