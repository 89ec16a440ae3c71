/*
 * Serves three paths from a local JDK HttpServer on a random port: /ok with two lines, /err with a
 * 404, and /post, which echoes the request body. It then checks SUtils' GET and POST helpers and
 * readFile against them. The tests expect an empty string, not an exception, on an error status,
 * on a POST with the flag off, and on a missing file.
 */
package common.utils;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class FetchAndFileTest {

    static HttpServer server;
    static String base;

    /**
     * Sends the status and the exact body length before writing, and closing the stream ends the
     * exchange.
     */
    static void reply(HttpExchange exchange, int code, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok", ex -> reply(ex, 200, "line1\nline2".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/err", ex -> reply(ex, 404, "missing".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/post", ex -> reply(ex, 200, ex.getRequestBody().readAllBytes()));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        // Stops the server at once, with no grace delay.
        server.stop(0);
    }

    @Test
    public void getRequestsJoinLinesAndGiveEmptyOnErrors() {
        // The newline between line1 and line2 is dropped, so lines are joined with no separator.
        assertEquals("line1line2", SUtils.makeRequest(base + "/ok"));
        assertEquals("", SUtils.makeRequest(base + "/err"));
        // The error-stream variant is also expected to give an empty string on 404.
        assertEquals("line1line2", SUtils.makeRequestWithGetErrorStream(base + "/ok"));
        assertEquals("", SUtils.makeRequestWithGetErrorStream(base + "/err"));
    }

    @Test
    public void postSendsEncodedFormValues() {
        // With the flag true, "x y" is form-encoded as "x+y" and echoed back.
        assertEquals("a=x+y", SUtils.makePOSTrequest(base + "/post", Collections.singletonMap("a", "x y"), true));
        // With the flag false, the helper is expected to return an empty string.
        assertEquals("", SUtils.makePOSTrequest(base + "/post", Collections.singletonMap("a", "b"), false));
    }

    @Test
    public void readFileGivesContentOrEmpty() throws Exception {
        File file = File.createTempFile("read", ".txt");
        file.deleteOnExit();
        Files.writeString(file.toPath(), "content\n");
        // readFile keeps the trailing newline, unlike the request helpers.
        assertEquals("content\n", SUtils.readFile(file.getPath()));
        assertEquals("", SUtils.readFile(file.getPath() + ".missing"));
    }
}
