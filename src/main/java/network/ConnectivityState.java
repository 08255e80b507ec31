package network;

/**
 * Network state that ConnectivityListener reports.
 */
public enum ConnectivityState {
	CONNECTED, NOT_CONNECTED
}
