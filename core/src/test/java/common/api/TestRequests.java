package common.api;

import common.api.impl.websocket.WSRequest;

/**
 * Builds the requests that the client tests send.
 */
public class TestRequests {

	public static WSRequest request(String method, String resource, String... headers) {
		WSRequest req = new WSRequest();
		req.method = method;
		req.resource = resource;
		for (int i = 0; i < headers.length; i += 2) req.headers.put(headers[i], headers[i + 1]);
		return req;
	}

}
