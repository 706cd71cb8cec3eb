/*
 * Carries a clicked message's id and app id as JSON; missing keys read as 0.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The click on a shown PushMessage; it reads what a PushMessage writes.
 */
public final class ClickMessage extends PacketBody {

	public long id;
	public long appId;

	@Override
	protected final void write(JSONObject json) throws JSONException {
		json.put("id", id).put("appId", appId);
	}

	@Override
	protected final void read(JSONObject json) {
		id = json.optLong("id");
		appId = json.optLong("appId");
	}
}
