/*
 * Writes and reads an app's package name and id as JSON. A register request fills only the package
 * and an unregister request only the id; missing keys read back as null and 0.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An app's register and unregister body, and the push server's answer with the app's id.
 */
public final class AddAppBody extends PacketBody {

	public String packageName;
	public long appId;

	@Override
	protected final void write(JSONObject json) throws JSONException {
		json.put("packageName", packageName).put("appId", appId);
	}

	@Override
	protected final void read(JSONObject json) {
		packageName = json.optString("packageName", null);
		appId = json.optLong("appId");
	}
}
