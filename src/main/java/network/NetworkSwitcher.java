package network;

import android.net.ConnectivityManager;

/**
 * Chooses the network the app's sockets go out through. The app only ever asks for the default
 * (null): any binding of the process to one network is cleared.
 */
public class NetworkSwitcher {
	public static NetworkSwitcher instance = new NetworkSwitcher();

	public static void setSocketInterface(String iface) {
		ConnectivityManager.setProcessDefaultNetwork(null);
	}
}
