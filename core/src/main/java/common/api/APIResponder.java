/*
 * Callback that handlers use to send a reply as a response, text or JSON.
 */
package common.api;

import java.util.Map;

public interface APIResponder {

	void respond(APIResponse response);

	void respondText(String text);
	
	void respondText(String text, Map<String, String> headers);

	void respondJSON(Object object);

}
