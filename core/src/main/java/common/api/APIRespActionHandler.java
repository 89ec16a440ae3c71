package common.api;

/**
 * Runs after a handler has answered, with the response about to be sent.
 */
public interface APIRespActionHandler {

	/**
	 * Receives the response the handler produced, along with its request and responder.
	 */
	void handle(APIRequest request, APIResponder responder, APIResponse response);

}
