/*
 * Decodes a server answer: a subclass from create supplies the type, the module and an empty body,
 * and decodeBody fills in the seq and the body from the packet object.
 */
package unnamed;

import org.json.JSONObject;

/**
 * A packet the push server sends in answer to the request with the same seq.
 */
public abstract class BaseResponse {

	public long seq;
	public short code;
	public PacketBody body;

	public abstract MessageType getType();

	abstract int getModule();

	protected abstract PacketBody createBody();

	protected abstract void handleResponse(Object resp);

	protected final void decodeBody(Object resp) {
		// resp must be a JSONObject; seq defaults to 0 when it is absent.
		JSONObject packet = (JSONObject) resp;
		seq = packet.optLong("seq");
		body = createBody();
		body.read(packet.optJSONObject("body"));
	}

	protected final void setCode(short code) {
		this.code = code;
	}

	/**
	 * Only AddApp, AddTag and ClickMessage answers have classes; any other type gives null.
	 */
	static BaseResponse create(MessageType type) {
		switch (type) {
		case AddAppResponse:
			return new AddAppResponse();
		case AddTagResponse:
			return new AddTagResponse();
		case ClickMessageResponse:
			return new ClickMessageResponse();
		default:
			return null;
		}
	}
}
