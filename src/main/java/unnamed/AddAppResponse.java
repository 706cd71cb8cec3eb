/*
 * Response packet for the add-app request: it decodes the reply into an AddAppBody, then records
 * result code 5.
 */
package unnamed;

final class AddAppResponse extends BaseResponse{

	@Override
	public final MessageType getType(){
		return MessageType.AddAppResponse;
	}
	
	@Override
	final int getModule(){
		return PushModule.RESPONSE;
	}
	
	@Override
	protected final PacketBody createBody() {
		return new AddAppBody();
	}

	@Override
	protected final void handleResponse(Object resp) {
		decodeBody(resp);
		setCode((short) 5);
	}
}
