package common.api;

/**
 * Receives the response of an asynchronous client call.
 */
public interface APIResponseHandler {

	/**
	 * With HTTPClient this runs on the thread started by callAsync.
	 */
	void handle(APIResponse response);

}
