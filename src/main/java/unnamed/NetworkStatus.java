/*
 * Whether the active network is connected, as NetworkType.getStatus reports it.
 */
package unnamed;

public enum NetworkStatus {
	NOT_CONNECTED, CONNECTED
}
