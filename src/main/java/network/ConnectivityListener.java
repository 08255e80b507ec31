package network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

/**
 * Watches the connectivity broadcasts between startListening() and stop(); after each one the
 * registered handler gets message what == 1 and getState() tells the new state.
 */
public class ConnectivityListener extends BroadcastReceiver {
	final Context context;
	Handler handler;
	ConnectivityState state = ConnectivityState.NOT_CONNECTED;

	public ConnectivityListener(Context context) {
		this.context = context;
	}

	public void registerHandler(Handler handler) {
		this.handler = handler;
	}

	public void startListening() {
		context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void stop() {
		context.unregisterReceiver(this);
	}

	public ConnectivityState getState() {
		return state;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		state = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) ? ConnectivityState.NOT_CONNECTED
				: ConnectivityState.CONNECTED;
		if (handler != null)
			handler.sendEmptyMessage(1);
	}
}
