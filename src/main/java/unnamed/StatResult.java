package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One statistics entry, as StatReporter loads it.
 */
public final class StatResult extends PacketBody {

	public String text;

	@Override
	protected final void write(JSONObject json) throws JSONException {
		json.put("text", text);
	}

	@Override
	protected final void read(JSONObject json) {
		text = json.optString("text", null);
	}
}
