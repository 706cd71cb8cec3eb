/*
 * A handler thread that starts location updates once its Looper is ready.
 */
package unnamed;

import android.app.Service;
import android.os.HandlerThread;

/**
 * The thread with a Looper on which the location updates arrive.
 */
public final class PushWorker extends HandlerThread {

	public PushWorker(Service service) {
		super("push_worker");
	}

	@Override
	protected final void onLooperPrepared() {
		// Runs on the new thread, so the updates requested here are delivered to its Looper.
		LocationHelper.startLocationUpdates();
	}

	public final void shutdown() {
		// quit drops messages not yet handled, unlike quitSafely.
		quit();
	}
}
