/*
 * Declares a blueprint named "api" whose user field is routed by @APIRoute to /user/{id}, so a GET
 * to /api/user/42 reaches UserResource.get. main registers the blueprint in a container and starts
 * an HTTP API server on a random port. It then sends one WSRequest through the HTTP client and
 * prints the reply's status, message and first value.
 */
package example;

import common.api.APIBlueprint;
import common.api.APIClient;
import common.api.APIContainer;
import common.api.APIFactory;
import common.api.APIProtocol;
import common.api.APIRequest;
import common.api.APIResource;
import common.api.APIResponder;
import common.api.APIResponse;
import common.api.APIServer;
import common.api.APIStatus;
import common.api.annotation.APIMethod;
import common.api.annotation.APIRoute;
import common.api.impl.websocket.WSRequest;

/**
 * Serves a blueprint over HTTP on 127.0.0.1 and calls it once with the HTTP client.
 */
public class Example {

	public static class UserResource extends APIResource {

		public UserResource(String name) {
			super(name);
		}

		@APIMethod(name = "GET")
		public void get(APIRequest request, APIResponder responder) {
			// The reply carries status OK, the message "found" and one value built from the {id}
			// path variable, such as "user 42" for /api/user/42.
			responder.respond(new APIResponse<>(APIStatus.OK, "found", "user " + request.getVar("id")));
		}
	}

	public static class Users extends APIBlueprint {

		@APIRoute(path = "/user/{id}")
		public UserResource user;

		public Users() {
			super("api");
		}
	}

	public static void main(String[] args) {
		APIContainer container = new APIContainer();
		container.addBlueprint(new Users());
		APIServer server = APIFactory.createAPIServer(APIProtocol.HTTP, "example");
		server.setContainer(container);
		server.setConfiguration("127.0.0.1", 0);
		int port = server.startRandomPort();

		APIClient<String> client = APIFactory.createAPIClient(APIProtocol.HTTP, "http://127.0.0.1:" + port, String.class);
		WSRequest request = new WSRequest();
		request.method = "GET";
		request.resource = "/api/user/42";
		APIResponse response = client.call(request);
		System.out.println(response.getStatus() + " " + response.getMessage() + " " + response.getFirst());
		// Ends the program explicitly, since the started server is never stopped.
		System.exit(0);
	}
}
