/*
 * Prints to the Android log only while enabled, but hands obretor_statistics messages to
 * StatReporter whether or not printing is on. That hand-off needs PushConfig.init to have set a
 * context; messages logged before then are not forwarded.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.obretor.push.PushConfig;

/**
 * The SDK's log: printed while enabled; what it is given under obretor_statistics is also kept
 * for StatReporter.
 */
public final class AppLogger {

	private static boolean enabled = false;

	public static void setEnabled(boolean enabled) {
		AppLogger.enabled = enabled;
	}

	public static void log(String tag, String message) {
		if (enabled)
			Log.d(tag, message);
		Context context = PushConfig.getContext();
		if ("obretor_statistics".equals(tag) && context != null)
			StatReporter.add(context, message);
	}
}
