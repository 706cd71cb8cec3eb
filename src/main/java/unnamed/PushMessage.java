/*
 * Carries a pushed message's id, app id, payload, target and addition as JSON. CommandHandler.push
 * fills target with the app's package before broadcasting the message. Missing keys read as 0 or
 * null, and null strings are left out when written.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message the push server sends for an app; payload is what MessageEncoder parses.
 */
public final class PushMessage extends PacketBody {

	public long id;
	public long appId;
	public String payload;
	public String target;
	public String addition;

	@Override
	protected final void write(JSONObject json) throws JSONException {
		json.put("id", id).put("appId", appId).put("payload", payload)
				.put("target", target).put("addition", addition);
	}

	@Override
	protected final void read(JSONObject json) {
		id = json.optLong("id");
		appId = json.optLong("appId");
		payload = json.optString("payload", null);
		target = json.optString("target", null);
		addition = json.optString("addition", null);
	}
}
