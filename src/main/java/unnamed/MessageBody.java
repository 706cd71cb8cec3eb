/*
 * Carries one text field as JSON; LocationTask also uses it to send the location text. A missing
 * message reads as null.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push server's text answer to a tag or click packet.
 */
public final class MessageBody extends PacketBody {

	public String message;

	@Override
	protected final void write(JSONObject json) throws JSONException {
		json.put("message", message);
	}

	@Override
	protected final void read(JSONObject json) {
		message = json.optString("message", null);
	}
}
