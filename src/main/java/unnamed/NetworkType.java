/*
 * Reports CONNECTED only when there is an active network and it is connected. No network, or one
 * still connecting, gives NOT_CONNECTED.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkType {

	/**
	 * The status of the active network.
	 */
	public static NetworkStatus getStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() ? NetworkStatus.CONNECTED : NetworkStatus.NOT_CONNECTED;
	}
}
