/*
 * Parses a PushMessage payload's JSON into notification fields and the app's content, then encodes
 * them back under the same keys, so encode after parse gives the same fields. setContent replaces
 * the content before encoding.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A pushed message's payload: the notification's fields and the app's content, as JSON.
 */
public final class MessageEncoder {

	public String title;
	public String text;
	public boolean sound;
	public boolean vibrate;
	public boolean ongoing;
	public String tag;
	public boolean openLauncher;
	public String url;
	public String intentUri;
	private String content;

	public final void parse(String payload) {
		// Missing booleans read as false and missing strings as null. Bad JSON prints the error
		// and leaves every field as it was.
		try {
			JSONObject json = new JSONObject(payload);
			title = json.optString("title", null);
			text = json.optString("text", null);
			sound = json.optBoolean("sound");
			vibrate = json.optBoolean("vibrate");
			ongoing = json.optBoolean("ongoing");
			tag = json.optString("tag", null);
			openLauncher = json.optBoolean("openLauncher");
			url = json.optString("url", null);
			intentUri = json.optString("intentUri", null);
			content = json.optString("content", null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public final void setContent(String content) {
		this.content = content;
	}

	public final String encode() {
		JSONObject json = new JSONObject();
		try {
			// put drops null strings, so parse reads them back as null.
			json.put("title", title).put("text", text).put("sound", sound).put("vibrate", vibrate)
					.put("ongoing", ongoing).put("tag", tag).put("openLauncher", openLauncher)
					.put("url", url).put("intentUri", intentUri).put("content", content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
