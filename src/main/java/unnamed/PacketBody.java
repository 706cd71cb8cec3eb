/*
 * Subclasses define write and read on a JSONObject. toJson, serialize and deserialize wrap them,
 * printing JSON errors instead of throwing them.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A packet's body, written as one JSON object.
 */
public abstract class PacketBody {

	protected abstract void write(JSONObject json) throws JSONException;

	protected abstract void read(JSONObject json);

	public final JSONObject toJson() {
		// If write fails, the object returned keeps the keys written before the error.
		JSONObject json = new JSONObject();
		try {
			write(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public final String serialize() {
		return toJson().toString();
	}

	public final void deserialize(String text) {
		// Text that isn't JSON leaves the fields as they were.
		try {
			read(new JSONObject(text));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
