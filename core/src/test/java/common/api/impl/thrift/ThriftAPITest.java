/*
 * Starts one Thrift API server on a random port and calls it through Thrift clients built for the
 * Item type. Its routes return a typed item, JSON, text, text with a header, and a handler that
 * never answers. The before-handler answers FORBIDDEN whenever X-Deny is present. The
 * after-handler records the resource and message into afterSaw. The 200 ms timeout turns the
 * silent route into an ERROR reply. Tests cover parsing into the client type, passing of headers,
 * the built-in not-found and timeout replies, and a client aimed at a port with no listener.
 */
package common.api.impl.thrift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import common.api.APIClient;
import common.api.APIContainer;
import common.api.APIFactory;
import common.api.APIProtocol;
import common.api.APIResponse;
import common.api.APIServer;
import common.api.APIStatus;
import common.api.TestRequests;
import common.api.impl.websocket.WSRequest;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;

public class ThriftAPITest {

    /**
     * Client type that each reply's first data item is parsed into; the routes fill only name.
     */
    public static class Item {
        public String name;
    }

    static int port;
    /**
     * Set by the after-request hook on the server side and read by the tests; it holds "resource
     * message" for the last completed request.
     */
    static final AtomicReference<String> afterSaw = new AtomicReference<>();

    @BeforeClass
    public static void startServer() {
        APIContainer container = new APIContainer();
        container.addRoute("GET", "/item/{name}", (req, resp) -> {
            Item item = new Item();
            item.name = req.getVar("name");
            resp.respond(new APIResponse<>(APIStatus.OK, "item", item));
        });
        container.addRoute("GET", "/json", (req, resp) -> resp.respondJSON(Collections.singletonMap("a", 1)));
        container.addRoute("GET", "/text", (req, resp) -> resp.respondText("hello"));
        container.addRoute("GET", "/text-headers", (req, resp) -> resp.respondText("hello", Collections.singletonMap("X-A", "b")));
        // Never responds, so only the server timeout ends these requests.
        container.addRoute("GET", "/slow", (req, resp) -> { });

        APIServer server = APIFactory.createAPIServer(APIProtocol.THRIFT, "test");
        server.setContainer(container);
        // Time in ms after which an unanswered request gets the built-in ERROR reply.
        server.setTimeout(200L);
        server.setBeforeRequest((req, resp) -> {
            // Answering here makes the server skip the routed action, which
            // beforeHandlerThatAnswersSkipsTheAction checks.
            if (req.getHeader("X-Deny") != null) resp.respond(new APIResponse<>(APIStatus.FORBIDDEN, "denied"));
        });
        server.setAfterRequest((req, resp, response) -> afterSaw.set(req.getResource() + " " + response.getMessage()));
        // Port 0 leaves the choice to startRandomPort, and the clients dial the port it returns.
        server.setConfiguration("127.0.0.1", 0);
        port = server.startRandomPort();
    }

    static APIClient<Item> client() {
        return APIFactory.createAPIClient(APIProtocol.THRIFT, "thrift://127.0.0.1:" + port, Item.class);
    }

    static WSRequest request(String resource, String... headers) {
        return TestRequests.request("GET", resource, headers);
    }

    @Test
    public void respondIsParsedIntoTheClientTypeOnEachCallOfOneClient() {
        APIClient<Item> client = client();
        for (String name : new String[]{"pen", "cup"}) {
            // One client is reused across calls to check that every reply is parsed into Item, not
            // only the first.
            APIResponse resp = client.call(request("/item/" + name));
            assertEquals(APIStatus.OK, resp.getStatus());
            assertEquals("item", resp.getMessage());
            assertEquals(name, ((Item) resp.getFirst()).name);
            assertNotNull(resp.getHeaders().get("X-Execution-Time"));
        }
        // The after hook last ran for /item/cup with the message "item".
        assertEquals("/item/cup item", afterSaw.get());
    }

    @Test
    public void jsonAndTextRepliesReachTheCaller() {
        APIResponse json = client().call(request("/json"));
        // The JSON number arrives as a Double after parsing into a Map, so 1 is compared as 1.0.
        assertEquals(1.0, ((Map) json.getFirst()).get("a"));
        assertEquals("hello", client().call(request("/text")).getRawText());
        APIResponse withHeaders = client().call(request("/text-headers"));
        assertEquals("hello", withHeaders.getRawText());
        assertEquals("b", withHeaders.getHeaders().get("X-A"));
    }

    @Test
    public void beforeHandlerThatAnswersSkipsTheAction() {
        APIResponse resp = client().call(request("/item/pen", "X-Deny", "1"));
        assertEquals(APIStatus.FORBIDDEN, resp.getStatus());
        assertEquals("denied", resp.getMessage());
    }

    @Test
    public void unroutedAndUnansweredRequestsGetBuiltInReplies() {
        assertEquals(APIStatus.NOT_FOUND, client().call(request("/missing")).getStatus());
        APIResponse slow = client().call(request("/slow"));
        assertEquals(APIStatus.ERROR, slow.getStatus());
        // The timeout reply still carries the execution-time header.
        assertTrue(slow.getHeaders().containsKey("X-Execution-Time"));
    }

    @Test
    public void unreachableEndpointGivesTheErrorReply() {
        // Nothing is expected to listen on port 1, so the call fails and the client returns its
        // error reply instead of throwing.
        APIResponse resp = APIFactory.createAPIClient(APIProtocol.THRIFT, "thrift://127.0.0.1:1", Item.class, 2).call(request("/json"));
        assertEquals(APIStatus.ERROR, resp.getStatus());
        assertEquals("Fail to call endpoint API.", resp.getMessage());
    }
}
