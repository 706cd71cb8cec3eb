/*
 * Response packet for the add-tag request: it decodes the reply into a generic MessageBody, then
 * records result code 8.
 */
package unnamed;

final class AddTagResponse extends BaseResponse {

	@Override
	public final MessageType getType(){
		return MessageType.AddTagResponse;
	}
	
	@Override
	protected final PacketBody createBody() {
		return new MessageBody();
	}
	
	@Override
	final int getModule(){
		return PushModule.RESPONSE;
	}

	@Override
	protected final void handleResponse(Object resp) {
		decodeBody(resp);
		setCode((short) 8);
	}
}
