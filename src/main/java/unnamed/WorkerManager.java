package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obretor.push.CommandHandler;
import com.obretor.push.PushBroadcaster;
import com.obretor.push.PushConfig;
import com.obretor.push.RequestStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the long link: connects and writes on a thread of its own, reads on another, and hands
 * what it reads to the CommandHandler on the main thread.
 */
public final class WorkerManager {

	private static ExecutorService executor;
	private static volatile LongLinkClient link;
	private static CommandHandler handler;
	private static boolean running = false;
	// seq of the last request written on the current connection
	private static long sentSeq;

	public static void init() {
		if (executor == null)
			executor = Executors.newSingleThreadExecutor();
	}

	public static void start(LongLinkClient newLink, CommandHandler newHandler) {
		stop();
		link = newLink;
		handler = newHandler;
		running = true;
		connect();
	}

	public static void stop() {
		running = false;
		if (link != null)
			link.close();
		link = null;
	}

	public static boolean isRunning() {
		return running;
	}

	public static void flush() {
		final LongLinkClient current = link;
		if (current != null)
			executor.execute(() -> sendPending(current));
	}

	public static void wakeUp(Context context) {
		retryConnect();
		flush();
	}

	public static void retryConnect() {
		if (running && link != null && !link.isConnected())
			connect();
	}

	private static void connect() {
		final LongLinkClient current = link;
		executor.execute(() -> {
			if (current != link)
				return;
			try {
				current.connect();
			} catch (IOException e) {
				AppLogger.log("obretor_push_service", "connect failed: " + e);
				Context context = PushConfig.getContext();
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000L, PendingIntent.getBroadcast(context, 0,
						PushBroadcaster.createActionIntent(context, "com.obretor.action.RETRY_CONNECT_ALARM"),
						PendingIntent.FLAG_CANCEL_CURRENT));
				return;
			}
			sentSeq = 0;
			final String address = current.getLocalAddress();
			post(() -> IpInfoManager.refreshIpInfo(address));
			new Thread(() -> read(current), "push_link_reader").start();
			sendPending(current);
		});
	}

	private static void sendPending(LongLinkClient current) {
		for (JSONObject packet : RequestStore.pending()) {
			long seq = packet.optLong("seq");
			if (!current.isConnected())
				return;
			if (seq <= sentSeq)
				continue;
			try {
				current.send(packet.toString());
			} catch (IOException e) {
				current.close();
				return;
			}
			sentSeq = seq;
			if (!MessageType.valueOf(packet.optString("type")).isAnswered())
				RequestStore.remove(seq);
		}
	}

	private static void read(LongLinkClient current) {
		try {
			String line;
			while ((line = current.receive()) != null) {
				JSONObject packet = new JSONObject(line);
				MessageType type = MessageType.valueOf(packet.getString("type"));
				if (type == MessageType.PushMessage) {
					final PushMessage message = new PushMessage();
					message.read(packet.getJSONObject("body"));
					post(() -> handler.push(message));
				} else {
					final BaseResponse response = BaseResponse.create(type);
					response.handleResponse(packet);
					post(() -> handler.handle(response));
				}
			}
		} catch (IOException | JSONException | RuntimeException e) {
			AppLogger.log("obretor_push_service", "link read failed: " + e);
		}
		current.close();
	}

	private static void post(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}
}
