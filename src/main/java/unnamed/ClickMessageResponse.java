/*
 * Response packet for a message click: handleResponse decodes the raw reply into a MessageBody,
 * then records result code 7.
 */
package unnamed;

final class ClickMessageResponse extends BaseResponse {

	@Override
	public final MessageType getType(){
		return MessageType.ClickMessageResponse;
	}
	
	@Override
	final int getModule(){
		return PushModule.RESPONSE;
	}
	
	@Override
	protected final PacketBody createBody() {
		return new MessageBody();
	}

	@Override
	protected final void handleResponse(Object resp) {
		decodeBody(resp);
		setCode((short) 7);
	}
}
