/*
 * Sends one answer for a WebSocket request back over its connection. The first respond call clears
 * the connection and server references, so isProcessing() turns false and later calls send
 * nothing. WSServer reads that flag to tell whether a handler has answered. Only respond() fills
 * in the callback and timing header and runs the server's after-request hook and output converter
 * before serializing with Gson. The text and JSON variants send their payload as it is.
 */
package common.api.impl.websocket;

import com.google.gson.Gson;

import common.api.APIRequest;
import common.api.APIResponder;
import common.api.APIResponse;

import java.util.Map;

import org.apache.log4j.Logger;
import org.java_websocket.WebSocket;

public class WSResponder implements APIResponder {

    private static final Gson GSON = new Gson();
    private static final Logger LOGGER = Logger.getLogger(WSResponder.class);

    private WebSocket ws;
    private WSServer server;
    private APIRequest req;

    public WSResponder(WebSocket ws, WSServer server, APIRequest request) {
        this.ws = ws;
        this.server = server;
        this.req = request;
    }

    public boolean isProcessing() {
        return server != null && ws != null;
    }

    /**
     * startTime holds the System.nanoTime() value set by WSServer. For example, 2,500,000 ns
     * elapsed gives 2500 µs, shown as 2.5 ms.
     */
    private Object initResponse(APIResponse resp) {
        resp.callback = req.getCallback();

        Object start = req.getAttribute("startTime");
        long time = 0;

        if (start != null && start instanceof Long) {
            time = (System.nanoTime() - (Long) start) / 1000;
            resp.setHeader("X-Execution-Time", (time / 1000.0) + " ms");
        }

        if (server.afterRequest != null) {
            server.afterRequest.handle(req, this, resp);
        }

        Object out = resp;

        if (server.outputConverter != null) {
            out = server.outputConverter.convert(resp);
        }
        
        return out;
    }

    @Override
    public void respond(APIResponse resp) {
        try {
            if (isProcessing()) {
                Object out = initResponse(resp);
                ws.send(GSON.toJson(out));
            }
            // Cleared even when nothing was sent, which makes this responder one-shot.
            server = null;
            ws = null;
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
    }

    @Override
    public void respondText(String text) {
        try {
            if (isProcessing()) {
                ws.send(text);
            }
            server = null;
            ws = null;
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
    }

    @Override
    public void respondText(String text, Map<String, String> headers) {
        try {
            if (isProcessing()) {
                // Only the text goes over the socket; the headers map is not used.
                ws.send(text);
            }
            server = null;
            ws = null;
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
    }

    @Override
    public void respondJSON(Object jsonObj) {
        try {
            if (isProcessing()) {
                ws.send(GSON.toJson(jsonObj));
            }
            server = null;
            ws = null;
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
    }
}
