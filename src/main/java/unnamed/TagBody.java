package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

public final class TagBody extends PacketBody {

	public long appId;
	public int type;
	public Set<Short> tags;

	@Override
	protected final void write(JSONObject json) throws JSONException {
		json.put("appId", appId).put("type", type).put("tags", PushUtils.serializeShortSet(tags));
	}

	@Override
	protected final void read(JSONObject json) {
		appId = json.optLong("appId");
		type = json.optInt("type");
		tags = PushUtils.deserializeShortSet(json.optString("tags"));
	}
}
