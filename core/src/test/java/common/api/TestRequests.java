package common.api;

import common.api.impl.websocket.WSRequest;

/**
 * Builds the requests that the client tests send, and late answers.
 */
public class TestRequests {

	/**
	 * Headers come as name/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
	 */
	public static WSRequest request(String method, String resource, String... headers) {
		WSRequest req = new WSRequest();
		req.method = method;
		req.resource = resource;
		for (int i = 0; i < headers.length; i += 2) req.headers.put(headers[i], headers[i + 1]);
		return req;
	}

	/**
	 * Runs answer on a new thread 200 ms from now, as a handler that answers late does.
	 */
	public static void later(Runnable answer) {
		new Thread(() -> {
			try {
				// An interrupt only cuts the wait short; answer still runs.
				Thread.sleep(200);
			} catch (InterruptedException ignore) {
			}
			answer.run();
		}).start();
	}

}
