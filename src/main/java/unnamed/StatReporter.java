package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The statistics entries, kept in SharedPreferences until they are sent.
 */
public final class StatReporter {

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("obretor_statistics", Context.MODE_PRIVATE);
	}

	private static JSONArray entries(Context context) {
		try {
			return new JSONArray(prefs(context).getString("entries", "[]"));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	static synchronized void add(Context context, String entry) {
		prefs(context).edit().putString("entries", entries(context).put(entry).toString()).commit();
	}

	/**
	 * Loads the oldest entry into stat; false when none is left.
	 */
	public static synchronized boolean loadNext(Context context, StatResult stat) {
		JSONArray entries = entries(context);
		if (entries.length() == 0)
			return false;
		stat.text = entries.optString(0);
		return true;
	}

	public static synchronized void removeCurrent(Context context) {
		JSONArray entries = entries(context);
		entries.remove(0);
		prefs(context).edit().putString("entries", entries.toString()).commit();
	}
}
