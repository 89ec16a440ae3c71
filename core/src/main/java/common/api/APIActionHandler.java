package common.api;

/**
 * Handles a routed request and answers it through the responder.
 */
public interface APIActionHandler {

	/**
	 * Implementations answer through responder; the method returns nothing.
	 */
	void handle(APIRequest request, APIResponder responder);

}
