/*
 * Exercises the HTTP transport end to end against one server started in BeforeClass and shared by
 * every test: a blueprint, plain routes, a resource, a 500 ms timeout, a before hook that answers
 * FORBIDDEN when X-Deny is present, and an after hook that copies the message into an X-After
 * header. Most tests go through APIClient; the default handler and gzip tests use raw
 * HttpURLConnection to see status codes and headers, and tests that need other settings start
 * servers of their own.
 */
package common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static common.api.TestRequests.request;

import common.api.annotation.APIMethod;
import common.api.annotation.APIRoute;
import common.api.impl.websocket.WSRequest;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class HTTPAPITest {

	/**
	 * Actions are chosen by the APIMethod name matching the request method; getVar reads the {id}
	 * segment of the route.
	 */
	public static class UserResource extends APIResource {

		public UserResource(String name) {
			super(name);
		}

		@APIMethod(name = "GET")
		public void get(APIRequest request, APIResponder responder) {
			responder.respond(new APIResponse<>(APIStatus.OK, "get", "user " + request.getVar("id")));
		}

		@APIMethod(name = "POST")
		public void post(APIRequest request, APIResponder responder) {
			responder.respond(new APIResponse<>(APIStatus.OK, "post", request.getContent()));
		}
	}

	/**
	 * The field is never assigned here; the "api" prefix and the path combine into /api/user/{id},
	 * as the first test calls it.
	 */
	public static class Users extends APIBlueprint {

		@APIRoute(path = "/user/{id}")
		public UserResource user;

		public Users() {
			super("api");
		}
	}

	static int port;

	@BeforeClass
	public static void startServer() {
		APIContainer container = new APIContainer();
		container.addBlueprint(new Users());
		// /item/{id} is added before /item/new, yet the literal route wins in the routing test, so
		// matching does not follow registration order.
		container.addRoute("GET", "/item/{id}", (req, resp) -> resp.respondText("item " + req.getVar("id")));
		container.addRoute("GET", "/item/new", (req, resp) -> resp.respondText("new item"));
		// Registered with no method name; the tests reach it with GET.
		container.addRoute("/json", (req, resp) -> resp.respondJSON(Collections.singletonMap("count", 3)));
		container.addRoute("POST", "/form", (req, resp) -> resp.respondText(req.getContent() + " " + req.getParams("a")));
		// Never answers, so only a timeout ends the call.
		container.addRoute("GET", "/slow", (req, resp) -> { });
		container.addRoute("GET", "/headers", (req, resp) -> resp.respondText("text", Collections.singletonMap("X-Extra", "1")));
		container.addRoute("GET", "/pair/{a}", (req, resp) -> resp.respondText("a " + req.getVar("a")));
		container.addRoute("GET", "/pair/{b}/y", (req, resp) -> resp.respondText("y " + req.getVar("b")));
		APIResource resource = new APIResource("/res");
		resource.setAction("GET", (req, resp) -> resp.respond(new APIResponse<>(APIStatus.OK, "resource")));
		container.addResource(resource);

		APIServer server = APIFactory.createAPIServer(APIProtocol.HTTP, "test");
		server.setContainer(container);
		server.setConfiguration("127.0.0.1", 0);
		server.setTimeout(500L);
		server.setBeforeRequest((req, resp) -> {
			// Answering here keeps the route's action from running, as the FORBIDDEN test shows.
			if (req.getHeader("X-Deny") != null) resp.respond(new APIResponse<>(APIStatus.FORBIDDEN, "denied"));
		});
		// X-After carries the response message, e.g. "get" for the user GET.
		server.setAfterRequest((req, resp, response) -> response.setHeader("X-After", response.getMessage()));
		port = server.startRandomPort();
	}

	static APIClient<String> client() {
		return APIFactory.createAPIClient(APIProtocol.HTTP, "http://127.0.0.1:" + port, String.class);
	}

	static HttpURLConnection open(String path, String... headers) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		// Headers come as name, value pairs, so an odd count throws.
		for (int i = 0; i < headers.length; i += 2) con.setRequestProperty(headers[i], headers[i + 1]);
		return con;
	}

	@Test
	public void blueprintServesGetAndPostWithPathVariable() {
		APIResponse get = client().call(request("GET", "/api/user/42"));
		assertEquals(APIStatus.OK, get.getStatus());
		assertEquals("get", get.getMessage());
		assertEquals("user 42", get.getFirst());
		assertEquals("get", get.getHeaders().get("X-After"));

		// The mixed-case path is expected to reach the same blueprint route.
		WSRequest post = request("POST", "/API/User/7");
		post.content = "body";
		APIResponse posted = client().call(post);
		assertEquals("post", posted.getMessage());
		assertEquals("body", posted.getFirst());
	}

	@Test
	public void routingPrefersLiteralSegmentsAndServesResources() {
		// X-Response-Type Text makes the client return the body as raw text instead of parsing
		// JSON.
		assertEquals("new item", client().call(request("GET", "/item/new", "X-Response-Type", "Text")).getRawText());
		assertEquals("item Ab1", client().call(request("GET", "/item/Ab1", "X-Response-Type", "Text")).getRawText());
		assertEquals("resource", client().call(request("GET", "/res")).getMessage());
	}

	@Test
	public void responseTypesAreParsedAsAsked() {
		APIResponse json = client().call(request("GET", "/json", "X-Response-Type", "JSON"));
		assertEquals("{\"count\":3}", json.getRawText());
		// Gson reads JSON numbers in an untyped Map as Double, hence 3.0.
		assertEquals(3.0, ((Map) json.getFirst()).get("count"));

		APIResponse text = client().call(request("GET", "/headers", "X-Response-Type", "Text"));
		assertEquals("text", text.getRawText());
		assertEquals("1", text.getHeaders().get("X-Extra"));
	}

	@Test
	public void siblingVariableSegmentsEachTakeTheirOwnPaths() {
		assertEquals("a 1", client().call(request("GET", "/pair/1", "X-Response-Type", "Text")).getRawText());
		assertEquals("y 2", client().call(request("GET", "/pair/2/y", "X-Response-Type", "Text")).getRawText());
	}

	@Test
	public void formPostSendsParametersAsBody() {
		WSRequest form = request("POST", "/form", "Content-Type", "application/x-www-form-urlencoded", "X-Response-Type", "Text");
		form.params.put("a", "x y");
		// The client sends the params as the urlencoded body "a=x+y", and the server decodes a
		// back to "x y", so both halves show.
		assertEquals("a=x+y x y", client().call(form).getRawText());
	}

	@Test
	public void beforeHandlerThatAnswersSkipsTheAction() {
		APIResponse resp = client().call(request("GET", "/api/user/1", "X-Deny", "1"));
		assertEquals(APIStatus.FORBIDDEN, resp.getStatus());
		assertEquals("denied", resp.getMessage());
	}

	@Test
	public void unansweredRequestGetsTheTimeoutReply() {
		APIResponse resp = client().call(request("GET", "/slow"));
		assertEquals(APIStatus.ERROR, resp.getStatus());
		// Fixed text of the server's timeout reply after the 500 ms set above.
		assertEquals("Request timeout. Try again later.", resp.getMessage());
	}

	@Test
	public void withNoTimeoutALateAnswerStillReachesTheClient() {
		APIContainer container = new APIContainer();
		container.addRoute("GET", "/later", (req, resp) -> TestRequests.later(() -> resp.respondText("later")));
		APIServer server = APIFactory.createAPIServer(APIProtocol.HTTP, "untimed");
		server.setContainer(container);
		// A timeout of 0 lets the server wait for an answer however late it comes.
		server.setTimeout(0L);
		server.setConfiguration("127.0.0.1", 0);
		int untimedPort = server.startRandomPort();
		APIClient<String> untimed = APIFactory.createAPIClient(APIProtocol.HTTP, "http://127.0.0.1:" + untimedPort, String.class);
		assertEquals("later", untimed.call(request("GET", "/later", "X-Response-Type", "Text")).getRawText());
	}

	@Test
	public void clientTimeoutAndUnreachableEndpointGiveErrors() {
		// 100 ms is below the server's 500 ms, so the client gives up first with its own "Internal
		// error" reply.
		APIResponse timedOut = client().call(request("GET", "/slow", "X-Timeout", "100"));
		assertEquals(APIStatus.ERROR, timedOut.getStatus());
		assertTrue(timedOut.getMessage().startsWith("Internal error"));

		// Nothing listens on port 1, so the call fails to connect and still returns an ERROR
		// response instead of throwing.
		APIClient<String> nowhere = APIFactory.createAPIClient(APIProtocol.HTTP, "http://127.0.0.1:1", String.class);
		assertEquals(APIStatus.ERROR, nowhere.call(request("GET", "/json")).getStatus());
	}

	@Test
	public void callAsyncHandsTheResponseToTheHandler() throws Exception {
		CompletableFuture<APIResponse> done = new CompletableFuture<>();
		client().callAsync(request("GET", "/api/user/5"), done::complete);
		assertEquals("user 5", done.get(5, TimeUnit.SECONDS).getFirst());
	}

	@Test
	public void unroutedRequestsGoToTheDefaultHandlerElse404() throws Exception {
		HttpURLConnection con = open("/nothing/here");
		// The default handler answers unrouted paths with status 200 and plain text.
		assertEquals(200, con.getResponseCode());
		assertEquals("Default handler of server: Resource & method are not found.",
				new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

		APIServer bare = APIFactory.createAPIServer(APIProtocol.HTTP, "bare");
		bare.setContainer(new APIContainer());
		// With no default handler, an unrouted path gets 404.
		bare.setDefaultHandler(null);
		bare.setConfiguration("127.0.0.1", 0);
		int barePort = bare.startRandomPort();
		HttpURLConnection missing = (HttpURLConnection) new URL("http://127.0.0.1:" + barePort + "/x").openConnection();
		assertEquals(404, missing.getResponseCode());
	}

	@Test
	public void gzipWhenAsked() throws Exception {
		HttpURLConnection con = open("/json", "Accept-Encoding", "gzip");
		assertEquals("gzip", con.getHeaderField("Content-Encoding"));
		// HttpURLConnection does not unzip on its own, so the body is read through
		// GZIPInputStream.
		try (InputStream in = new GZIPInputStream(con.getInputStream())) {
			assertEquals("{\"count\":3}", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// The APIClient decodes a gzip answer itself.
		APIResponse viaClient = client().call(request("GET", "/api/user/9", "Accept-Encoding", "gzip"));
		assertEquals("user 9", viaClient.getFirst());
		// Without Accept-Encoding the body is sent plain.
		assertNull(open("/json").getHeaderField("Content-Encoding"));
	}
}
