/*
 * Starts one WebSocket API server on a port found free beforehand, waits until it accepts
 * connections, and calls it through WebSocket clients built for Item. Its routes return a typed
 * item, plain text built from a query parameter, a reply that the output converter swaps for a
 * map, and a handler that never answers. The 300 ms timeout turns that silent handler into an
 * ERROR reply. The after-hook copies the resource into an X-After header. Further tests cover the
 * not-found reply, a host that cannot be resolved, and a client that is already closed.
 */
package common.api.impl.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import common.api.APIClient;
import common.api.APIContainer;
import common.api.APIFactory;
import common.api.APIProtocol;
import common.api.APIResponse;
import common.api.APIServer;
import common.api.APIStatus;
import common.api.TestRequests;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

public class WSAPITest {

    /**
     * The /item route fills both fields, so count checks that non-string fields survive parsing as
     * well.
     */
    public static class Item {
        public String name;
        public int count;
    }

    static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        APIContainer container = new APIContainer();
        container.addRoute("GET", "/item/{name}", (req, resp) -> {
            Item item = new Item();
            item.name = req.getVar("name");
            item.count = 2;
            resp.respond(new APIResponse<>(APIStatus.OK, "item", item));
        });
        container.addRoute("GET", "/text", (req, resp) -> resp.respondText("plain " + req.getParams("q")));
        container.addRoute("GET", "/wrapped", (req, resp) -> resp.respond(new APIResponse<>(APIStatus.OK, "wrap")));
        container.addRoute("GET", "/slow", (req, resp) -> { });

        APIServer server = APIFactory.createAPIServer(APIProtocol.WEBSOCKET, "test");
        server.setContainer(container);
        server.setTimeout(300L);
        server.setAfterRequest((req, resp, response) -> response.setHeader("X-After", req.getResource()));
        ((WSServer) server).outputConverter = response -> "wrap".equals(response.getMessage())
                ? Collections.singletonMap("wrapped", response.getMessage()) : response;
        // Opening and closing a socket on port 0 borrows a free port number, because here the port
        // is fixed before start() rather than chosen by it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server.setConfiguration("127.0.0.1", port);
        server.start();
        // start() binds on the server's own thread.
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception notYet) {
                Thread.sleep(50);
            }
        }
    }

    static APIClient<Item> client() {
        return APIFactory.createAPIClient(APIProtocol.WEBSOCKET, "ws://127.0.0.1:" + port, Item.class);
    }

    static WSRequest request(String resource) {
        return TestRequests.request("GET", resource);
    }

    @Test
    public void routedReplyIsParsedIntoTheClientType() {
        APIResponse resp = client().call(request("/item/pen"));
        assertEquals(APIStatus.OK, resp.getStatus());
        // A reply parsed by the client is expected to carry a callback value.
        assertNotNull(resp.callback);
        Item item = (Item) resp.getFirst();
        assertEquals("pen", item.name);
        assertEquals(2, item.count);
        // The header added by the after-request hook still reaches the client.
        assertEquals("/item/pen", resp.getHeaders().get("X-After"));
    }

    @Test
    public void textAndConvertedRepliesComeBackAsRawText() {
        WSRequest text = request("/text");
        // params feed req.getParams on the server side, giving "plain hi".
        text.params.put("q", "hi");
        APIClient<Item> client = client();
        assertEquals("plain hi", client.call(text).getRawText());
        APIResponse wrapped = client.call(request("/wrapped"));
        assertEquals(APIStatus.OK, wrapped.getStatus());
        // The converted map reaches the client as its JSON text, with status OK.
        assertEquals("{\"wrapped\":\"wrap\"}", wrapped.getRawText());
    }

    @Test
    public void unroutedResourceGetsNotFound() {
        APIResponse resp = client().call(request("/missing"));
        assertEquals(APIStatus.NOT_FOUND, resp.getStatus());
        assertEquals("No handler for this resource / action.", resp.getMessage());
    }

    @Test
    public void unansweredRequestGetsTheTimeoutReply() {
        APIResponse resp = client().call(request("/slow"));
        assertEquals(APIStatus.ERROR, resp.getStatus());
        assertEquals("Request timeout.", resp.getMessage());
    }

    @Test(timeout = 10000)
    public void unresolvableHostEndsTheRandomPortSearch() {
        APIServer server = APIFactory.createAPIServer(APIProtocol.WEBSOCKET, "nowhere");
        server.setContainer(new APIContainer());
        server.setConfiguration("no-such-host.invalid", 0);
        // Resolving the .invalid host fails, and startRandomPort is expected to give up and return
        // 0; the 10 s limit fails the test if the search never ends.
        assertEquals(0, server.startRandomPort());
    }

    @Test
    public void closedConnectionGivesTheErrorReply() {
        APIClient<Item> client = client();
        // Closing before the call means the call must come back with the error reply rather than
        // throw.
        client.close();
        APIResponse resp = client.call(request("/item/pen"));
        assertEquals(APIStatus.ERROR, resp.getStatus());
        assertEquals("Fail to call endpoint API.", resp.getMessage());
    }
}
