/*
 * Runs one HTTPSimpleServer on a random port and calls it over plain HttpURLConnection. Its routes
 * cover route variables, a fixed path beside a variable one, a route with no method, a silent
 * handler and two sibling variable routes. The call helper returns the body on status 200 and
 * otherwise the status code as text, so each test compares a single string. The last test starts
 * its own server with timeout 0 and expects a reply sent 200 ms late to arrive.
 */
package common.simple;

import static org.junit.Assert.assertEquals;

import common.api.TestRequests;
import common.simple.http.HTTPSimpleServer;
import common.simple.router.SimpleContainer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

public class HTTPSimpleServerTest {

    static int port;

    @BeforeClass
    public static void startServer() {
        SimpleContainer container = new SimpleContainer();
        // Reads the variable both by its declared name and in upper case; the test expects 42 both
        // times.
        container.addRoute("GET", "/user/{userId}", (req, resp) -> resp.respond("user " + req.getVar("userId") + " " + req.getVar("USERID")));
        // Registered after /user/{userId}, yet /user/me is expected to reach this route, so the
        // fixed segment wins over the variable one.
        container.addRoute("GET", "/user/me", (req, resp) -> resp.respond("me"));
        // No method is given; the test expects GET and POST to match and PUT to get 404.
        container.addRoute("/echo", (req, resp) -> resp.respond(req.getMethod() + " " + req.getParams("a")));
        container.addRoute("GET", "/slow", (req, resp) -> { });
        container.addRoute("GET", "/pair/{a}", (req, resp) -> resp.respond("a " + req.getVar("a")));
        // Uses the same variable position as /pair/{a} under another name, and each path must
        // still reach its own route.
        container.addRoute("GET", "/pair/{b}/y", (req, resp) -> resp.respond("y " + req.getVar("b")));
        HTTPSimpleServer server = new HTTPSimpleServer("simple");
        server.setContainer(container);
        // An unanswered request gets the timeout text after 300 ms.
        server.setTimeout(300);
        server.setConfiguration("127.0.0.1", 0);
        port = server.startRandomPort();
    }

    static String get(String path) throws Exception {
        return call("GET", path);
    }

    static String call(String method, String path) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        con.setRequestMethod(method);
        // getResponseCode sends the request; any non-200 code comes back as digits, such as "404",
        // and its body is never read.
        if (con.getResponseCode() != 200) return String.valueOf(con.getResponseCode());
        return new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void routeVariableReadsBackByItsName() throws Exception {
        assertEquals("user 42 42", get("/user/42"));
        assertEquals("me", get("/user/me"));
    }

    @Test
    public void siblingVariableSegmentsEachTakeTheirOwnPaths() throws Exception {
        assertEquals("a 1", get("/pair/1"));
        assertEquals("y 2", get("/pair/2/y"));
    }

    @Test
    public void pathOnlyRouteAnswersGetAndPost() throws Exception {
        assertEquals("GET x", get("/echo?a=x"));
        assertEquals("POST y", call("POST", "/echo?a=y"));
        assertEquals("404", call("PUT", "/echo"));
    }

    @Test
    public void unroutedIs404AndUnansweredGetsTheTimeoutReply() throws Exception {
        assertEquals("404", get("/nothing"));
        // The timeout reply comes back with status 200, since call returns its body rather than a
        // code.
        assertEquals("Request timeout. Try again later.", get("/slow"));
    }

    @Test
    public void withNoTimeoutALateAnswerStillReachesTheClient() throws Exception {
        SimpleContainer container = new SimpleContainer();
        container.addRoute("GET", "/later", (req, resp) -> TestRequests.later(() -> resp.respond("later")));
        HTTPSimpleServer server = new HTTPSimpleServer("untimed");
        server.setContainer(container);
        // Timeout 0 is expected to mean no wait limit, so the reply that TestRequests.later sends
        // 200 ms after the handler returns still reaches the client.
        server.setTimeout(0);
        server.setConfiguration("127.0.0.1", 0);
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + server.startRandomPort() + "/later").openConnection();
        assertEquals("later", new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
