/*
 * Lists the packet types. RequestStore writes name() as the packet's type, so renaming a constant
 * changes what goes on the wire.
 */
package unnamed;

/**
 * The type a packet names on the long link.
 */
public enum MessageType {
	AddAppRequest, AddAppResponse, AddTagRequest, DeleteTagRequest, AddTagResponse,
	ClickMessageRequest, ClickMessageResponse, UnregisterRequest, StatRequest, LocationRequest,
	PushMessage;

	/**
	 * The requests that the push server answers; the others are done once written.
	 */
	public final boolean isAnswered() {
		return this == AddAppRequest || this == AddTagRequest || this == DeleteTagRequest
				|| this == ClickMessageRequest;
	}
}
